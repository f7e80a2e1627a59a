package ar.bridalix.diagnostico

import org.json.JSONArray
import org.json.JSONObject

// This file shows part 6 of 8 of the Diagnostic class. It holds the device
// exploration routines, the documented-byte run calculation, and the step
// timing and skip helpers, plus the level meter enable routine. The other
// parts of the class supply the members listed below that this part uses:
//
//   suspend fun read(dev: Int, model: IntArray, ab: Int, addr: Int, size: Int, quietMs: Long, maxMs: Long): Map<Int, Int>
//       (quietMs and maxMs have default values)
//   private suspend fun write(dev: Int, model: IntArray, ab: Int, addr: Int, data: IntArray)
//   companion object Companion
class Diagnostic {

    private val report = JSONObject()
    private var mixerControl: Int? = null

    // ---- exploración: barre todo el rango de dirección (probar a ciegas) ----

    private fun exploreProfile(mid: IntArray, ab: Int): Profile {
        val scan = if (ab == 3) listOf("System" to ("00 00 00" to "00 07 7F"), "Song (current)" to ("01 00 00" to "01 00 7F"), "Mixer" to ("02 00 00" to "02 1F 7F"), "Locate" to ("03 00 00" to "03 01 7F"), "Effects" to ("04 00 00" to "04 03 7F"))
        else listOf("Utility" to ("02 00 00 00" to "02 0F 00 7F"), "Project (current)" to ("03 00 00 00" to "03 00 00 7F"), "Mixer ch 1" to ("04 00 00 00" to "04 00 01 7F"), "Track 1" to ("04 20 00 00" to "04 20 01 7F"), "Master" to ("04 50 00 00" to "04 50 01 7F"))
        return Profile(JSONObject()
            .put("id", "explore").put("name", "explore").put("modelId", JSONArray(mid.toList()))
            .put("family", JSONArray(listOf(0, 0))).put("addrBytes", ab)
            .put("system", JSONArray()).put("writeTests", JSONArray()).put("documented", JSONArray())
            .put("settleMs", 120)
            .put("scan", JSONArray(scan.map { JSONObject().put("name", it.first).put("start", it.second.first).put("end", it.second.second) }))
        )
    }

    /**
     * Lee TODO el rango de cada zona del perfil sin presuponer nada, en una sola
     * pasada. Guarda el dump crudo y cuántas direcciones respondieron por zona.
     */
    private suspend fun explore(id: Identification, p: Profile, j: JSONObject, progress: (group: String, index: Int, total: Int) -> Unit) {
        val mid = p.modelId; val ab = p.addrBytes
        j.put("profileUsed", "explore").put("modelId", mid.joinToString(" ") { "%02X".format(it) }).put("addrBytes", ab)
        val dump = HashMap<Int, Int>()                 // addr -> valor (todo, para el JSON crudo)
        val zones = JSONArray()
        for ((name, lo, hi) in p.scan) {
            val total = hi - lo + 1
            var a = lo
            while (a <= hi) {
                progress(name, a - lo, total)
                // Reads take at most 16 bytes, and the last one in a zone may be shorter.
                val chunk = minOf(16, hi - a + 1)
                val got = read(id.device, mid, ab, a, chunk, quietMs = 60, maxMs = 220)
                dump.putAll(got)
                // sin respuesta salta 8; si no, sigue tras la mayor dirección respondida,
                // y si el bloque vino incompleto y esa dirección no contestó, saltea una más
                val next = if (got.isEmpty()) a + 8 else maxOf(a + 1, got.keys.max() + 1)
                // If a reply stops short and the address right after the highest one returned did
                // not answer, one more address is skipped. Example: reading 0x10..0x1F returns
                // 0x10..0x13, so next is 0x14 and reading resumes at 0x15. An empty reply jumps 8
                // addresses without reading them.
                a = if (got.isNotEmpty() && got.size < chunk && next <= hi && !got.containsKey(next)) next + 1 else next
            }
            // This counts the whole accumulated dump, so any address in this range returned by an
            // earlier read also counts.
            val answered = dump.keys.count { it in lo..hi }
            zones.put(JSONObject().put("name", name).put("start", Roland.fmtAddr(lo, ab)).put("end", Roland.fmtAddr(hi, ab)).put("bytes", total).put("answered", answered))
        }
        j.put("zones", zones)
        val ds = JSONObject(); for (k in dump.keys.sorted()) ds.put(Roland.fmtAddr(k, ab), dump[k])
        j.put("dump", ds)
        // sin direcciones documentadas: todo lo respondido cuenta como no documentado
        j.put("coverage", JSONObject().put("documentedInZones", 0).put("documentedAnswered", 0).put("undocumentedAnswered", dump.size))
    }

    // ---- ayudas ----

    // documented bytes as (start, byteCount) runs of contiguous bytes, at most 64 bytes each
    private fun documentedRuns(p: Profile): List<Pair<Int, Int>> {
        // The sorted set merges overlapping documented entries, so a byte is never counted twice.
        val sorted = sortedSetOf<Int>()
        for ((base, size) in p.documentedSized) for (b in base until base + size) sorted += b
        val runs = mutableListOf<Pair<Int, Int>>()
        var start = -1; var prev = -2
        for (b in sorted) {
            // A new run starts on a gap or once the current run reaches 64 bytes. Example:
            // contiguous bytes 0..99 give (0, 64) and (64, 36). start = -1 means no run is open
            // yet.
            if (b != prev + 1 || b - start >= 64) {
                if (start >= 0) runs += start to (prev - start + 1)
                start = b
            }
            prev = b
        }
        if (start >= 0) runs += start to (prev - start + 1)
        return runs
    }

    // ---- reporte de un paso ----

    fun startStep(step: String) { stepStart[step] = MidiLog.now() }
    private val stepStart = HashMap<String, Long>()

    fun stopStep(step: String, note: String, ab: Int): JSONObject {
        // Without a matching startStep the window starts now, so almost no events fall in it.
        val t0 = stepStart[step] ?: MidiLog.now()
        // Only incoming messages are summarized.
        val ev = MidiLog.since(t0).filter { !it.out }
        val s = summarize(ev.map { it.bytes }, ab).put("seconds", (MidiLog.now() - t0) / 1000.0)
            .put("from", t0).put("to", MidiLog.now())
        if (note.isNotBlank()) s.put("note", note)
        mixerControl?.let { s.put("mixerControl", it) }
        if (report.optJSONObject("steps") == null) report.put("steps", JSONObject())
        // A later call for the same step replaces the stored result, including a skip.
        report.getJSONObject("steps").put(step, s)
        return s
    }

    fun skipStep(step: String) {
        if (report.optJSONObject("steps") == null) report.put("steps", JSONObject())
        report.getJSONObject("steps").put(step, JSONObject().put("skipped", true))
    }

    // ---- metros ----

    /** Prende "Level Meter Tx = On" y relee el valor para el reporte. */
    suspend fun enableMeters(id: Identification, p: Profile) {
        // If the profile has no meter address, nothing is written and no action is recorded.
        val addr = p.meterEnable ?: return
        val mid = id.answering.firstOrNull { it.first.contentEquals(p.modelId) }?.first ?: p.modelId
        write(id.device, mid, p.addrBytes, addr, intArrayOf(1))
        val got = read(id.device, mid, p.addrBytes, addr, 1)
        // readBack is null when the address gave no reply.
        report.append("actions", JSONObject().put("action", "Level Meter Tx = On")
            .put("addr", Roland.fmtAddr(addr, p.addrBytes)).put("readBack", got[addr] ?: JSONObject.NULL))
    }

}
