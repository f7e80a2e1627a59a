/*
 * Tests Diagnostic's jobs against a SimConsole: identify, read and readRetry, readAll, the private
 * explore scan, writeTests and the step window, plus Check and Report.summary. The console is
 * built either from the shipped profiles asset or from a small profile made by profile(). Each
 * test lets Diagnostic talk to the console, then checks two things: what the console was asked, by
 * reading its sent list through rq1s, and the JSON Diagnostic keeps in report. Silent wraps the
 * SimConsole as a MidiPort to drop or rewrite outgoing messages. The tests must run with the
 * module folder as working directory, because profiles.json is read by a relative path.
 */
package ar.bridalix.diagnostico

import java.io.File
import kotlin.coroutines.intrinsics.suspendCoroutineUninterceptedOrReturn
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** The rules the jobs rest on, against the app's SimConsole. */
class DiagnosticTest {
    /**
     * Parsed once per test instance from the app's own asset, so these tests follow whatever the
     * shipped profiles say.
     */
    private val shipped = Profiles.parse(File("src/main/assets/profiles.json").readText())
    /**
     * Throws at construction if the asset has no vs1880 profile.
     */
    private val vs1880 = shipped.byId("vs1880")!!
    // One probe keeps each identify short.
    private fun profiles(vararg extra: Profile) = Profiles(shipped.all + extra, shipped.probes.take(1), shipped.families)
    /**
     * Starts from a complete minimal profile (model ID 00 2A, family 2A 00, three-byte addresses,
     * empty lists) and overwrites only the top-level keys the test gives. The overwrite is
     * shallow: a given "documented" array replaces the empty one whole, and
     * profile("""{"modelId":[0,47]}""") keeps id "t" but asks as model 00 2F.
     */
    private fun profile(json: String) = Profile(JSONObject("""{"id":"t","name":"T","modelId":[0,42],"family":[42,0],"addrBytes":3,
        "system":[],"scan":[],"writeTests":[],"documented":[]}""").apply { JSONObject(json).let { j -> j.keys().forEach { put(it, j.get(it)) } } })
    /**
     * Keeps only RQ1 messages (command byte 0x11 at index 5) and renders each as "address/size".
     * It assumes a two-byte model ID and a three-byte address: bytes 6..8 are the address and
     * 9..11 the size, turned into a number by parseAddr, so "00 00 10" reads as 16.
     */
    private fun rq1s(sim: SimConsole) = sim.sent.filter { it.size > 5 && it[5] == 0x11.toByte() }
        .map { it.copyOfRange(6, 9).hex() + "/" + Roland.parseAddr(it.copyOfRange(9, 12).hex()) }

    /** A console that gives no Identity reply and answers only as device [dev]. */
    private class Silent(val sim: SimConsole, val dev: Int) : MidiPort by sim {
        /**
         * Identity Requests (0x7E at index 1) and requests for any other device are swallowed but
         * reported as sent. A request for dev is forwarded as a copy with the device byte set to
         * 0x10, the only ID the SimConsole answers, so the console seems to live at dev. The copy
         * leaves the caller's array unchanged.
         */
        override fun send(bytes: ByteArray): Boolean =
            if (bytes[1] == 0x7E.toByte() || bytes[2].toInt() != dev) true else sim.send(bytes.copyOf().also { it[2] = 0x10 })
    }

    /**
     * With no Identity reply, the device is found by sweeping IDs, and the family stays unknown.
     */
    @Test fun identifySweepsDeviceIdsWithoutAnIdentityReply() = runBlocking {
        val d = Diagnostic(Silent(SimConsole(vs1880), 3), profiles())
        val id = d.identify { }
        assertEquals(3, id.device)
        assertNull(id.family)
        assertEquals(listOf("VS-1880"), id.candidates.map { it.name })
        // The report stores the device ID one higher than the wire value: 3 becomes 4, just as
        // 0x10 is shown as 17 on the flow screens.
        assertEquals(4, d.report.getJSONObject("identify").getInt("deviceId"))
    }

    @Test fun identifyNamesAKnownFamilyWithoutProfile() = runBlocking {
        val vs890 = profile("""{"modelId":[0,47],"family":[47,0]}""")
        // Uses every shipped probe instead of profiles()' single one, so a probe for the 00 2F
        // model can answer.
        val id = Diagnostic(SimConsole(vs890), Profiles(shipped.all, shipped.probes, shipped.families)).identify { }
        assertTrue(id.candidates.isEmpty())
        assertEquals("VS-890", id.familyName)
        // No profile has family 2F 00, so there are no candidates, but the families map still
        // names it.
        assertEquals(listOf("00 2F"), id.answering.map { it.first.joinToString(" ") { b -> "%02X".format(b) } })
    }

