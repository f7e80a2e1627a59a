/*
 * Runs a Compose wizard on a single screen that guides a user through checking a mixer over MIDI:
 * connect, identify the model, read its settings, record guided steps, optionally run write tests,
 * then build a report to email or share. onCreate picks the USB port or, with the demo extra, a
 * simulated console, and wraps it in a Diagnostic. App keeps all wizard state in remembered
 * MutableStates and switches on a Screen enum. Long work starts from LaunchedEffects on entering a
 * screen or from lifecycleScope on a button. The task functions and helpers receive the
 * MutableState objects themselves so they can write results back. Restart clears the per-run state
 * and returns to the start screen.
 */
package ar.bridalix.diagnostico

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.FilterChip
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import java.io.File
/**
 * Colour constants used by every composable here; Card is also the theme surface and the
 * background of CardColumn and SetupCard, and Bg is the inner background of the setting rows.
 */
private val Bg = Color(0xFF121416)
private val Card = Color(0xFF1E2226)
private val Green = Color(0xFF2ECC71)
private val Amber = Color(0xFFF1C40F)
private val Muted = Color(0xFF9AA3AD)
private val TextC = Color(0xFFE9ECEE)

/**
 * Guided test steps in display order. Each id is the key shared by stepResult, stepNotes, the
 * recording state, the diag start, stop and skip calls and the note copied into the report's steps
 * object; the meters id also gets the meter warning and enable button in stepContent.
 */
val STEPS = listOf(
    Step("fader_track", R.string.st_fader_track, R.string.st_fader_track_t),
    Step("fader_input", R.string.st_fader_input, R.string.st_fader_input_t),
    Step("fader_master", R.string.st_fader_master, R.string.st_fader_master_t),
    Step("linked_pair", R.string.st_linked, R.string.st_linked_t),
    Step("pan", R.string.st_pan, R.string.st_pan_t),
    Step("track_status", R.string.st_status, R.string.st_status_t),
    Step("mute_solo", R.string.st_mute, R.string.st_mute_t),
    Step("eq", R.string.st_eq, R.string.st_eq_t),
    Step("transport", R.string.st_transport, R.string.st_transport_t),
    Step("meters", R.string.st_meters, R.string.st_meters_t),
    Step("scene", R.string.st_scene, R.string.st_scene_t),
    Step("free", R.string.st_free, R.string.st_free_t),
)

/**
 * Model names offered on Identify when detection settles on no profile. onModelChosen matches them
 * against profile names exactly, so a name with no profile of that name leaves profile null.
 */
val MANUAL_MODELS = listOf(
    "VS-2480", "VS-2400", "VS-2000",
    "VS-1880", "VS-1824", "VS-1680", "VS-890", "VS-880EX", "VS-R880", "VS-880",
)

/**
 * Hosts the whole wizard and owns the USB MIDI connection for the life of the activity.
 */
