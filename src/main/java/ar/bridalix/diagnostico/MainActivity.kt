package ar.bridalix.diagnostico

import androidx.compose.ui.graphics.Color

/**
 * Dark palette in ARGB, fully opaque (alpha FF).
 */
private val Bg = Color(0xFF121416)
private val Card = Color(0xFF1E2226)
private val Green = Color(0xFF2ECC71)
private val Amber = Color(0xFFF1C40F)
private val Muted = Color(0xFF9AA3AD)
private val TextC = Color(0xFFE9ECEE)

/**
 * Each step pairs a key with two string resources.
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
 * Models that can be picked by hand when identification is not used.
 */
val MANUAL_MODELS = listOf(
    "VS-2480", "VS-2400", "VS-2000",
    "VS-1880", "VS-1824", "VS-1680", "VS-890", "VS-880EX", "VS-R880", "VS-880",
)
