package ar.bridalix.diagnostico

import androidx.activity.ComponentActivity
import androidx.compose.runtime.MutableState

class MainActivity : ComponentActivity() {

    /**
     * Must be assigned before onModelChosen runs, or reading it throws.
     */
    lateinit var diag: Diagnostic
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
    // Exact name match; the first of duplicate names wins, and no match sets the selection to
    // null.
    val base = diag.profiles.getAll().firstOrNull { it.name == m }
    selectedProfile.value = base
}
