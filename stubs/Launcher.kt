// The start, Android's launcher's part: starts the real MainActivity under Robolectric, as the launcher
// would, with the intent extras given on the command line (-Dextras="demo=true model=vs1880 mixer=0"),
// with the USB stand-in plugged in for a profile (-Dusb=vs1880; any other name plugs in a console of a
// model that no profile knows), or with nothing plugged in; lets it settle and prints the texts on the
// screen; -Dtaps="Next;Next" then taps each text in turn as a finger does (the first where it stands
// twice; a control that is off stays as it is), printing the screen after each tap, letting each settle
// for -Dwait milliseconds (4000 unless given).
package ar.bridalix.diagnostico.stubs

import android.content.Intent
import android.os.Looper
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import ar.bridalix.diagnostico.MainActivity
import ar.bridalix.diagnostico.Profiles
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import java.time.Duration
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class Launcher {
    @get:Rule val rule = createEmptyComposeRule()

    @Test fun start() {
        val ctx = ApplicationProvider.getApplicationContext<android.content.Context>()
        UsbMidiStandIn.plug(System.getProperty("usb")?.let { Profiles.load(ctx).byId(it) ?: UsbMidiStandIn.unknown })
        // Android's launcher starts an app with ACTION_MAIN and CATEGORY_LAUNCHER and no extras.
        // This intent names MainActivity directly, has no action, and carries the -Dextras values.
        val intent = Intent(ctx, MainActivity::class.java)
        System.getProperty("extras", "").split(" ").filter { it.contains("=") }.forEach {
            val (k, v) = it.split("=", limit = 2)
            when {
                v == "true" || v == "false" -> intent.putExtra(k, v.toBoolean())
                v.toIntOrNull() != null -> intent.putExtra(k, v.toInt())
                else -> intent.putExtra(k, v)
            }
        }
        ActivityScenario.launch<MainActivity>(intent).use {
            settle(rule)
            println(screenText(rule))
            System.getProperty("taps", "").split(";").filter { it.isNotBlank() }.forEach {
                tap(rule, it)
                settle(rule, System.getProperty("wait", "4000").toLong())
                println("---- after \"$it\"\n" + screenText(rule))
            }
        }
    }

    companion object {
        /** Lets the MIDI thread, the composition's clock and the main looper's clock run on for [ms]. */
        fun settle(rule: ComposeTestRule, ms: Long = 800) {
            repeat((ms / 100).toInt()) {
                rule.mainClock.advanceTimeBy(100)
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
                Thread.sleep(100)
            }
            rule.waitForIdle()
        }

        /**
         * Taps the [index]th node that shows [text] as a finger does: the node, then each scrolling
         * container around it but the outermost, is scrolled into view in the container around it,
         * then clicked where it shows, so a control that is off stays as it is.
         */
        fun tap(rule: ComposeTestRule, text: String, index: Int = 0) {
            val node = rule.onAllNodesWithText(text)[index]
            generateSequence(node.fetchSemanticsNode()) { it.parent }
                .filterIndexed { i, n -> i == 0 || SemanticsActions.ScrollBy in n.config }.toList().dropLast(1)
                .forEach { n -> rule.onNode(SemanticsMatcher("node ${n.id}") { it.id == n.id }).performScrollTo() }
            node.performClick()
        }

        /** The texts on the screen, one a line; a control that is off is marked "(disabled)". */
        fun screenText(rule: ComposeTestRule): String = buildString {
            fun walk(n: SemanticsNode, disabled: Boolean) {
                val texts = n.config.getOrNull(SemanticsProperties.EditableText)?.let { listOf("[$it]") }
                    ?: n.config.getOrNull(SemanticsProperties.Text)?.map { it.text }.orEmpty()
                val off = disabled || n.config.contains(SemanticsProperties.Disabled)
                texts.forEach { appendLine(if (off) "$it (disabled)" else it) }
                n.children.forEach { walk(it, off) }
            }
            walk(rule.onRoot(useUnmergedTree = true).fetchSemanticsNode(), false)
        }
    }
}
