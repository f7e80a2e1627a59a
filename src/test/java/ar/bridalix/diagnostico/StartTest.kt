/*
 * Checks the start screen as it first shows, launched with only the demo extra. The cases are:
 * demo mode, a USB console plugged in through UsbMidiStandIn (then pulled out and replaced live),
 * no device at all, the setup guide card, and a Spanish locale. Each test starts its own activity
 * and closes it with use, checking texts and enabled state through the Compose rule.
 */
package ar.bridalix.diagnostico

import android.content.Intent
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import ar.bridalix.diagnostico.stubs.Launcher
import ar.bridalix.diagnostico.stubs.UsbMidiStandIn
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The start screen, started as the launcher starts it: demo mode, the USB stand-in, no device. */
@RunWith(RobolectricTestRunner::class)
class StartTest {
    @get:Rule val rule = createEmptyComposeRule()
    private val ctx = ApplicationProvider.getApplicationContext<android.content.Context>()

    /**
     * usb names a shipped profile; null plugs nothing in. The caller closes the returned scenario.
     */
    private fun start(usb: String? = null, demo: Boolean = false): ActivityScenario<MainActivity> {
        UsbMidiStandIn.plug(usb?.let { Profiles.load(ctx).byId(it) })
        val s = ActivityScenario.launch<MainActivity>(Intent(ctx, MainActivity::class.java).putExtra("demo", demo))
        Launcher.settle(rule)
        return s
    }

    @Test fun demoModeShowsTheDemoStatus() {
        start(demo = true).use {
            rule.onNodeWithText("MIDI: Simulated VS-1880 (demo)").assertExists()
            rule.onNodeWithText("Next").assertIsEnabled()
        }
    }

    @Test fun usbStandInIsFoundOpenedAndReopened() {
        // Builds the console from the VS-2480 profile, and the status line names it.
        start(usb = "vs2480").use {
            rule.onNodeWithText("MIDI: USB MIDI stand-in (VS-2480)").assertExists()
            rule.onNodeWithText("No MIDI connection").assertDoesNotExist()
            rule.onNodeWithText("Next").assertIsEnabled()
            // Pulled out, it is closed; another one plugged in is opened.
            UsbMidiStandIn.unplug()
            Launcher.settle(rule)
            rule.onNodeWithText("No MIDI device").assertExists()
            UsbMidiStandIn.plug(Profiles.load(ctx).byId("vs1880"))
            Launcher.settle(rule)
            rule.onNodeWithText("MIDI: USB MIDI stand-in (VS-1880)").assertExists()
        }
    }

    @Test fun noDeviceShowsTheConnectionHelp() {
        start().use {
            rule.onNodeWithText("No MIDI device").assertExists()
            rule.onNodeWithText("USB MIDI interface").assertExists()
            // Scrolled to first, since the help text can push Next below the screen.
            rule.onNodeWithText("Next").performScrollTo().assertIsNotEnabled()
        }
    }

    @Test fun setupCardOpensAndAChipSwitchesTheGuide() {
        start(demo = true).use {
            Launcher.tap(rule, "Show the console setup guide")
            // With no model chosen, the guide shows the MMC MODE path first.
            rule.onNodeWithText("UTILITY → MIDI → MMC MODE").assertExists()
            Launcher.tap(rule, "VS-1880")
            // Tapping a model chip replaces the guide's items.
            rule.onNodeWithText("SYSTEM → MIDI → MIDI Model ID").assertExists()
            rule.onNodeWithText("UTILITY → MIDI → MMC MODE").assertDoesNotExist()
            Launcher.tap(rule, "✕")
            rule.onNodeWithText("Show the console setup guide").assertExists()
        }
    }

    /**
     * Robolectric's qualifier selects Spanish resources for this test only.
     */
    @Config(qualifiers = "es")
    @Test fun setupValuesFollowASpanishLocale() {
        start().use {
            rule.onNodeWithText("Otra").assertExists()
            // The guide's values follow the locale too.
            rule.onNodeWithText("MASTER (para el paso de transporte)").assertExists()
        }
    }
}
