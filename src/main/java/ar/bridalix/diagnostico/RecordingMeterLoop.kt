package ar.bridalix.diagnostico

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

// Contador en vivo de mensajes recibidos mientras se graba (refresco ~2,5 Hz).
internal suspend fun recordingMeterLoop(recording: MutableState<String?>, recCount: MutableIntState) {
    val r = recording.value ?: return
    val t0 = MidiLog.now()
    // Runs until recording is cleared or changed; every 400 ms it counts the incoming (not out)
    // events since t0.
    while (recording.value == r) {
        recCount.intValue = MidiLog.since(t0).count { !it.out }
        delay(400)
    }
}