class MainActivity : ComponentActivity() {
    // Created and started on every launch, demo included, so onDestroy can stop it without
    // checking the mode.
    private lateinit var midi: UsbMidi
    // Top-level task functions in the other files read the diagnostic through the activity.
    lateinit var diag: Diagnostic
    /**
     * diag and status must be assigned before App is composed. Reading a lateinit earlier throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var status: StateFlow<MidiStatus>

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Keep the screen on while the panel is open.
        window.addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        // The USB port starts first; in demo mode it still runs, but diag talks to the simulator
        // instead and status ignores it.
        midi = UsbMidi(this).also { it.start() }
        val profiles = Profiles.load(this)
        val demo = intent.getBooleanExtra("demo", false)
        val modelExtra = intent.getStringExtra("model")
        // The model extra picks a profile by id; a missing or unknown id falls back to vs1880.
        // Because this line always runs, the !! requires that fallback id to exist in the loaded
        // profiles even outside demo mode.
        val demoProfile = profiles.byId(modelExtra ?: "vs1880") ?: profiles.byId("vs1880")!!
        val port = if (demo) {
            val sim = SimConsole(demoProfile)
            // The address comes from the profile's mixer control entry; a profile without one uses
            // the fixed default string.
            val mixerAddr = demoProfile.mixerControl?.getString("addr") ?: "00 00 1D"
            // Demo: the "mixer" extra (0..2) sets the starting value of the mixer control.
            val mixerIdx = intent.getIntExtra("mixer", -1)
            // The -1 default for a missing extra fails the range check, so the simulator memory
            // keeps its own value; for example mixer=2 stores 2 at the parsed address.
            if (mixerIdx in 0..2)
                sim.mem[Roland.parseAddr(mixerAddr)] = mixerIdx
            // Background traffic is started only for profiles with 3 address bytes; the others get
            // a silent simulator.
            if (demoProfile.addrBytes == 3) sim.startDemoTraffic()
            sim
        } else midi
        // From here on every read, write and recording goes through diag, whichever port it wraps.
        diag = Diagnostic(port, profiles)
        // Demo mode reports a fixed connected status, so the Start screen's Next button is enabled
        // without any hardware.
        status = if (demo) MutableStateFlow(MidiStatus(true, "Simulated ${demoProfile.name} (demo)"))
                 else midi.status

        setContent {
            MaterialTheme(colorScheme = darkColorScheme(primary = Green,
                onPrimary = Color(0xFF07140C), background = Bg, surface = Card)) {
                App()
            }
        }
    }

    // Stops the USB port before the superclass teardown.
    override fun onDestroy() { midi.stop(); super.onDestroy() }

    @Composable
    private fun App() {
        val ctx = LocalContext.current
        // Collection follows the lifecycle, so status updates pause while the activity is below
        // the started state and resume afterwards; Header and the Start screen read it.
        val st by status.collectAsStateWithLifecycle()
        // Each state that a task or helper sets is held as its MutableState (xDelegate) and read
        // through a delegate of the same name.
        val screenDelegate = remember { mutableStateOf(Screen.Start) }
        var screen by screenDelegate

        // Name, email and notes are filled on Start and read by buildReportTask; they survive a
        // restart.
        val nameDelegate = remember { mutableStateOf("") }
        var name by nameDelegate
        val emailDelegate = remember { mutableStateOf("") }
        var email by emailDelegate
        val notesDelegate = remember { mutableStateOf("") }
        var notes by notesDelegate

        // Busy, progress and frac are shared by detection, reading, rechecking and the write
        // tests; busy disables the buttons that would start overlapping work.
        val busyDelegate = remember { mutableStateOf(false) }
        var busy by busyDelegate
        val progressDelegate = remember { mutableStateOf("") }
        var progress by progressDelegate
        val fracDelegate = remember { mutableFloatStateOf(0f) }
        var frac by fracDelegate

        // Ident holds the detection result and profile holds the chosen profile or null;
        // manualModel and otherModel hold names picked or typed when no single profile fits.
        val identDelegate = remember { mutableStateOf<Identification?>(null) }
        var ident by identDelegate
        val profileDelegate = remember { mutableStateOf<Profile?>(null) }
        var profile by profileDelegate
        val manualModelDelegate = remember { mutableStateOf("") }
        var manualModel by manualModelDelegate
        val otherModelDelegate = remember { mutableStateOf("") }
        var otherModel by otherModelDelegate

        val recordingDelegate = remember { mutableStateOf<String?>(null) }
        // Holds the id of the step being recorded, or null. Only one step can record at a time,
        // because the Record, Skip, Enable meters, Recheck and Next buttons are all disabled while
        // it is set.
        val recording by recordingDelegate
        val recCountDelegate = remember { mutableIntStateOf(0) }
        // Keyed on recording, so the effect restarts on each change and is cancelled when it turns
        // null, which ends the loop: the live count of messages received since recording started.
        LaunchedEffect(recording) {
            // With recording null the loop returns at once, so the effect does nothing between
            // recordings.
            recordingMeterLoop(recordingDelegate, recCountDelegate)
        }

        // Holds the check results from readAll or a recheck; an empty list means nothing was read,
        // which hides both settings cards on Steps.
        val settingsDelegate = remember { mutableStateOf<List<CheckResult>>(emptyList()) }
        var settings by settingsDelegate
        // WriteOk is the user's acknowledgement on the Write screen, and a non-empty writeSummary
        // marks the write tests as already run.
        val writeOkDelegate = remember { mutableStateOf(false) }
        var writeOk by writeOkDelegate
        val writeSummaryDelegate = remember { mutableStateOf("") }
        val writeSummary by writeSummaryDelegate
        // Written only by the polling effect on Steps and passed to no helper, so it uses the
        // delegate directly; resetAll does not clear it.
        var seenIds by remember { mutableStateOf<Map<String, Int>>(emptyMap()) }
        // Null until buildReportTask stores the built file; the Report screen shows the file's
        // size and the send buttons only once it is set.
        val reportFileDelegate = remember { mutableStateOf<File?>(null) }
        val reportFile by reportFileDelegate

        // Per-step results and notes, keyed by step id. A result is either the marker skip or a
        // check mark with the message count, such as ✓ 42.
        val stepResult = remember { mutableStateMapOf<String, String>() }
        val stepNotes = remember { mutableStateMapOf<String, String>() }

        // The name used for the mail and the report: the profile name if there is one, else the
        // typed other model unless blank, else the manual choice. For example, no profile, an
        // otherModel of spaces and a manualModel of X give X.
        val modelName = profile?.name ?: (otherModel.ifBlank { manualModel })
        // Address bytes: from the profile, else from the first answering device, else 3.
        val ab = profile?.addrBytes ?: ident?.answering?.firstOrNull()?.second ?: 3

        // The inset paddings come before verticalScroll, so the scrolled content stays clear of
        // the system bars and the on-screen keyboard.
        Column(
            Modifier
                .fillMaxSize()
                .background(Bg)
                .systemBarsPadding()
                .imePadding()
                .verticalScroll(rememberScrollState())
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // The header with the connection state shows above every screen.
            Header(st)

            when (screen) {

                // =============================================================
                Screen.Start -> {
                    CardColumn {
                        Text(stringResource(R.string.intro_title), color = TextC, fontSize = 18.sp, fontWeight = FontWeight.Bold)
                        Text(stringResource(R.string.intro_text), color = Muted, fontSize = 14.sp)
                    }
                    CardColumn {
                        Text(stringResource(R.string.about_you), color = TextC, fontWeight = FontWeight.Bold)
                        // Each Field writes back through its delegate, so the text survives screen
                        // changes within App.
                        Field(name, { name = it }, stringResource(R.string.f_name))
                        Field(email, { email = it }, stringResource(R.string.f_email))
                        Field(notes, { notes = it }, stringResource(R.string.f_notes), lines = 3)
                    }
                    // Connection guidance and the two images show only while no MIDI device is
                    // connected, and disappear as soon as status reports one.
                    if (!st.connected) {
                        CardColumn {
                            Text(stringResource(R.string.buy_title), color = Amber, fontWeight = FontWeight.Bold)
                            listOf(R.string.buy_check, R.string.buy_phone, R.string.buy_otg, R.string.buy_otg_t,
                                R.string.buy_midi, R.string.buy_midi_t, R.string.buy_hub, R.string.buy_hub_t).forEach {
                                Text(stringResource(it), color = TextC, fontSize = 14.sp)
                            }
                        }
                        Image(
                            painterResource(R.drawable.conexion_1),
                            contentDescription = stringResource(R.string.buy_title),
                            modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)),
                            contentScale = ContentScale.FillWidth,
                        )
                        Image(
                            painterResource(R.drawable.conexion_2),
                            contentDescription = null,
                            modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)),
                            contentScale = ContentScale.FillWidth,
                        )
                        Text(stringResource(R.string.connect_hint), color = Amber, fontSize = 14.sp)
                    }
                    // The setup guide starts open when disconnected and collapsed otherwise, with
                    // a fixed initial model.
                    SetupCard(!st.connected, "VS-2480")
                    // Identification needs a live connection, so Next stays disabled until status
                    // reports one.
                    Button(
                        onClick = { screen = Screen.Identify },
                        enabled = st.connected,
                        modifier = Modifier.fillMaxWidth(),
                    ) { Text(stringResource(R.string.next)) }
                }

                // =============================================================
                Screen.Identify -> {
                    // Keyed on ident, so it runs on entering Identify and again after Retry sets
                    // ident to null. Setting ident inside restarts the effect, but the lines after
                    // that have no suspension point and finish before the restart cancels this
                    // run; the rerun sees a non-null ident and does nothing.
                    LaunchedEffect(ident) {
                        if (ident == null) {
                            busy = true
                            // identify reports progress text through the callback, which is shown
                            // under the title while busy.
                            ident = diag.identify { progress = it }
                            busy = false
                            // Exactly one candidate is taken as the profile at once; with several,
                            // the user picks one below.
                            if (ident!!.candidates.size == 1) profile = ident!!.candidates.first()
                            // A detected family name becomes the manual model only if none has
                            // been chosen yet.
                            ident!!.familyName?.let { if (manualModel.isBlank()) manualModel = it }
                        }
                    }
                    CardColumn {
                        Text(stringResource(R.string.identify_title), color = TextC, fontSize = 18.sp, fontWeight = FontWeight.Bold)
                        if (busy) {
                            Text(progress, color = Muted)
                            LinearProgressIndicator(Modifier.fillMaxWidth())
                        }
                        ident?.let { ident ->
                            val fam = ident.family?.joinToString(" ") { "%02X".format(it) } ?: "—"
                            // The device number is shown one-based, so device 0 displays as 1.
                            Text(
                                stringResource(R.string.identify_result, fam, ident.device + 1),
                                color = Muted, fontSize = 13.sp,
                            )
                            // The first matching branch wins: one candidate, several candidates, a
                            // family name still accepted as the manual model, otherwise the manual
                            // list.
                            when {
                                ident.candidates.size == 1 ->
                                    Text(
                                        stringResource(R.string.detected, ident.candidates.first().name),
                                        color = Green, fontSize = 18.sp, fontWeight = FontWeight.Bold,
                                    )
                                ident.candidates.size > 1 -> {
                                    Text(stringResource(R.string.choose_between), color = Amber)
                                    // Choosing a candidate sets it as the profile and clears any
                                    // manual model.
                                    ident.candidates.forEach { c ->
                                        Choice(profile == c, c.name) { selectProfile(c, profileDelegate, manualModelDelegate) }
                                    }
                                }
                                // Holds only while manualModel equals the family name. Not this
                                // model clears manualModel, and because the detection effect will
                                // not fill it in again, the screen falls through to the manual
                                // list.
                                ident.familyName != null && manualModel == ident.familyName -> {
                                    Text(
                                        stringResource(R.string.detected, ident.familyName),
                                        color = Green, fontSize = 18.sp, fontWeight = FontWeight.Bold,
                                    )
                                    Text(
                                        stringResource(
                                            if (ident.answering.isEmpty()) R.string.no_profile else R.string.explore_note,
                                        ),
                                        color = Amber, fontSize = 14.sp,
                                    )
                                    TextButton(onClick = { manualModel = "" }) {
                                        Text(stringResource(R.string.not_this_model))
                                    }
                                }
                                else -> {
                                    // Unknown model: pick one of the manual models or type another.
                                    Text(
                                        stringResource(
                                            if (ident.answering.isEmpty() && ident.family == null)
                                                R.string.no_answer else R.string.unknown_model,
                                        ),
                                        color = Amber,
                                    )
                                    // A manual pick also looks up a profile with that exact name,
                                    // which may come back null.
                                    MANUAL_MODELS.forEach { m ->
                                        Choice(manualModel == m, m) { onModelChosen(m, manualModelDelegate, profileDelegate) }
                                    }
                                    Field(
                                        otherModel, { otherModel = it },
                                        stringResource(R.string.f_other_model),
                                    )
                                }
                            }
                            // When no device answered, the setup guide opens, preset to the chosen
                            // profile, else the manual model, else Other.
                            if (ident.answering.isEmpty()) {
                                val m = profile?.name ?: manualModel.ifBlank { "Other" }
                                SetupCard(true, m)
                            }
                        }
                    }
                    // The buttons appear only after detection has finished and produced a result.
                    if (!busy && ident != null) {
                        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            // Retry removes the identify entry from the report and clears the
                            // detection state; setting ident to null restarts the detection effect
                            // above.
                            OutlinedButton(onClick = {
                                diag.report.remove("identify"); profile = null; manualModel = ""; ident = null
                            }) { Text(stringResource(R.string.retry)) }
                            // Next needs a model name from any source, so a typed other model is
                            // enough even without a profile.
                            Button(
                                onClick = { screen = Screen.Read },
                                enabled = modelName.isNotBlank(),
                                modifier = Modifier.weight(1f),
                            ) { Text(stringResource(R.string.next)) }
                        }
                    }
                }

                // =============================================================
                Screen.Read -> {
                    // Runs once on each entry to Read. ident!! relies on Identify, whose Next
                    // button shows only when ident is set; profile may still be null.
                    LaunchedEffect(Unit) {
                        busy = true
                        diag.readAll(ident!!, profile) { part, done, total ->
                            progress = part
                            // A zero total gives 0 instead of NaN; for example 3 of 12 parts done
                            // gives 0.25.
                            frac = if (total > 0) done.toFloat() / total else 0f
                        }
                        // Settings are copied only after readAll completes, and the screen then
                        // moves to Steps by itself, so Read has no buttons.
                        settings = diag.settings
                        busy = false
                        screen = Screen.Steps
                    }
                    CardColumn {
                        Text(stringResource(R.string.read_title), color = TextC, fontSize = 18.sp, fontWeight = FontWeight.Bold)
                        Text(stringResource(R.string.read_text), color = Muted, fontSize = 14.sp)
                        Text(progress, color = TextC)
                        // The lambda form reads frac when drawing, so each progress update redraws
                        // the bar.
                        LinearProgressIndicator({ frac }, Modifier.fillMaxWidth())
                    }
                }

                // =============================================================
                Screen.Steps -> {
                    CardColumn {
                        Text(stringResource(R.string.steps_title), color = TextC, fontSize = 18.sp, fontWeight = FontWeight.Bold)
                        Text(stringResource(R.string.steps_text), color = Muted, fontSize = 14.sp)
                    }

                    // Settings that still need changing on the mixer.
                    val problems = settings.filter { !it.ok || (it.check.key == "mixerControl" && !it.best) }
                    if (problems.isNotEmpty()) {
                        CardColumn {
                            Text(stringResource(R.string.set_title), color = Amber, fontWeight = FontWeight.Bold)
                            Text(stringResource(R.string.set_text), color = TextC, fontSize = 14.sp)
                            problems.forEach { r ->
                                Column(
                                    Modifier.fillMaxWidth()
                                        .clip(RoundedCornerShape(8.dp))
                                        .background(Bg)
                                        .padding(horizontal = 10.dp, vertical = 8.dp),
                                ) {
                                    Text(r.check.where, color = Muted, fontSize = 12.sp)
                                    // Shows the current value next to the best one. An entry that
                                    // passed, which can only be the mixer control case, is green;
                                    // the rest are amber.
                                    Text(
                                        stringResource(
                                            R.string.set_now,
                                            r.check.label(r.value),
                                            r.check.label(r.check.best),
                                        ),
                                        color = if (r.ok) Green else Amber,
                                        fontSize = 15.sp, fontWeight = FontWeight.Bold,
                                    )
                                    Text(
                                        stringResource(
                                            when {
                                                // A mixer control value of 0 gets its own
                                                // explanation, and any other mixer control value
                                                // gets the next one.
                                                r.check.key == "mixerControl" && r.value == 0 -> R.string.why_ctrl_off
                                                r.check.key == "mixerControl" -> R.string.why_ctrl_cc
                                                r.check.key == "mmc" -> R.string.why_mmc
                                                else -> R.string.why_gen
                                            },
                                        ),
                                        color = Muted, fontSize = 13.sp,
                                    )
                                }
                            }
                            // The recheck runs in lifecycleScope, not in composition, so leaving
                            // Steps does not cancel it; the button is disabled during a recording
                            // or other busy work.
                            OutlinedButton(
                                onClick = {
                                    lifecycleScope.launch { recheckSettingsTask(this@MainActivity, busyDelegate, settingsDelegate) }
                                },
                                enabled = recording == null && !busy,
                            ) { Text(stringResource(R.string.mc_recheck)) }
                        }
                    } else if (settings.isNotEmpty()) {
                        CardColumn {
                            Text(stringResource(R.string.set_ok), color = Green, fontWeight = FontWeight.Bold)
                        }
                    }

                    // Unknown model: keep polling the model IDs seen on the MIDI input.
                    if (profile == null) {
                        LaunchedEffect(Unit) {
                            // Ends only through cancellation, refreshing the seen model ids once a
                            // second.
                            while (true) { seenIds = diag.seenModelIds(); delay(1000) }
                        }
                        CardColumn {
                            Text(stringResource(R.string.unknown_tip_title), color = Amber, fontWeight = FontWeight.Bold)
                            Text(stringResource(R.string.unknown_tip), color = TextC, fontSize = 14.sp)
                            if (seenIds.isNotEmpty()) {
                                // Each entry shows as key (count), joined with commas.
                                Text(
                                    stringResource(R.string.seen_ids, seenIds.entries.joinToString { "${it.key} (${it.value})" }),
                                    color = Green, fontSize = 14.sp,
                                )
                            }
                        }
                    }

                    // Cards follow STEPS order and share one recording state, so starting one step
                    // disables the buttons of the others.
                    STEPS.forEach { step ->
                        CardColumn {
                            stepContent(step, stepResult, ab, stepNotes, profileDelegate, identDelegate,
                                recordingDelegate, recCountDelegate)
                        }
                    }

                    // Notes typed after a step finished are copied into the report here.
                    Button(
                        onClick = {
                            // Save notes to the report.
                            stepNotes.forEach { (id, n) ->
                                if (n.isNotBlank())
                                    // optJSONObject returns null when the steps object or that
                                    // step's entry is absent, so a note for a step with no report
                                    // entry is dropped without error.
                                    diag.report.optJSONObject("steps")?.optJSONObject(id)?.put("note", n)
                            }
                            // Write tests only for profiles that have them; the
                            // VS-2480 goes straight to the report.
                            val p = profile
                            screen = when {
                                // With no profile, no write tests are known, so the flow goes
                                // straight to the report.
                                p == null -> Screen.Report
                                // This one profile id skips the Write screen even if it defines
                                // tests.
                                p.id == "vs2480" -> Screen.Report
                                // Write is offered when the profile has write tests or a mixer
                                // control; only when both are missing does the flow go to the
                                // report.
                                p.writeTests.isEmpty() && p.mixerControl == null -> Screen.Report
                                else -> Screen.Write
                            }
                        },
                        enabled = recording == null,
                        modifier = Modifier.fillMaxWidth(),
                    ) { Text(stringResource(R.string.next)) }
                }

                // =============================================================
                Screen.Write -> {
                    CardColumn {
                        Text(stringResource(R.string.write_title), color = TextC, fontSize = 18.sp, fontWeight = FontWeight.Bold)
                        Text(stringResource(R.string.write_text), color = Muted, fontSize = 14.sp)
                        // The whole row toggles the acknowledgement, and both the row and the
                        // checkbox lock while tests run.
                        Row(
                            Modifier.fillMaxWidth().clip(RoundedCornerShape(8.dp))
                                .clickable(enabled = !busy) { writeOk = !writeOk },
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            Checkbox(writeOk, { writeOk = it }, enabled = !busy)
                            Text(stringResource(R.string.write_ack), color = TextC, fontSize = 14.sp)
                        }
                        if (busy) {
                            Text(progress, color = TextC)
                            LinearProgressIndicator({ frac }, Modifier.fillMaxWidth())
                        }
                        // The summary from writeTestsTask appears once the run has finished.
                        if (writeSummary.isNotEmpty()) Text(writeSummary, color = Green)
                    }
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        // Leaving is blocked while tests run; the label changes from skip to next
                        // once a summary exists.
                        OutlinedButton(
                            onClick = { screen = Screen.Report },
                            enabled = !busy,
                        ) { Text(stringResource(if (writeSummary.isEmpty()) R.string.skip else R.string.next)) }
                        // Runs the tests in lifecycleScope. The button is enabled only after the
                        // acknowledgement, while idle and before any summary exists, so the tests
                        // run at most once until a restart clears the summary.
                        Button(
                            onClick = {
                                lifecycleScope.launch {
                                    writeTestsTask(this@MainActivity, ctx, busyDelegate, identDelegate, profileDelegate,
                                        progressDelegate, fracDelegate, writeSummaryDelegate)
                                }
                            },
                            enabled = writeOk && !busy && writeSummary.isEmpty(),
                            modifier = Modifier.weight(1f),
                        ) { Text(stringResource(R.string.write_run)) }
                    }
                }

                // =============================================================
                Screen.Report -> {
                    // Runs on each entry to Report; buildReportTask does nothing when a file is
                    // already set, so coming back reuses the existing report.
                    LaunchedEffect(Unit) {
                        buildReportTask(ctx, this@MainActivity, modelName, reportFileDelegate, nameDelegate, emailDelegate,
                            notesDelegate, identDelegate)
                    }
                    CardColumn {
                        Text(stringResource(R.string.report_title), color = TextC, fontSize = 18.sp, fontWeight = FontWeight.Bold)
                        Text(stringResource(R.string.report_text, "help@mixer-tools.example"), color = Muted, fontSize = 14.sp)
                        reportFile?.let {
                            // Size is in whole kilobytes by integer division, so 1500 bytes shows
                            // 1 KB and anything under 1024 bytes shows 0 KB.
                            Text("${it.name} (${it.length() / 1024} KB)", color = TextC, fontSize = 13.sp)
                        }
                    }
                    // The mail and share buttons wait for the file; the subject and body carry the
                    // model name.
                    reportFile?.let { file ->
                        val subject = stringResource(R.string.mail_subject, modelName)
                        val body = stringResource(R.string.mail_body, modelName)
                        Button(
                            onClick = { Report.email(ctx, file, subject, body) },
                            modifier = Modifier.fillMaxWidth(),
                        ) { Text(stringResource(R.string.send_mail)) }
                        OutlinedButton(
                            onClick = { Report.share(ctx, file, subject) },
                            modifier = Modifier.fillMaxWidth(),
                        ) { Text(stringResource(R.string.share)) }
                    }
                    // Clears the report, the MIDI log, detection, model choice, step results, notes and
                    // write state. Name, email, notes, settings and seenIds are kept for the next run.
                    TextButton(onClick = {
                        resetAll(stepResult, stepNotes, identDelegate, profileDelegate, manualModelDelegate,
                            otherModelDelegate, writeOkDelegate, writeSummaryDelegate, reportFileDelegate, screenDelegate)
                    }) { Text(stringResource(R.string.restart)) }
                }
            }

            // The footer sits outside the when, so it follows every screen.
            Text(
                stringResource(R.string.footer),
                color = Muted, fontSize = 11.sp, modifier = Modifier.padding(top = 8.dp),
            )
        }
    }

    // Contenido de un paso: título, texto, avisos de medidores, botones y nota.
    @Composable
    private fun ColumnScope.stepContent(
        step: Step, stepResult: SnapshotStateMap<String, String>, ab: Int,
        stepNotes: SnapshotStateMap<String, String>, profileDelegate: MutableState<Profile?>,
        identDelegate: MutableState<Identification?>,
        recordingDelegate: MutableState<String?>, recCountDelegate: MutableIntState,
    ) {
        // Every step card uses the same title, text and button layout; only the meters step adds
        // the extra lines below.
        Text(stringResource(step.title), color = TextC, fontWeight = FontWeight.Bold)
        Text(stringResource(step.text), color = Muted, fontSize = 14.sp)
        // Aviso si el perfil del modelo NO soporta los medidores por MIDI.
        if (step.id == "meters") {
            // The warning needs a profile that declares no MIDI meters; with no profile nothing is
            // shown.
            val p = profileDelegate.value
            if (p != null && !p.midiMeters)
                Text(stringResource(R.string.no_midi_meters, p.name), color = Amber, fontSize = 13.sp)
        }
        // Lectura de los medidores si el perfil expone meterEnable.
        if (step.id == "meters" && profileDelegate.value?.meterEnable != null)
            // enableMetersTask asserts that ident and profile are non-null. This button shows only
            // when the profile has meterEnable, and Steps is reached only after Identify set
            // ident.
            OutlinedButton(
                onClick = { lifecycleScope.launch { enableMetersTask(this@MainActivity, identDelegate, profileDelegate) } },
                enabled = recordingDelegate.value == null,
            ) { Text(stringResource(R.string.enable_meters)) }
        // A step is in one of three states: recording now, finished with a result, or not yet
        // started.
        val res = stepResult[step.id]
        if (recordingDelegate.value == step.id) {
            // Hay un paso grabándose. Nada más puede arrancar.
            Text(stringResource(R.string.recording, recCountDelegate.intValue), color = Amber)
            Button(
                onClick = {
                    val n = diag.stopStep(step.id, stepNotes[step.id] ?: "", ab).optInt("messages")
                    stepResult[step.id] = "✓ $n"
                    recordingDelegate.value = null
                },
                modifier = Modifier.fillMaxWidth(),
            ) { Text(stringResource(R.string.done)) }
        } else if (res != null) {
            // The skip marker shows as skipped; any other result is shown as done with its text.
            val s = if (res == "skip") stringResource(R.string.skipped)
                    else stringResource(R.string.step_done, res)
            Text(s, color = if (res == "skip") Muted else Green)
            // The note field appears only once the step has a result, and edits go into stepNotes
            // for the Next button to copy.
            Field(stepNotes[step.id] ?: "", { stepNotes[step.id] = it }, stringResource(R.string.f_step_note))
        } else {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                // The step is started in diag before recording is set, which restarts the live
                // counter effect for this step.
                Button(
                    onClick = { diag.startStep(step.id); recordingDelegate.value = step.id },
                    enabled = recordingDelegate.value == null,
                ) { Text(stringResource(R.string.record)) }
                // Skipping marks the step in diag and stores the skip marker without any
                // recording.
                OutlinedButton(
                    onClick = { diag.skipStep(step.id); stepResult[step.id] = "skip" },
                    enabled = recordingDelegate.value == null,
                ) { Text(stringResource(R.string.skip)) }
            }
        }
    }

    // Borra el reporte, el log MIDI y todo el estado, y vuelve a la pantalla inicial.
    private fun resetAll(
        stepResult: SnapshotStateMap<String, String>, stepNotes: SnapshotStateMap<String, String>,
        identDelegate: MutableState<Identification?>,
        profileDelegate: MutableState<Profile?>,
        manualModelDelegate: MutableState<String>, otherModelDelegate: MutableState<String>,
        writeOkDelegate: MutableState<Boolean>,
        writeSummaryDelegate: MutableState<String>,
        reportFileDelegate: MutableState<File?>,
        screenDelegate: MutableState<Screen>,
    ) {
        // The keys are copied into a list first, so entries are removed outside the live key
        // iterator.
        diag.report.keys().asSequence().toList().forEach { diag.report.remove(it) }
        // The shared MIDI log and its dropped count are cleared along with the report.
        MidiLog.clear()
        identDelegate.value = null
        profileDelegate.value = null
        manualModelDelegate.value = ""
        otherModelDelegate.value = ""
        stepResult.clear()
        stepNotes.clear()
        writeOkDelegate.value = false
        writeSummaryDelegate.value = ""
        reportFileDelegate.value = null
        // The screen is set last, after all the state it renders has been cleared.
        screenDelegate.value = Screen.Start
    }

    @Composable
    private fun Header(status: MidiStatus) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            Image(
                painter = painterResource(R.drawable.diag_logo),
                contentDescription = null,
                modifier = Modifier.size(44.dp).clip(RoundedCornerShape(10.dp)),
            )
            Column(Modifier.weight(1f)) {
                Text("Diagnostic VS", fontSize = 20.sp, fontWeight = FontWeight.Bold, color = Green)
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // The dot colour follows the connection and sits next to the device name or a
                    // no-MIDI text.
                    Box(Modifier.size(9.dp).clip(CircleShape).background(if (status.connected) Green else Amber))
                    Spacer(Modifier.width(6.dp))
                    Text(
                        if (status.connected) "MIDI: ${status.device}" else stringResource(R.string.no_midi),
                        fontSize = 13.sp, color = Muted,
                    )
                }
            }
        }
    }

    @Composable
    private fun SetupCard(startOpen: Boolean, initial: String) {
        // Open is remembered without a key, so a later change of startOpen does not reopen or
        // close the card; only the user's buttons do.
        val open = remember { mutableStateOf(startOpen) }
        // Re-derived whenever the initial model changes
        val model = remember(initial) { mutableStateOf(Setup.forModel(initial).model) }

        // When collapsed, only a button to open the guide shows, and the early return skips the
        // full card.
        if (!open.value) {
            OutlinedButton(onClick = { open.value = true }, modifier = Modifier.fillMaxWidth()) {
                Text(stringResource(R.string.setup_show))
            }
            return
        }

        // The open card shares both states, so its close button collapses this same card and the
        // chips change the model held here.
        SetupCard(open, model)
    }

    // Setup card: title row, model chips and the settings of the selected guide.
    @Composable
    private fun SetupCard(open: MutableState<Boolean>, model: MutableState<String>) {
        Card(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp),
            shape = RoundedCornerShape(14.dp),
            colors = CardDefaults.cardColors(containerColor = Card),
        ) {
            Column(
                modifier = Modifier.padding(14.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        stringResource(R.string.setup_title),
                        color = TextC,
                        fontWeight = FontWeight.Bold,
                        modifier = Modifier.weight(1f),
                    )
                    TextButton(onClick = { open.value = false }) { Text("✕") }
                }
                Text(
                    stringResource(R.string.setup_text),
                    color = Muted,
                    fontSize = 13.sp,
                )

                // one chip per guide; selecting a chip switches the model
                Row(
                    modifier = Modifier.fillMaxWidth()
                        .horizontalScroll(rememberScrollState()),
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                ) {
                    Setup.guides.forEach { guide ->
                        FilterChip(
                            selected = model.value == guide.model,
                            onClick = { model.value = guide.model },
                            label = { Text(Setup.label(guide)) },
                        )
                    }
                }

                // The rows below follow the selected chip and are recomputed from model on each
                // composition.
                val g = Setup.forModel(model.value)
                g.items.forEach { item ->
                    Column(
                        modifier = Modifier.fillMaxWidth()
                            .clip(RoundedCornerShape(8.dp))
                            .background(Bg)
                            .padding(horizontal = 10.dp, vertical = 8.dp),
                    ) {
                        Text(item.where, color = Muted, fontSize = 12.sp)
                        Text(
                            Setup.value(item),
                            color = Green,
                            fontWeight = FontWeight.Bold,
                            fontSize = 15.sp,
                        )
                    }
                }

                // A blank note is not shown.
                val note = Setup.note(g)
                if (note.isNotBlank()) {
                    Text(
                        note,
                        color = Muted,
                        fontSize = 13.sp,
                    )
                }

                Text(
                    stringResource(R.string.setup_keep),
                    color = Muted,
                    fontSize = 13.sp,
                )
            }
        }
    }

    // Rounded card that stacks its content vertically.
    @Composable
    private fun CardColumn(content: @Composable ColumnScope.() -> Unit) {
        Column(
            Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).background(Card)
                .padding(14.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            content = content,
        )
    }

    // Labelled text field; a single line when lines == 1, otherwise at least `lines` lines tall.
    @Composable
    private fun Field(v: String, on: (String) -> Unit, label: String, lines: Int = 1) {
        OutlinedTextField(
            value = v, onValueChange = on, modifier = Modifier.fillMaxWidth(),
            label = { Text(label) }, singleLine = lines == 1, minLines = lines,
        )
    }

    // Radio button row; the whole row is clickable.
    @Composable
    private fun Choice(selected: Boolean, label: String, on: () -> Unit) {
        Row(
            Modifier.fillMaxWidth().clip(RoundedCornerShape(8.dp)).clickable(onClick = on).padding(vertical = 2.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            RadioButton(selected = selected, onClick = on)
            Text(label, color = TextC)
        }
    }
}

// Elegir un perfil de la lista limpia el modelo escrito a mano.
private fun MainActivity.selectProfile(p: Profile,
    selectedProfile: MutableState<Profile?>, manualModel: MutableState<String>) {
    selectedProfile.value = p
    manualModel.value = ""
}

// Elegir un modelo por nombre: guarda la etiqueta y busca el perfil con ese nombre (null si no existe).
private fun MainActivity.onModelChosen(m: String,
    manualModel: MutableState<String>, selectedProfile: MutableState<Profile?>) {
    manualModel.value = m
    // Matches the name exactly against all profiles. With no match the profile becomes null, so
    // Steps shows the unknown-model tips and its Next button goes straight to the report.
    selectedProfile.value = diag.profiles.all.firstOrNull { it.name == m }
}
