package ar.bridalix.diagnostico

import androidx.activity.ComponentActivity
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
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
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import java.io.File

// Pages of the diagnostic wizard, in the order they are shown.
private enum class Screen { Start, Identify, Read, Steps, Write, Report }

class MainActivity : ComponentActivity() {

    /**
     * Both must be assigned before App is composed. Reading a lateinit earlier throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var diag: Diagnostic
    private lateinit var status: StateFlow<MidiStatus>

    @Composable
    private fun App() {
        val ctx = LocalContext.current
        // Collection pauses while the lifecycle is below STARTED, so the header can lag until the
        // activity resumes.
        val st by status.collectAsStateWithLifecycle()
        var screen by remember { mutableStateOf(Screen.Start) }

        var name by remember { mutableStateOf("") }
        var email by remember { mutableStateOf("") }
        var notes by remember { mutableStateOf("") }

        var busy by remember { mutableStateOf(false) }
        var progress by remember { mutableStateOf("") }
        var frac by remember { mutableFloatStateOf(0f) }

        var ident by remember { mutableStateOf<Identification?>(null) }
        var profile by remember { mutableStateOf<Profile?>(null) }
        var manualModel by remember { mutableStateOf("") }
        var otherModel by remember { mutableStateOf("") }

        var recording by remember { mutableStateOf<String?>(null) }
        var recCount by remember { mutableIntStateOf(0) }
        // Keyed on recording, so the effect restarts on each change and is cancelled when it turns
        // null, which ends the loop. The first tick is immediate, then one per second. recCount is
        // never reset here, so a later step continues from the previous count.
        LaunchedEffect(recording) {
            while (recording != null) { recCount++; delay(1000) }
        }

        var settings by remember { mutableStateOf<List<CheckResult>>(emptyList()) }
        var writeOk by remember { mutableStateOf(false) }
        var writeSummary by remember { mutableStateOf("") }
        var seenIds by remember { mutableStateOf<Map<String, Int>>(emptyMap()) }
        var reportFile by remember { mutableStateOf<File?>(null) }

        // A state map, so writes from the capture coroutine recompose the step cards.
        val stepResult = remember { mutableStateMapOf<String, Int>() }
        val stepNotes = remember { mutableStateMapOf<String, String>() }

        val modelName = profile?.name ?: (otherModel.ifBlank { manualModel })
        // Address bytes: from the profile, else from the first answering device, else 3.
        val ab = profile?.addrBytes ?: ident?.answering?.firstOrNull()?.second ?: 3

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
            Header(st)

            when (screen) {

                // =============================================================
                Screen.Start -> {
                    Box2 {
                        Text(stringResource(R.string.intro_title), color = TextC, fontSize = 18.sp, fontWeight = FontWeight.Bold)
                        Text(stringResource(R.string.intro_text), color = Muted, fontSize = 14.sp)
                    }
                    Box2 {
                        Text(stringResource(R.string.about_you), color = TextC, fontWeight = FontWeight.Bold)
                        Field(name, { name = it }, stringResource(R.string.f_name))
                        Field(email, { email = it }, stringResource(R.string.f_email))
                        Field(notes, { notes = it }, stringResource(R.string.f_notes), lines = 3)
                    }
                    if (!st.connected) {
                        Box2 {
                            Text(stringResource(R.string.buy_title), color = Amber, fontWeight = FontWeight.Bold)
                            Text(stringResource(R.string.buy_text), color = TextC, fontSize = 14.sp)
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
                    // While disconnected, the card highlights its first step.
                    SetupCard(step1Focus = !st.connected, model = "VS-2480")
                    // The wizard cannot start until the MIDI status reports a connection.
                    Button(
                        onClick = { screen = Screen.Identify },
                        enabled = st.connected,
                        modifier = Modifier.fillMaxWidth(),
                    ) { Text(stringResource(R.string.next)) }
                }

                // =============================================================
                Screen.Identify -> {
                    // Keyed on ident, so this runs on entry and again whenever ident is set back
                    // to null by the re-identify button. A non-null ident skips detection.
                    LaunchedEffect(ident) {
                        if (ident == null) {
                            busy = true
                            ident = diag.identify { progress = it }
                            busy = false
                            // ident was assigned two lines above. A single candidate is selected
                            // automatically; several candidates wait for the user to choose.
                            if (ident!!.candidates.size == 1) profile = ident!!.candidates.first()
                            // The family name only fills an empty manualModel, so a model the user
                            // already picked is not overwritten.
                            ident!!.familyName?.let { if (manualModel.isBlank()) manualModel = it }
                        }
                    }
                    Box2 {
                        Text(stringResource(R.string.identify_title), color = TextC, fontSize = 18.sp, fontWeight = FontWeight.Bold)
                        if (busy) {
                            Text(progress, color = Muted)
                            LinearProgressIndicator(Modifier.fillMaxWidth())
                        }
                        ident?.let { ident ->
                            val fam = ident.family?.joinToString(" ") { "%02X".format(it) } ?: "—"
                            Text(
                                stringResource(R.string.identify_result, fam, ident.device + 1),
                                color = Muted, fontSize = 13.sp,
                            )
                            when {
                                ident.candidates.size == 1 ->
                                    Text(
                                        stringResource(R.string.detected, ident.candidates.first().name),
                                        color = Green, fontSize = 18.sp, fontWeight = FontWeight.Bold,
                                    )
                                ident.candidates.size > 1 -> {
                                    Text(stringResource(R.string.choose_between), color = Amber)
                                    ident.candidates.forEach { c ->
                                        Choice(profile == c, c.name) { profile = c; manualModel = "" }
                                    }
                                }
                                // Reached when manualModel still holds the family name seeded by
                                // the identify step. Clearing it with the change-model button
                                // falls through to the manual list below.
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
                                        Text(stringResource(R.string.change_model))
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
                                    MANUAL_MODELS.forEach { m ->
                                        Choice(manualModel == m, m) { manualModel = m; profile = diag.profileFor(m) }
                                    }
                                    Field(
                                        otherModel, { otherModel = it },
                                        stringResource(R.string.f_other_model),
                                    )
                                }
                            }
                            // The setup card comes back when no device answered, using "Other"
                            // when neither a profile nor a manual model is set.
                            if (ident.answering.isEmpty()) {
                                val m = profile?.name ?: manualModel.ifBlank { "Other" }
                                SetupCard(step1Focus = true, model = m)
                            }
                        }
                    }
                    if (!busy && ident != null) {
                        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            // Dropping the stored "identify" entry and nulling ident re-runs the
                            // detection effect above from a clean state.
                            OutlinedButton(onClick = {
                                diag.report.remove("identify"); profile = null; manualModel = ""; ident = null
                            }) { Text(stringResource(R.string.reidentify)) }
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
                    // Runs once on entering this screen and moves on to Steps by itself when
                    // reading ends. Read is only reached from Identify's Next button, which is
                    // only shown once ident is non-null.
                    LaunchedEffect(Unit) {
                        busy = true
                        diag.readAll(ident!!, profile) { part, done, total ->
                            progress = part
                            // Guards against division by zero, e.g. 3 of 12 gives 0.25, while a
                            // total of 0 gives 0.
                            frac = if (total > 0) done.toFloat() / total else 0f
                        }
                        settings = diag.settings
                        busy = false
                        screen = Screen.Steps
                    }
                    Box2 {
                        Text(stringResource(R.string.read_title), color = TextC, fontSize = 18.sp, fontWeight = FontWeight.Bold)
                        Text(stringResource(R.string.read_text), color = Muted, fontSize = 14.sp)
                        Text(progress, color = TextC)
                        LinearProgressIndicator({ frac }, Modifier.fillMaxWidth())
                    }
                }

                // =============================================================
                Screen.Steps -> {
                    Box2 {
                        Text(stringResource(R.string.steps_title), color = TextC, fontSize = 18.sp, fontWeight = FontWeight.Bold)
                        Text(stringResource(R.string.steps_text), color = Muted, fontSize = 14.sp)
                    }

                    // Settings that still need changing on the mixer.
                    val problems = settings.filter { !it.ok || (it.check.key == "mixerControl" && !it.best) }
                    if (problems.isNotEmpty()) {
                        Box2 {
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
                                                // A mixerControl value of 0 gets its own
                                                // explanation; other mixerControl values share a
                                                // second one.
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
                            OutlinedButton(
                                onClick = {
                                    lifecycleScope.launch {
                                        busy = true
                                        settings = diag.recheckSettings()
                                        busy = false
                                    }
                                },
                                enabled = recording == null && !busy,
                            ) { Text(stringResource(R.string.recheck)) }
                        }
                    } else if (settings.isNotEmpty()) {
                        Box2 {
                            Text(stringResource(R.string.set_ok), color = Green, fontWeight = FontWeight.Bold)
                        }
                    }

                    // Unknown model: keep polling the model IDs seen on the MIDI input.
                    if (profile == null) {
                        // Loops every second for as long as this block stays composed, i.e. until
                        // the screen changes or a profile is set.
                        LaunchedEffect(Unit) {
                            while (true) { seenIds = diag.seenModelIds(); delay(1000) }
                        }
                        Box2 {
                            Text(stringResource(R.string.unknown_tip_title), color = Amber, fontWeight = FontWeight.Bold)
                            Text(stringResource(R.string.unknown_tip), color = TextC, fontSize = 14.sp)
                            if (seenIds.isNotEmpty()) {
                                Text(
                                    stringResource(R.string.seen_ids, seenIds.entries.joinToString { "${it.key} (${it.value})" }),
                                    color = Green, fontSize = 14.sp,
                                )
                            }
                        }
                    }

                    STEPS.forEach { step ->
                        Box2 {
                            // null means the step was never recorded; 0 means it was recorded but
                            // nothing was received.
                            val done = stepResult[step.id]
                            Text(stringResource(step.titleRes), color = TextC, fontWeight = FontWeight.Bold)
                            Text(stringResource(step.instructionRes), color = Muted, fontSize = 14.sp)
                            Text(
                                stringResource(R.string.expected, stringResource(step.verbRes)),
                                color = TextC, fontSize = 15.sp,
                            )

                            when {
                                recording == step.id -> Text(
                                    stringResource(R.string.recording, recCount),
                                    color = Green, fontSize = 16.sp, fontWeight = FontWeight.Bold,
                                )
                                done != null -> Text(
                                    stringResource(
                                        if (done > 0) R.string.result_ok else R.string.result_none,
                                        done,
                                    ),
                                    color = if (done > 0) Green else Amber,
                                    fontSize = 15.sp, fontWeight = FontWeight.Bold,
                                )
                            }

                            OutlinedTextField(
                                value = stepNotes[step.id] ?: "",
                                onValueChange = { stepNotes[step.id] = it },
                                label = { Text(stringResource(R.string.f_step_notes)) },
                                singleLine = true, modifier = Modifier.fillMaxWidth(),
                            )

                            // Only one capture runs at a time, and a recorded step cannot be
                            // recorded again until the state is reset.
                            if (done == null && recording == null) {
                                OutlinedButton(
                                    onClick = {
                                        recording = step.id
                                        lifecycleScope.launch {
                                            // The received count goes both to the on-screen result
                                            // and to the report under steps/<id>/received. If that
                                            // report entry is missing, optJSONObject yields null
                                            // and the put is skipped.
                                            val n = diag.captureStep(step, ab, profile, ident)
                                            stepResult[step.id] = n
                                            diag.report.optJSONObject("steps")?.optJSONObject(step.id)?.put("received", n)
                                            // Clearing recording stops the seconds counter and
                                            // re-enables the record and Next buttons.
                                            recording = null
                                        }
                                    },
                                ) { Text(stringResource(R.string.record_step)) }
                            }
                        }
                    }

                    // Step notes reach the report only here, so notes typed after leaving this
                    // screen are not saved. Blank notes are skipped.
                    Button(
                        onClick = {
                            // Save notes to the report.
                            stepNotes.forEach { (id, n) ->
                                if (n.isNotBlank())
                                    diag.report.optJSONObject("steps")?.optJSONObject(id)?.put("note", n)
                            }
                            // Write tests only for profiles that have them; the
                            // VS-2480 goes straight to the report.
                            val p = profile
                            screen = when {
                                // With no profile the write tests have nothing to run against, so
                                // Write is skipped. This also means profile is always non-null on
                                // the Write screen.
                                p == null -> Screen.Report
                                p.id == "vs2480" -> Screen.Report
                                // Write is only worth showing when the profile has write tests or
                                // a mixerControl entry.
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
                    Box2 {
                        Text(stringResource(R.string.write_title), color = TextC, fontSize = 18.sp, fontWeight = FontWeight.Bold)
                        Text(stringResource(R.string.write_text), color = Muted, fontSize = 14.sp)
                        // The whole row toggles the acknowledgement, not just the checkbox. Both
                        // are locked while the tests run.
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
                        if (writeSummary.isNotEmpty()) Text(writeSummary, color = Green)
                    }
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        // The label reads "skip" until tests have produced a summary, then "next".
                        OutlinedButton(
                            onClick = { screen = Screen.Report },
                            enabled = !busy,
                        ) { Text(stringResource(if (writeSummary.isEmpty()) R.string.skip else R.string.next)) }
                        // Enabled only after the acknowledgement and while no summary exists, so
                        // the write tests run at most once per pass through this screen.
                        Button(
                            onClick = {
                                lifecycleScope.launch {
                                    busy = true
                                    // profile is non-null here because the Steps screen only
                                    // routes to Write with a profile. ident comes from the
                                    // Identify screen.
                                    writeSummary = diag.runWriteTests(ident!!, profile!!) { s, r, f ->
                                        progress = when (r) {
                                            // Progress without a step is shown as is; with a step
                                            // it is prefixed by that step's title.
                                            null -> s
                                            else -> "${ctx.getString(r.titleRes)}: $s"
                                        }
                                        frac = f
                                    }
                                    busy = false
                                }
                            },
                            enabled = writeOk && !busy && writeSummary.isEmpty(),
                            modifier = Modifier.weight(1f),
                        ) { Text(stringResource(R.string.run_write)) }
                    }
                }

                // =============================================================
                Screen.Report -> {
                    // Builds the report once on entering this screen; the send and share buttons
                    // only appear after the file exists.
                    LaunchedEffect(Unit) {
                        reportFile = Report.build(ctx, diag, modelName, name, email, notes, ident)
                    }
                    Box2 {
                        Text(stringResource(R.string.report_title), color = TextC, fontSize = 18.sp, fontWeight = FontWeight.Bold)
                        Text(stringResource(R.string.report_text, "help@mixer-tools.example"), color = Muted, fontSize = 14.sp)
                        reportFile?.let {
                            // Integer division shows whole kilobytes, e.g. 1500 bytes shows 1 KB
                            // and anything under 1024 bytes shows 0 KB.
                            Text("${it.name} (${it.length() / 1024} KB)", color = TextC, fontSize = 13.sp)
                        }
                    }
                    reportFile?.let { file ->
                        val subject = stringResource(R.string.mail_subject, modelName)
                        val body = stringResource(R.string.mail_body, modelName)
                        Button(
                            onClick = { Report.email(ctx, file, subject, body) },
                            modifier = Modifier.fillMaxWidth(),
                        ) { Text(stringResource(R.string.send_report)) }
                        OutlinedButton(
                            onClick = { Report.share(ctx, file, subject) },
                            modifier = Modifier.fillMaxWidth(),
                        ) { Text(stringResource(R.string.share_report)) }
                    }
                    // Resets detection, model choice, step results, notes and write state. Name,
                    // email, notes, settings and seenIds are kept for the next run.
                    TextButton(onClick = {
                        diag.resetProgress(); ident = null; profile = null; manualModel = ""; otherModel = ""
                        stepResult.clear(); stepNotes.clear(); writeOk = false; writeSummary = ""; reportFile = null
                        screen = Screen.Start
                    }) { Text(stringResource(R.string.back_home)) }
                }
            }

            Text(
                stringResource(R.string.footer),
                color = Muted, fontSize = 11.sp, modifier = Modifier.padding(top = 8.dp),
            )
        }
    }

}
