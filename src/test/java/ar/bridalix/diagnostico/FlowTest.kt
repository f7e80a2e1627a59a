/*
 * Drives MainActivity under Robolectric through its screens, from the start screen to the report,
 * the way a user does. A test launches the activity with demo, model and mixer extras, and
 * optionally a USB console plugged in through UsbMidiStandIn. It moves through the screens with
 * tap and waitFor, which settle the MIDI thread and the clocks through Launcher. Results are
 * checked on screen and in diag.report, read on the main thread. Some tests reach into
 * Diagnostic's private midi field by reflection, either to change the SimConsole's memory or to
 * replace the port with a wrapper.
 */
package ar.bridalix.diagnostico

import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import ar.bridalix.diagnostico.stubs.Launcher
import ar.bridalix.diagnostico.stubs.UsbMidiStandIn
import java.io.File
import java.util.zip.ZipFile
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The jobs from the start screen on, through MainActivity as the app joins them. */
@RunWith(RobolectricTestRunner::class)
class FlowTest {
    /**
     * An empty rule, because each test starts its own activity with its own intent.
     */
    @get:Rule val rule = createEmptyComposeRule()
    private val ctx = ApplicationProvider.getApplicationContext<android.content.Context>()
    private lateinit var scenario: ActivityScenario<MainActivity>

    /**
     * MidiLog is reached statically, so it is cleared first to keep one test's messages out of the
     * next. A null usb plugs nothing in.
     */
    private fun launch(model: String = "vs1880", mixer: Int = -1, demo: Boolean = true, usb: Profile? = null) {
        MidiLog.clear()
        UsbMidiStandIn.plug(usb)
        scenario = ActivityScenario.launch(Intent(ctx, MainActivity::class.java)
            .putExtra("demo", demo).putExtra("model", model).putExtra("mixer", mixer))
        Launcher.settle(rule)
    }

    /**
     * Closes the activity each test launched. Each test must call launch, or this fails on the
     * uninitialized scenario.
     */
    @After fun close() = scenario.close()

    /** Diagnostic's port to the console, in demo mode the SimConsole. */
    private val midi = Diagnostic::class.java.getDeclaredField("midi").apply { isAccessible = true }

    /**
     * Read inside onActivity so the report is taken on the main thread.
     */
    private fun report(): JSONObject { var r = JSONObject(); scenario.onActivity { r = it.diag.report }; return r }

    private fun waitFor(text: String, seconds: Int = 20) {
        // Checks five times a second, 200 ms apart, so the default 20 seconds is 100 tries. On
        // failure, the message includes the whole screen text.
        repeat(seconds * 5) {
            if (rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()) return
            Launcher.settle(rule, 200)
        }
        fail("\"$text\" never showed:\n" + Launcher.screenText(rule))
    }

    private fun tap(text: String, index: Int = 0) {
        Launcher.tap(rule, text, index)
        Launcher.settle(rule, 200)
    }

    private fun toSteps(detected: String = "Detected: VS-1880") {
        // The first Next starts identify. The second, after detection, reads the console and leads
        // on to the guided steps.
        tap("Next"); waitFor(detected); tap("Next"); waitFor("Guided steps")
    }

    @Test fun identifyDetectsTheDemoConsoleAndIdentifiesAgain() {
        launch()
        tap("Next")
        waitFor("Detected: VS-1880")
        // Family 2A 00 comes from the Identity reply. Device ID 17 is wire ID 0x10 (16) plus one.
        rule.onNodeWithText("Family: 2A 00 · Device ID: 17").assertExists()
        assertEquals("[\"VS-1880\"]", report().getJSONObject("identify").getJSONArray("candidates").toString())
        // Identify again first clears the result, then detects once more.
        tap("Identify again")
        rule.onNodeWithText("Detected: VS-1880").assertDoesNotExist()
        waitFor("Detected: VS-1880")
    }

    @Test fun readReachesTheStepsWithTheSystemValues() {
        launch()
        toSteps()
        val read = report().getJSONObject("read")
        assertEquals("vs1880", read.getString("profileUsed"))
        // The first system value is Device ID, read as 16 from the demo console.
        assertEquals("{\"addr\":\"00 00 13\",\"name\":\"Device ID\",\"value\":16}", read.getJSONArray("system").getJSONObject(0).toString())
        assertEquals(2, read.getJSONObject("songs").getInt("count"))
    }

