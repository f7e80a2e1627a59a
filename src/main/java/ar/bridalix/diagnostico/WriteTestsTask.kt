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
    val diag = activity.diag
    // Both ident and profile must be non-null before the write tests start.
    val r: JSONArray = diag.writeTests(ident.value!!, profile.value!!) { msg, d, t ->
        progress.value = msg; frac.floatValue = d.toFloat() / t
    }
    // A test passes if DT1 reported ok or its restore succeeded.
    var ok = (0 until r.length()).count { r.getJSONObject(it).let { o -> o.optString("dt1") == "ok" || o.optBoolean("restoreOk") } }
    writeSummary.value = ctx.getString(R.string.write_done, ok, r.length())
    busy.value = false
}
