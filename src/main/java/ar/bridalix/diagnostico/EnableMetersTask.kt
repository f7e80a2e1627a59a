package ar.bridalix.diagnostico

import androidx.compose.runtime.MutableState

// Activa los medidores para el modelo identificado y su perfil.
internal suspend fun enableMetersTask(
    activity: MainActivity,
    ident: MutableState<Identification?>,
    profile: MutableState<Profile?>,
) {
    // Throws if ident or profile is still null, so both must be set first.
    activity.diag.enableMeters(ident.value!!, profile.value!!)
}