    @Test fun identifyOffersEveryCandidateOfTheFamily() = runBlocking {
        val twin = profile("""{"id":"twin","name":"VS-1880 twin","family":[1,1],"familyAlt":[42,0]}""")
        // The console reports family 2A 00. byFamily lists direct matches first and familyAlt
        // matches after, so the twin comes second.
        val id = Diagnostic(SimConsole(vs1880), profiles(twin)).identify { }
        assertEquals(listOf("VS-1880", "VS-1880 twin"), id.candidates.map { it.name })
        // A family name is given only when no profile matched.
        assertNull(id.familyName)
    }

    @Test fun readStopsOnQuietAndReadRetryAsksOnceMoreForWhatIsMissing() = runBlocking {
        val sim = SimConsole(vs1880)
        val d = Diagnostic(sim, shipped)
        val a = Roland.parseAddr("02 1F 00")
        // Only four bytes answer: the read ends on quiet, the retry asks once more.
        assertEquals(4, d.read(0x10, vs1880.modelId, 3, a, 8).size)
        assertEquals(4, d.readRetry(0x10, vs1880.modelId, 3, a, 8).size)
        // 1 from read plus 2 from readRetry (the first ask, then one more for the four missing
        // bytes) makes 3.
        assertEquals(3, rq1s(sim).size)
        // Every byte answers here, so readRetry sends no second request and the count rises by
        // one, to 4.
        assertEquals(16, d.readRetry(0x10, vs1880.modelId, 3, Roland.parseAddr("02 06 00"), 16).size)
        assertEquals(4, rq1s(sim).size)
        // Another device ID gets no answer.
        assertTrue(d.read(0x11, vs1880.modelId, 3, a, 1, maxMs = 100).isEmpty())
    }

    @Test fun documentedRunsSplitAt64BytesAndAtGaps() = runBlocking {
        // a spans 100 bytes from 02 06 00. b lies inside a, so it adds no request. c starts at 02
        // 07 00, 128 past a's start, which leaves a gap after a's last byte.
        val p = profile("""{"documented":[{"id":"a","addr":"02 06 00","size":100},{"id":"b","addr":"02 06 10"},{"id":"c","addr":"02 07 00","size":2}]}""")
        val sim = SimConsole(p)
        val d = Diagnostic(sim, shipped)
        d.readAll(Identification(0x10, null, listOf(p.modelId to 3), listOf(p)), p) { _, _, _ -> }
        // a's 100 bytes are split as 64 + 36, and the second run starts at 02 06 40, 64 past the
        // start.
        assertEquals(listOf("02 06 00/64", "02 06 40/36", "02 07 00/2"), rq1s(sim))
        // 100 bytes from a plus 2 from c; b's address is counted once.
        assertEquals(102, d.report.getJSONObject("read").getJSONObject("dump").length())
    }

    @Test fun exploreSkipsTheAddressAfterAShortAnswerAndEightAfterNone() = runBlocking {
        val sim = SimConsole(vs1880)
        sim.mem.clear()
        for (a in 0 until 40) if (a != 4) sim.mem[a] = 1
        val p = profile("""{"id":"explore","scan":[{"name":"z","start":"00 00 00","end":"00 00 37"}]}""")
        val d = Diagnostic(sim, shipped)
        // explore is a private suspend function. Through Java reflection it takes the continuation
        // as an extra last argument.
        val explore = Diagnostic::class.java.declaredMethods.single { it.name == "explore" }.apply { isAccessible = true }
        val j = JSONObject()
        val progress: (String, Int, Int) -> Unit = { _, _, _ -> }
        // Hands explore the current continuation. Whatever invoke returns, the suspend marker or a
        // result, becomes this call's result, so the test either resumes later or goes straight
        // on.
        suspendCoroutineUninterceptedOrReturn<Any?> { explore.invoke(d, Identification(0x10, null, emptyList(), emptyList()), p, j, progress, it) }
        // 00 answers 00-03, so silent 04 is skipped; 25 answers 25-27, so 28 is skipped; silent 29 jumps eight.
        assertEquals(listOf("00 00 00/16", "00 00 05/16", "00 00 15/16", "00 00 25/16", "00 00 29/15", "00 00 31/7"), rq1s(sim))
        // Addresses 0..39 were filled except 4, so 39 answered.
        assertEquals(39, j.getJSONArray("zones").getJSONObject(0).getInt("answered"))
    }

    @Test fun songCountIsTwoSevenBitBytes() = runBlocking {
        val p = profile("""{"songList":{"countAddr":"01 00 00","listStart":"01 00 10","entry":16,"nameSize":4}}""")
        val sim = SimConsole(p)
        // The count is two 7-bit bytes, high byte first: 1 × 128 + 2 = 130.
        sim.mem[Roland.parseAddr("01 00 00")] = 1
        sim.mem[Roland.parseAddr("01 00 01")] = 2
        // The address is a packed 7-bit number, so adding i * 16 carries across bytes correctly.
        // The 130 entries reach past several 128-byte pages.
        for (i in 0 until 130) for (k in 0 until 4) sim.mem[Roland.parseAddr("01 00 10") + i * 16 + k] = 'A'.code + k
        val d = Diagnostic(sim, shipped)
        d.readAll(Identification(0x10, null, listOf(p.modelId to 3), listOf(p)), p) { _, _, _ -> }
        val songs = d.report.getJSONObject("read").getJSONObject("songs")
        assertEquals(130, songs.getInt("count"))
        // Entry 129 is the last one, so all 130 were read, more than one 7-bit byte could count.
        assertEquals("ABCD", songs.getJSONArray("names").getString(129))
    }

