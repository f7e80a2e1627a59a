/*
 * Tests the parts that need no screen. Roland framing is checked for checksum, address packing,
 * RQ1 bytes and DT1 parsing. The MIDI stream parser is fed one byte at a time, so every message
 * arrives split. The checks continue with Diagnostic.summarize's counts per message kind, Setup's
 * guides by model and locale, and Profiles parsing and family lookup. Each test builds its input
 * inline and compares against literal hex or JSON text.
 */
package ar.bridalix.diagnostico

import java.util.Locale
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

/** The rules that need no screen: Roland framing, the MIDI stream parser, summaries, guides, profiles. */
class RulesTest {
    /**
     * Each int is truncated to a byte, so 0xF0 is stored as -16.
     */
    private fun bytes(vararg v: Int) = ByteArray(v.size) { v[it].toByte() }

    @Test fun rolandFramingChecksumAndDt1() {
        // 0x7F + 0x40 = 191, and 191 mod 128 = 63, so the checksum is 128 − 63 = 65.
        assertEquals(65, Roland.checksum(intArrayOf(0x7F, 0x40)))
        // 0x40 + 0x40 = 128 leaves 0 mod 128, so the checksum is 0, not 128.
        assertEquals(0, Roland.checksum(intArrayOf(0x40, 0x40)))
        // Each address byte holds 7 bits: 4 × 128 + 0x34 = 564 = 0x0234. fmtAddr splits it back
        // out, padded to three bytes.
        assertEquals(0x0234, Roland.parseAddr("04 34"))
        assertEquals("00 04 34", Roland.fmtAddr(0x0234, 3))
        val rq1 = Roland.rq1(0x10, intArrayOf(0, 0x2A), 3, Roland.parseAddr("00 00 1D"), 2)
        // The checksum covers address and size: 0x1D + 0x02 = 31, and 128 − 31 = 97 = 0x61.
        assertEquals("F0 41 10 00 2A 11 00 00 1D 00 00 02 61 F7", rq1.hex())
        val dt1 = Roland.dt1(0x10, intArrayOf(0, 0x40), 4, Roland.parseAddr("02 04 00 06"), intArrayOf(1, 2))
        // parseDt1 must be told the address width; here it is four bytes.
        val d = Roland.parseDt1(dt1, 4)!!
        assertEquals(Roland.parseAddr("02 04 00 06"), d.addr)
        assertArrayEquals(intArrayOf(1, 2), d.data)
        assertArrayEquals(intArrayOf(0, 0x40), d.model)
        // A wrong checksum, an RQ1 and a message with no data are not DT1.
        assertNull(Roland.parseDt1(dt1.copyOf().also { it[it.size - 2] = 0 }, 4))
        assertNull(Roland.parseDt1(rq1, 3))
        // This checksum is valid (0x1D + 0x63 = 128), so the message fails only because it carries
        // no data.
        assertNull(Roland.parseDt1(bytes(0xF0, 0x41, 0x10, 0, 0x2A, 0x12, 0, 0, 0x1D, 0x63, 0xF7), 3))
    }

    private fun parse(vararg v: Int): List<String> {
        val out = mutableListOf<String>()
        val p = MidiStreamParser { out += it.hex() }
        val b = bytes(*v)
        // Fed one byte at a time, so every message arrives split.
        for (i in b.indices) p.feed(b, i, 1)
        return out
    }

    @Test fun parserSplitsRunningStatusRealtimeAndSysex() {
        // Running status: 3C 00 reuses 90, and 06 reuses C0.
        assertEquals(listOf("90 3C 64", "90 3C 00", "C0 05", "C0 06"), parse(0x90, 0x3C, 0x64, 0x3C, 0x00, 0xC0, 0x05, 0x06))
        // A clock byte inside SysEx and inside a channel message leaves both whole.
        assertEquals(listOf("F8", "F0 41 10 F7", "F8", "B0 07 40"), parse(0xF0, 0x41, 0xF8, 0x10, 0xF7, 0xB0, 0x07, 0xF8, 0x40))
        // A stray F7 and data with no status are dropped; a status byte aborts an open SysEx.
        assertEquals(listOf("F1 20", "F6"), parse(0xF7, 0x05, 0xF0, 0x41, 0xF1, 0x20, 0x21, 0xF6))
    }

    @Test fun parserCapsSysexSize() {
        var got: ByteArray? = null
        val p = MidiStreamParser { got = it }
        val big = ByteArray(70000) { 0x01 }.also { it[0] = 0xF0.toByte(); it[it.size - 1] = 0xF7.toByte() }
        p.feed(big, 0, big.size)
        // The 70000-byte SysEx is cut to 65537 bytes, still ending with F7.
        assertEquals(65537, got!!.size)
        assertEquals(0xF7.toByte(), got!!.last())
    }

