package ar.bridalix.diagnostico

import kotlinx.coroutines.delay
import org.json.JSONArray
import org.json.JSONObject

class Diagnostic(private val midi: MidiPort) {
    private var settleMs: Long = 200
    private val report = JSONObject()

    // Write-test run: reads each test value, writes a test value, reads it back, restores the
    // original and reports each result as JSON.
    suspend fun writeTests(id: Identification, p: Profile, progress: (String, Int, Int) -> Unit): JSONArray {
        // The same array sits in the report, so results added later show up there too.
        val out = JSONArray(); report.put("writeTests", out); settleMs = p.settleMs
        val model = id.answering.firstOrNull { it.first.contentEquals(p.modelId) }?.first ?: p.modelId
        val ab = p.addrBytes; val dv = id.device
        // One extra step is counted for Mixer Control Type, even when the profile has none.
        val total = p.writeTests.size + 1
        // Two-byte value at base, or null when the answer is incomplete
        fun pairOf(m: Map<Int, Int>, base: Int) = if (m.size == 2) intArrayOf(m[base]!!, m[base + 1]!!) else null
        p.writeTests.forEachIndexed { i, t ->
            progress(t.getString("label"), i, total)
            val a = Roland.parseAddr(t.getString("addr")); val size = t.optInt("size", 1)
            if (size == 2) {
                val orig = pairOf(readRetry(dv, model, ab, a, 2), a)
                val o = JSONObject().put("id", t.getString("id")).put("addr", t.getString("addr"))
                    .put("original", orig?.let { hexs(it) } ?: JSONObject.NULL)
                // Without an original there is nothing to restore, so this test writes nothing.
                if (orig == null) { out.put(o.put("result", "no answer to RQ1")); return@forEachIndexed }
                // Picks a test pair that differs from the original, so a matching read-back shows
                // the write took effect.
                val test = if (orig.contentEquals(intArrayOf(0, 0))) intArrayOf(127, 28) else intArrayOf(0, 0)
                write(dv, model, ab, a, test)
                val afterW = pairOf(readRetry(dv, model, ab, a, 2), a)
                o.put("written", hexs(test)).put("readBack", afterW?.let { hexs(it) } ?: JSONObject.NULL)
                    .put("dt1", if (afterW?.contentEquals(test) == true) "ok" else "FAIL")
                write(dv, model, ab, a, orig)
                val rest = pairOf(readRetry(dv, model, ab, a, 2), a)
                o.put("restored", rest?.let { hexs(it) } ?: JSONObject.NULL)
                    .put("restoreOk", rest?.contentEquals(orig) == true)
                out.put(o)
            } else {
                val orig = readRetry(dv, model, ab, a, 1)[a]
                val o = JSONObject().put("id", t.getString("id")).put("addr", t.getString("addr"))
                    .put("original", orig?.toInt() ?: JSONObject.NULL)
                if (orig == null) { out.put(o.put("result", "no answer to RQ1")); return@forEachIndexed }
                val kind = t.getString("kind")
                // Each kind picks a test value different from the original, so a matching
                // read-back cannot be a leftover.
                val test = when (kind) {
                    "pan" -> if (orig.toInt() != 0x40) 0x40 else 40
                    "switch" -> if (orig.toInt() == 0) 1 else 0
                    "status3" -> if (orig.toInt() != 1) 1 else 0x41
                    "status4" -> if (orig.toInt() != 1) 1 else 0x03
                    else -> if (orig.toInt() != 100) 100 else 80
                }
                write(dv, model, ab, a, intArrayOf(test))
                val afterW = readRetry(dv, model, ab, a, 1)[a]
                o.put("written", test).put("readBack", afterW?.toInt() ?: JSONObject.NULL)
                    .put("dt1", if (afterW != null && afterW.toInt() == test) "ok" else "FAIL")
                t.optJSONObject("cc")?.let { cc ->
                    if (kind == "level") {
                        // The CC value differs from the DT1 test value (100 gives 90, 80 gives
                        // 70), so a match shows the CC took effect.
                        val v2 = if (test == 100) 90 else 70
                        // Control Change status with a 1-based channel: channel 1 gives 0xB0,
                        // channel 16 gives 0xBF.
                        val st = (0xB0 or (cc.getInt("channel") - 1)).toByte()
                        midi.send(byteArrayOf(st, cc.getInt("cc").toByte(), v2.toByte()))
                        // Gives the device time to apply the CC before it is read back.
                        delay(120)
                        val again = readRetry(dv, model, ab, a, 1)[a]
                        o.put("ccChannel", cc.getInt("channel")).put("ccNumber", cc.getInt("cc"))
                            .put("ccWritten", v2).put("ccReadBack", again?.toInt() ?: JSONObject.NULL)
                            .put("cc", if (again != null && again.toInt() == v2) "ok" else "ignored or FAIL")
                    }
                }
                // The restore comes after the CC check, so the original comes back even when the
                // CC changed the value.
                write(dv, model, ab, a, intArrayOf(orig.toInt()))
                val rest = readRetry(dv, model, ab, a, 1)[a]
                o.put("restored", rest?.toInt() ?: JSONObject.NULL)
                    .put("restoreOk", rest != null && rest.toInt() == orig.toInt())
                out.put(o)
            }
        }
        val mc = p.mixerControl
        if (mc != null) {
            progress("Mixer Control Type", total - 1, total)
            val a = Roland.parseAddr(mc.getString("addr"))
            val orig = readRetry(dv, model, ab, a, 1)[a]
            val o = JSONObject().put("id", "mixerControlType").put("addr", mc.getString("addr"))
                .put("original", orig?.toInt() ?: JSONObject.NULL)
            if (orig == null) { out.put(o.put("result", "no answer to RQ1")); return out }
            write(dv, model, ab, a, intArrayOf(mc.getInt("excl")))
            o.put("excl", readRetry(dv, model, ab, a, 1)[a]?.toInt() ?: JSONObject.NULL)
            write(dv, model, ab, a, intArrayOf(mc.getInt("cc")))
            o.put("cc", readRetry(dv, model, ab, a, 1)[a]?.toInt() ?: JSONObject.NULL)
            write(dv, model, ab, a, intArrayOf(orig.toInt()))
            val rest = readRetry(dv, model, ab, a, 1)[a]
            o.put("restored", rest?.toInt() ?: JSONObject.NULL)
                .put("restoreOk", rest != null && rest.toInt() == orig.toInt())
            out.put(o)
        }
        return out
    }

}