    @Test fun unreadCheckValueIsOkButNotBest() {
        val c = Check(JSONObject("""{"key":"mmc","addr":"00 06 4A","where":"w","ok":[1],"best":1,"labels":["Slave","Master"]}"""))
        // A value that could not be read counts as ok, so an unanswered check does not fail.
        assertTrue(CheckResult(c, null).ok)
        assertFalse(CheckResult(c, null).best)
        assertFalse(CheckResult(c, 0).ok)
        assertEquals("?", c.label(null))
        // A value with no label falls back to its number.
        assertEquals("7", c.label(7))
    }

    @Test fun stopStepCountsWhatArrivedSinceItsStart() {
        val sim = SimConsole(vs1880)
        val d = Diagnostic(sim, shipped)
        d.startStep("pan")
        // Sent straight to the console. Its DT1 reply lands inside the open "pan" window.
        sim.send(Roland.rq1(0x10, vs1880.modelId, 3, Roland.parseAddr("00 00 13"), 1))
        val s = d.stopStep("pan", "note", 3)
        assertEquals(1, s.getInt("messages"))
        // Entries are [count, min, max]: one DT1 for Device ID carrying 16.
        assertEquals("[1,16,16]", s.getJSONObject("dt1").getJSONArray("00 00 13").toString())
        // Without startStep the window opens now: nothing that came before counts.
        assertEquals(0, d.stopStep("eq", "", 3).getInt("messages"))
        assertEquals("note", d.report.getJSONObject("steps").getJSONObject("pan").getString("note"))
    }

    @Test fun writeTestsOnUnreadTwoByteAndIgnoredCcValues() = runBlocking {
        val p = profile("""{"documented":[{"id":"a","addr":"02 06 20","size":4}],"writeTests":[
            {"id":"gone","label":"g","addr":"02 10 00","kind":"level"},
            {"id":"pair","label":"p","addr":"02 06 20","kind":"level","size":2},
            {"id":"deaf","label":"d","addr":"02 06 22","kind":"level","cc":{"channel":2,"cc":7}}]}""")
        // One result per write test, in profile order. "gone" lies outside any memory the console
        // answers for.
        val out = Diagnostic(SimConsole(p), shipped).writeTests(Identification(0x10, null, emptyList(), listOf(p)), p) { _, _, _ -> }
        assertEquals(3, out.length())
        assertEquals("no answer to RQ1", out.getJSONObject(0).getString("result"))
        val pair = out.getJSONObject(1)
        // The two-byte value is written as zeros, confirmed by DT1, then put back and checked
        // against the original.
        assertEquals(listOf("3C 07", "00 00", "ok", "3C 07", true),
            listOf(pair.get("original"), pair.get("written"), pair.get("dt1"), pair.get("restored"), pair.get("restoreOk")))
        val deaf = out.getJSONObject(2)
        // The CC write sent 90 but read back 100, so the CC path counts as ignored, while the DT1
        // write and the restore succeeded.
        assertEquals(listOf("ok", 90, 100, "ignored or FAIL", true),
            listOf(deaf.get("dt1"), deaf.get("ccWritten"), deaf.get("ccReadBack"), deaf.get("cc"), deaf.get("restoreOk")))
    }

    @Test fun summaryWarnsOfMixerOffAndSplitsPolyPressure() {
        val r = JSONObject()
            .put("read", JSONObject().put("profileUsed", "vs1880").put("mixerControl", 0))
            .put("steps", JSONObject().put("meters", JSONObject().put("messages", 3).put("seconds", 1.5).put("mixerControl", 0)
                .put("polyPressure", JSONObject().put("ch1 note1", JSONArray("[2,10,40]")).put("ch1 note2", JSONArray("[1,5,5]")))))
        // mixerControl 0 in the read section triggers the warning, and the same value in a step
        // adds the note to that step's line.
        val s = Report.summary(JSONObject().put("console", "VS-1880"), r)
        assertTrue(s.contains("WARNING: Mixer Control Type = Off"))
        assertTrue(s.contains("meters: 3 messages in 1.5 s  [Mixer Control Type = Off: mixer changes are not reported]"))
        // PolyPressure entries whose min and max differ are listed as changed; entries with min
        // equal to max are only counted.
        assertTrue(s.contains("polyPressure (changed): {\"ch1 note1\":[2,10,40]}"))
        assertTrue(s.contains("polyPressure: 1 notes with a fixed value"))
        // With mixerControl 1, no warning appears.
        assertFalse(Report.summary(JSONObject(), JSONObject().put("read", JSONObject().put("mixerControl", 1))).contains("WARNING"))
    }
}