    @Test fun summarizeCountsEachKind() {
        val dt1 = Roland.dt1(0x10, intArrayOf(0, 0x2A), 3, 0x100, intArrayOf(5, 6))
        val s = Diagnostic.summarize(listOf(
            bytes(0xB0, 7, 10), bytes(0xB0, 7, 90), bytes(0xA1, 60, 3), dt1, bytes(0xC0, 4), bytes(0xC0, 4),
            bytes(0x90, 60, 100), bytes(0x80, 60, 0), bytes(0xF0, 0x7F, 0x10, 0x06, 0x02, 0xF7),
            bytes(0xF0, 0x7F, 0x10, 0x01, 0x01, 0, 0, 0, 0, 0xF7), bytes(0xF1, 0x10), bytes(0xF8), bytes(0xFE),
            bytes(0xF0, 0x43, 0x10, 0xF7),
        ), 3)
        // Every message counts once, whatever its kind.
        assertEquals(14, s.getInt("messages"))
        assertEquals("[2,10,90]", s.getJSONObject("cc").getJSONArray("ch1 cc7").toString())
        // A1 has low nibble 1, and channels are shown from 1, so it is channel 2.
        assertEquals("[1,3,3]", s.getJSONObject("polyPressure").getJSONArray("ch2 note60").toString())
        // Address 0x100 is 2 × 128, shown as "00 02 00", and "(+2)" gives the number of data
        // bytes.
        assertEquals("[1,5,5]", s.getJSONObject("dt1").getJSONArray("00 02 00 (+2)").toString())
        // Two identical program changes leave one entry.
        assertEquals("[4]", s.getJSONObject("programChange").getJSONArray("ch1").toString())
        // Note-on and note-off are both counted for the note.
        assertEquals(2, s.getJSONObject("notes").getInt("ch1 note60"))
        assertEquals("[\"F0 7F 10 06 02 F7\"]", s.getJSONArray("mmc").toString())
        // F0 7F … 01 01 is an MTC full frame, F1 a quarter frame, F8 the clock and FE other
        // realtime.
        assertEquals(listOf(1, 1, 1, 1), listOf("mtcFullFrames", "mtcQuarterFrames", "midiClock", "otherRealtime").map { s.getInt(it) })
        assertEquals("[\"F0 43 10 F7\"]", s.getJSONArray("otherSysex").toString())
    }

    @Test fun setupGuideByModelAndLanguage() {
        val saved = Locale.getDefault()
        try {
            assertEquals("VS-880EX", Setup.forModel("VS-R880").model)
            // The lowercase name matches no guide, so the lookup falls to Other.
            assertEquals("Other", Setup.forModel("vs-1880").model)
            Locale.setDefault(Locale("es", "AR"))
            assertEquals("Otra", Setup.label(Setup.forModel("X")))
            assertEquals("Cualquiera (17 de fábrica). Anotalo en las notas", Setup.value(Setup.forModel("VS-2480").items[5]))
            Locale.setDefault(Locale.GERMANY)
            // A locale with no translation gets English.
            assertEquals("Any (17 by default). Write it in the notes", Setup.value(Setup.forModel("VS-2480").items[5]))
        } finally { Locale.setDefault(saved) }
    }

    @Test fun profilesParseAndByFamily() {
        // "familyAlt" is written only when alt is given.
        fun prof(id: String, fam: String, alt: String? = null) = JSONObject("""{"id":"$id","name":"$id","modelId":[0,1],
            "family":$fam,${alt?.let { "\"familyAlt\":$it," } ?: ""}"addrBytes":3,"system":[],"scan":[],"writeTests":[],"documented":[]}""")
        val ps = Profiles.parse(JSONObject().put("probes", org.json.JSONArray().put(JSONObject("""{"modelId":[0,42],"addrBytes":3,"addr":"00 00 01"}""")))
            .put("families", JSONObject().put("2F 00", "VS-890"))
            .put("profiles", org.json.JSONArray().put(prof("a", "[1,2]", "[3,4]")).put(prof("b", "[3,4]")).put(prof("c", "[1,2]"))).toString())
        assertEquals(listOf("a", "c"), ps.byFamily(intArrayOf(1, 2)).map { it.id })
        // Direct matches come before those by familyAlt.
        assertEquals(listOf("b", "a"), ps.byFamily(intArrayOf(3, 4)).map { it.id })
        assertEquals("VS-890", ps.familyName(intArrayOf(0x2F, 0)))
        // A probe without a models field gets an empty string.
        assertEquals("", ps.probes[0].models)
        assertEquals(1, ps.probes[0].addr)
        // A profile with no settleMs gets 25.
        assertEquals(25L, ps.byId("b")!!.settleMs)
    }
}
