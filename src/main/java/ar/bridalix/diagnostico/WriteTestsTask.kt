package ar.bridalix.diagnostico

import android.content.Context
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import org.json.JSONArray

// Prueba de escrituras (DT1): informa el progreso y resume cuántas salieron bien.
internal suspend fun writeTestsTask(
    activity: MainActivity,
    ctx: Context,
    busy: MutableState<Boolean>,
    ident: MutableState<Identification?>,
    profile: MutableState<Profile?>,
    progress: MutableState<String>,
    frac: MutableFloatState,
    writeSummary: MutableState<String>,
) {
    busy.value = true
    // busy is cleared even when the run throws, so the screen does not stay locked.
    try {
        // Both ident and profile must be non-null before the write tests start.
        val p = profile.value!!
        val r: JSONArray = activity.diag.writeTests(ident.value!!, p) { msg, d, t ->
            progress.value = msg; frac.floatValue = d.toFloat() / t
        }
        val mc = p.mixerControl
        // A test passes if DT1 reported ok; Mixer Control Type, which has no dt1, if both of its values
        // read back as written and its restore succeeded.
        val ok = (0 until r.length()).count { r.getJSONObject(it).let { o ->
            if (o.has("dt1")) o.optString("dt1") == "ok"
            else o.optBoolean("restoreOk") && o.opt("excl") == mc?.opt("excl") && o.opt("cc") == mc?.opt("cc")
        } }
        writeSummary.value = ctx.getString(R.string.write_done, ok, r.length())
    } finally { busy.value = false }
}
