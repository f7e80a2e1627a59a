package ar.bridalix.diagnostico

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.ui.graphics.Color
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

class MainActivity : ComponentActivity() {
    private lateinit var midi: UsbMidi
    lateinit var diag: Diagnostic
    private lateinit var status: StateFlow<MidiStatus>

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Keep the screen on while the panel is open.
        window.addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        // Started even in demo mode, so onDestroy can always stop it without a lateinit failure.
        midi = UsbMidi(this).also { it.start() }
        val profiles = Profiles.load(this)
        val intent_ = intent
        val demo = intent_.getBooleanExtra("demo", false)
        val modelExtra = intent_.getStringExtra("model")
        // A missing or unknown "model" extra falls back to the vs1880 profile, which must exist or
        // this throws.
        val demoProfile = profiles.byId(modelExtra ?: "vs1880") ?: profiles.byId("vs1880")!!
        val port = if (demo) {
            val sim = SimConsole(demoProfile)
            val mixerAddr = demoProfile.mixerControl?.getString("addr") ?: "00 00 1D"
            // Demo: the "mixer" extra (0..2) sets the starting value of the mixer control.
            val mixerIdx = intent_.getIntExtra("mixer", -1)
            // The default of -1 when the extra is absent, or any value outside 0..2, leaves
            // simulator memory untouched.
            if (mixerIdx in 0..2)
                sim.mem[Roland.parseAddr(mixerAddr)] = mixerIdx
            // Demo traffic runs only for profiles with 3-byte addresses.
            if (demoProfile.addrBytes == 3) sim.startDemoTraffic()
            sim
        } else midi
        diag = Diagnostic(port, profiles)
        // Demo mode gets a fixed status that never changes.
        status = if (demo) MutableStateFlow(MidiStatus(true, "Simulated ${demoProfile.name} (demo)"))
                 else midi.status

        setContent {
            MaterialTheme(colorScheme = darkColorScheme(primary = Green,
                onPrimary = Color(0xFF07140C), background = Bg, surface = Card)) {
                App()
            }
        }
    }

    override fun onDestroy() { midi.stop(); super.onDestroy() }
}
