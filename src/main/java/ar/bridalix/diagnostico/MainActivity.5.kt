package ar.bridalix.diagnostico

import androidx.activity.ComponentActivity
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.launch
import java.io.File

class MainActivity : ComponentActivity() {
    private lateinit var diag: Diagnostic

    // Contenido de un paso: título, texto, avisos de medidores, botones y nota.
    @Composable
    private fun ColumnScope.stepContent(
        step: Step, stepResult: SnapshotStateMap<String, String>, ab: Int,
        stepNotes: SnapshotStateMap<String, String>, profileDelegate: MutableState<Profile?>,
        identDelegate: MutableState<Identification?>,
        recordingDelegate: MutableState<String?>, recCountDelegate: MutableIntState,
    ) {
        Text(stringResource(step.title), color = TextC, fontWeight = FontWeight.Bold)
        Text(stringResource(step.text), color = Muted, fontSize = 14.sp)
        // Aviso si el perfil del modelo NO soporta los medidores por MIDI.
        if (step.id == "meters") {
            // With no profile yet, no warning is shown.
            val p = profileDelegate.value
            if (p != null && !p.midiMeters)
                Text(stringResource(R.string.no_midi_meters, p.name), color = Amber, fontSize = 13.sp)
        }
        // Lectura de los medidores si el perfil expone meterEnable.
        if (step.id == "meters" && profileDelegate.value?.meterEnable != null)
            OutlinedButton(
                onClick = { lifecycleScope.launch { appMeterTask(identDelegate, profileDelegate) } },
                enabled = recordingDelegate.value == null,
            ) { Text(stringResource(R.string.btn_read_meters)) }
        val res = stepResult[step.id]
        // The recording check comes before the result check, so the step being recorded always
        // shows its stop button.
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
            ) { Text(stringResource(R.string.btn_stop_step)) }
        } else if (res != null) {
            // "skip" is a sentinel that can't clash with a recorded result, which always starts
            // with "✓".
            val s = if (res == "skip") stringResource(R.string.skipped)
                    else stringResource(R.string.step_done, res)
            Text(s, color = if (res == "skip") Muted else Green)
            Field(stepNotes[step.id] ?: "", { stepNotes[step.id] = it }, stringResource(R.string.f_step_note))
        } else {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                // Start, skip and meter reading are enabled only while no step is recording, so at
                // most one step records at a time.
                Button(
                    onClick = { diag.startStep(step.id); recordingDelegate.value = step.id },
                    enabled = recordingDelegate.value == null,
                ) { Text(stringResource(R.string.btn_start_step)) }
                OutlinedButton(
                    onClick = { diag.skipStep(step.id); stepResult[step.id] = "skip" },
                    enabled = recordingDelegate.value == null,
                ) { Text(stringResource(R.string.btn_skip)) }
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
        // Keys are copied into a list first, so entries are never removed while the report's own
        // key iterator is still being walked.
        diag.report.keys().asSequence().toList().forEach { diag.report.remove(it) }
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
        // The screen changes last, so the start screen shows only after all state is cleared.
        screenDelegate.value = Screen.Start
    }

}