    @Test fun mixerOffIsExplainedAndReCheckClearsIt() {
        // mixer 0 starts the demo console with Mixer Control Type off.
        launch(mixer = 0)
        toSteps()
        rule.onNodeWithText("Now: Off → recommended: Excl").assertExists()
        rule.onNodeWithText("With Off the console reports nothing from the mixer.").assertExists()
        // The console's value changes; re-check reads it again.
        scenario.onActivity {
            // In demo mode the port is the SimConsole itself, so its memory can be changed while
            // the app runs.
            val sim = midi.get(it.diag) as SimConsole
            sim.mem[Roland.parseAddr("00 00 1D")] = 2
        }
        // Passes only if re-check asks the console again rather than reusing the first read.
        tap("Re-check")
        waitFor("The console settings are OK.")
        rule.onNodeWithText("Settings to change").assertDoesNotExist()
    }

    @Test fun unknownModelGetsTheManualListAndTheTipCard() {
        // A console of a model no profile knows, with demo off, so identify finds no candidates.
        launch(demo = false, usb = UsbMidiStandIn.unknown)
        tap("Next")
        waitFor("Unknown model. Choose yours or type it:")
        // Next stays off until a model is chosen from the list or typed.
        rule.onNodeWithText("Next").assertIsNotEnabled()
        tap("VS-890")
        tap("Next")
        waitFor("Model without a profile")
        // The chosen model has no profile, so the read is skipped and says why.
        assertEquals("No model ID answered: nothing can be read by SysEx", report().getJSONObject("read").getString("skipped"))
        // The console sends SysEx of its own model; the card shows its model ID within a second.
        UsbMidiStandIn.toConsole(Roland.rq1(0x10, intArrayOf(0, 85), 3, 1, 1))
        // 85 is model byte 0x55. The card counts each model ID seen, here once.
        waitFor("Model IDs seen: 00 55 (1)", seconds = 3)
    }

    @Test fun recordSkipAndNoteReachTheReport() {
        launch()
        toSteps()
        tap("Record")
        // While a recording runs, its Record button is off.
        rule.onAllNodesWithText("Record")[0].assertIsNotEnabled()
        Launcher.settle(rule, 1500)
        rule.onNodeWithText("Recording…", substring = true).assertExists()
        tap("Done")
        // The count shown on screen must match the messages stored for the step.
        val n = report().getJSONObject("steps").getJSONObject("fader_track").getInt("messages")
        assertTrue(n > 0)
        rule.onNodeWithText("Recorded: ✓ $n").assertExists()
        rule.onAllNodesWithText("Note for this step")[0].performTextInput("fader jumps")
        tap("Skip")
        tap("Next")
        val steps = report().getJSONObject("steps")
        // The note typed in the first note field lands on fader_track, and the Skip tapped after
        // it marks fader_input as skipped.
        assertEquals("fader jumps", steps.getJSONObject("fader_track").getString("note"))
        assertTrue(steps.getJSONObject("fader_input").getBoolean("skipped"))
    }

    @Test fun metersStepWarnsAndTurnsTheMetersOn() {
        launch(model = "vs2480")
        toSteps("Detected: VS-2480")
        // The VS-2480 profile warns that its meters are not sent over MIDI.
        rule.onNodeWithText("VS-2480 does not send its meters over MIDI.").assertExists()
        tap("Turn on MIDI meters")
        Launcher.settle(rule, 1000)
        val action = report().getJSONArray("actions").getJSONObject(0)
        // The action uses the four-byte address form and records the value read back after the
        // write.
        assertEquals("02 04 00 10", action.getString("addr"))
        assertEquals(1, action.getInt("readBack"))
    }

    /** From the steps: the run stays locked until the acknowledgement, then runs every write test. */
    private fun runWriteTests(summary: String = "6 of 6 write tests OK") {
        // The run button stays off until the acknowledgement is tapped, which makes the run
        // deliberate.
        tap("Next"); waitFor("Write tests")
        rule.onNodeWithText("Run write tests").assertIsNotEnabled()
        tap("I understand that values on the console will change for a moment")
        tap("Run write tests")
        waitFor(summary)
    }

