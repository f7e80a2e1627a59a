package ar.bridalix.diagnostico

import androidx.compose.runtime.MutableState

// Vuelve a verificar los ajustes y publica el resultado.
internal suspend fun recheckSettingsTask(
    activity: MainActivity,
    busy: MutableState<Boolean>,
    settings: MutableState<List<CheckResult>>,
) {
    // busy is true only while recheckSettings runs.
    busy.value = true
    settings.value = activity.diag.recheckSettings()
    busy.value = false
}
