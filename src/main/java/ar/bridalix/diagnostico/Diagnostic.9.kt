package ar.bridalix.diagnostico

import kotlin.math.max
import kotlin.math.min
import org.json.JSONArray
import org.json.JSONObject

class Diagnostic {

    companion object {

        /** Sumario de mensajes MIDI crudos: CC y poly pressure por (canal,n) con count/min/max, DT1 por addr
            (con la cantidad de bytes si es más de uno), program change, notas por (canal,nota), mensajes MMC
            en hex, MTC, clock, otros. */
        fun summarize(msgs: List<ByteArray>, ab: Int): JSONObject {
            // Acumula {count,min,max} por clave
            fun upd(m: HashMap<String, IntArray>, k: String, v: Int) {
                // Min starts at 999 and max at -1, so the first value replaces both.
                val a = m.getOrPut(k) { intArrayOf(0, 999, -1) }
                a[0]++; a[1] = min(a[1], v); a[2] = max(a[2], v)
            }
            val cc = HashMap<String, IntArray>()          // "ch1 cc74" -> {count,min,max}
            val poly = HashMap<String, IntArray>()        // "ch1 note60" -> {count,min,max}
            val dt1 = HashMap<String, IntArray>()         // "F000002 (+3)" -> {count,min,max} (byte 0)
            // A sorted set drops repeated programs and lists the rest in ascending order.
            val pc = HashMap<String, MutableSet<Int>>()   // canal -> set progs
            val notes = HashMap<String, Int>()            // "ch1 note60" -> count
            var clock = 0; var mtcQuarter = 0; var mtcFull = 0
            var otherRt = 0
            val mmc = ArrayList<String>()
            val sysexOther = ArrayList<String>()
            for (m in msgs) {
                // Each message must hold at least one byte; an empty array throws here.
                val s = m[0].toInt() and 0xFF
                when {
                    s == 0xF0 -> {
                        val b = m.map { it.toInt() and 0xFF }
                        // Universal real-time SysEx (0x7F); byte 3 is the sub-ID: 0x06 is MMC,
                        // 0x01 is an MTC full frame.
                        val isMmc = b.size >= 6 && b[1] == 0x7F && b[3] == 0x06
                        val isFull = b.size >= 6 && b[1] == 0x7F && b[3] == 0x01
                        when {
                            isMmc -> mmc.add(hex(m))
                            isFull -> mtcFull++
                            else -> {
                                val d = Roland.parseDt1(m, ab)
                                if (d != null && d.data.isNotEmpty()) {
                                    // The data length is part of the key, so writes of different
                                    // lengths to one address are counted apart; only the first
                                    // data byte feeds min/max.
                                    val addr = Roland.fmtAddr(d.addr, ab) + if (d.data.size > 1) " (+${d.data.size})" else ""
                                    upd(dt1, addr, d.data[0].toInt())
                                } else if (sysexOther.size < 50) sysexOther.add(hex(m))
                            }
                        }
                    }
                    // 0xF8 must be tested before the >= 0xF8 branch, so otherRealtime counts only
                    // 0xF9–0xFF.
                    s == 0xF1 -> mtcQuarter++
                    s == 0xF8 -> clock++
                    s >= 0xF8 -> otherRt++
                    (s and 0xF0) == 0xB0 && m.size == 3 -> upd(cc, "ch${(s and 0xF) + 1} cc${m[1]}", m[2].toInt())
                    (s and 0xF0) == 0xA0 && m.size == 3 -> upd(poly, "ch${(s and 0xF) + 1} note${m[1]}", m[2].toInt())
                    (s and 0xF0) == 0xC0 && m.size == 2 -> pc.getOrPut("ch${(s and 0xF) + 1}") { sortedSetOf() }.add(m[1].toInt())
                    (s and 0xF0) == 0x90 || (s and 0xF0) == 0x80 -> {
                        val k = "ch${(s and 0xF) + 1} note${m[1]}"
                        notes[k] = (notes[k] ?: 0) + 1
                    }
                }
            }
            fun obj(m: HashMap<String, IntArray>): JSONObject = JSONObject().apply {
                // Keys sort as strings, so "ch10" comes before "ch2". Each entry is [count, min,
                // max].
                for (k in m.keys.sorted()) { val a = m[k]!!; put(k, org.json.JSONArray(listOf(a[0], a[1], a[2]))) }
            }
            return JSONObject()
                .put("messages", msgs.size)
                .put("cc", obj(cc))
                .put("dt1", obj(dt1))
                .put("polyPressure", obj(poly))
                .put("programChange", JSONObject().apply { pc.forEach { (k, v) -> put(k, org.json.JSONArray(v.toList())) } })
                .put("notes", JSONObject(notes as Map<*, *>))
                .put("mmc", org.json.JSONArray(mmc.take(100)))
                .put("mtcQuarterFrames", mtcQuarter).put("mtcFullFrames", mtcFull)
                .put("midiClock", clock).put("otherRealtime", otherRt)
                .put("otherSysex", org.json.JSONArray(sysexOther))
        }
    }
}