    @Test fun writeTestsRunAfterTheAcknowledgement() {
        launch()
        toSteps()
        runWriteTests()
        val wt = report().getJSONArray("writeTests")
        // Write tests run in profile order.
        assertEquals(listOf("tr1.fader", "tr1.pan", "tr1.mute", "tr1.status", "tr1.eq", "mixerControlType"),
            (0 until wt.length()).map { wt.getJSONObject(it).getString("id") })
        assertEquals("ok", wt.getJSONObject(0).getString("cc"))
        // After one run, the button is off again, so the tests cannot run twice.
        rule.onNodeWithText("Run write tests").assertIsNotEnabled()
        tap("Next")
        waitFor("Report")
    }

    @Test fun writesThatDoNotTakeAreNotCountedAsOk() {
        launch()
        toSteps()
        // From here on the console ignores DT1 writes: each read-back, and each restore, finds the original.
        scenario.onActivity {
            val sim = midi.get(it.diag) as SimConsole
            // Replaces the port from here on. A DT1 (0x12 at index 5) is reported as sent but
            // never reaches the console; anything else goes through.
            midi.set(it.diag, object : MidiPort by sim {
                override fun send(bytes: ByteArray) = bytes.size > 5 && bytes[5] == 0x12.toByte() || sim.send(bytes)
            })
        }
        // No write takes, so the read-back finds the original every time and none of the six
        // counts as ok.
        runWriteTests("0 of 6 write tests OK")
    }

    @Test fun reportIsBuiltSentSharedAndStartOverClearsAll() {
        launch()
        toSteps()
        tap("Record"); Launcher.settle(rule, 1000); tap("Done")
        runWriteTests()
        tap("Next")
        waitFor("Send by e-mail")
        // Exactly one zip is written, in filesDir/reports.
        val zip = File(ctx.filesDir, "reports").listFiles()!!.single()
        assertTrue(zip.name.startsWith("Diagnostic_VS_VS-1880_"))
        // The size is shown in whole KB by integer division: a 3000-byte zip shows as 2 KB.
        rule.onNodeWithText("${zip.name} (${zip.length() / 1024} KB)").assertExists()
        ZipFile(zip).use { z ->
            assertEquals(listOf("report.json", "summary.txt", "midi_log.txt"), z.entries().toList().map { it.name })
            val summary = z.getInputStream(z.getEntry("summary.txt")).reader().readText()
            for (line in listOf("console: VS-1880", "Candidates: [\"VS-1880\"]", "Read with profile vs1880 (model ID 00 2A)",
                "  00 00 13  16  Device ID", "  songs: 2", "Guided steps", "Write tests (with restore)"))
                assertTrue(line, summary.contains(line))
            assertTrue(Regex("fader_track: [1-9][0-9]* messages").containsMatchIn(summary))
            val json = JSONObject(z.getInputStream(z.getEntry("report.json")).reader().readText())
            assertEquals("VS-1880", json.getJSONObject("header").getString("console"))
        }
        scenario.onActivity { a ->
            // A mail app is installed (Robolectric resolves the intent, not its mailto selector).
            shadowOf(a.packageManager).addResolveInfoForIntent(Intent(Intent.ACTION_SEND),
                ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "mail"; name = "Mail" } })
            tap("Send by e-mail")
            // The started activity is a chooser, and the mail intent sits in its EXTRA_INTENT.
            val mail = shadowOf(a).nextStartedActivity.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
            assertEquals("application/zip", mail.type)
            assertEquals(Report.MAIL_TO, mail.getStringArrayExtra(Intent.EXTRA_EMAIL)!!.single())
            // The mailto selector limits the choice to mail apps, while the intent itself carries
            // the zip.
            assertEquals("mailto:${Report.MAIL_TO}", mail.selector!!.dataString)
            val uri = mail.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
            // The zip is shared through a content URI with the app's file-provider authority,
            // never as a file path.
            assertEquals("ar.bridalix.diagnostico.files", uri.authority)
            assertEquals("/reports/${zip.name}", uri.path)
            tap("Share")
            val share = shadowOf(a).nextStartedActivity.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
            assertEquals(Intent.ACTION_SEND, share.action)
            // Share sends the same URI through a plain ACTION_SEND chooser.
            assertEquals(uri, share.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java))
        }
        tap("Start over")
        waitFor("About you")
        // Start over empties the report and returns to the first screen, where Next detects again.
        assertEquals(0, report().length())
        tap("Next")
        waitFor("Detected: VS-1880")
    }
}
