/*
 * Builds the diagnostic report file once, from the activity's diagnostic data, the user's name,
 * email and notes, the model name and the detected candidate names joined with " / " (empty
 * without a detection), then stores it in reportFile; later calls do nothing while a file is set.
 */
package ar.bridalix.diagnostico

import android.content.Context
import androidx.compose.runtime.MutableState
import java.io.File

// Arma el informe solo si todavía no existe.
internal suspend fun buildReportTask(
    ctx: Context,
    activity: MainActivity,
    modelName: String,
    reportFile: MutableState<File?>,
    name: MutableState<String>,
    email: MutableState<String>,
    notes: MutableState<String>,
    ident: MutableState<Identification?>,
) {
    if (reportFile.value == null) {
        reportFile.value = Report.build(
            ctx, activity.diag,
            ReportMeta(name.value, email.value, notes.value, modelName,
                ident.value?.candidates?.joinToString(" / ") { it.name } ?: ""),
        )
    }
}
