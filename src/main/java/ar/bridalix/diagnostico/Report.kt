/*
 * Packs one diagnostic run into a zip under the app's files directory and passes it to another
 * app. build puts app, phone and user details into a header, adds the console's seen model IDs to
 * the diagnostic's own report, then writes three entries: the JSON payload, a text rendering that
 * summary makes from that same header and report, and the shared MIDI log. email and share hand
 * the finished file over through a FileProvider content URI, and email falls back to share when no
 * mail app can take it.
 */
package ar.bridalix.diagnostico

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import androidx.core.content.FileProvider
import java.io.BufferedOutputStream
import java.io.BufferedWriter
import java.io.File
import java.io.FileOutputStream
import java.io.OutputStreamWriter
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import org.json.JSONObject

/**
 * The report is a .zip containing:
 *  - report.json  structured data
 *  - summary.txt  readable summary
 *  - midi_log.txt timestamped MIDI in both directions
 */
object Report {

    /**
     * The only recipient, used both as the mail extra and in the mailto selector that picks mail
     * apps.
     */
    const val MAIL_TO = "info@mailhost.example"

    fun build(ctx: Context, d: Diagnostic, meta: ReportMeta): File {
        // Minute resolution: two reports for the same model built within one minute get the same
        // name, and FileOutputStream then truncates and replaces the earlier zip.
        val ts = SimpleDateFormat("yyyyMMdd_HHmm", Locale.US).format(Date())
        // Keeps only letters, digits and hyphens, so "VS 20/B" becomes "VS20B" and a blank name
        // becomes "unknown".
        val model = meta.modelName.ifBlank { "unknown" }.replace(Regex("[^A-Za-z0-9-]"), "")
        // The zip must sit under a path the FileProvider serves, or uri throws when the file is
        // shared.
        val dir = File(ctx.filesDir, "reports").apply { mkdirs() }
        val out = File(dir, "Diagnostic_VS_${model}_$ts.zip")

        val pi = ctx.packageManager.getPackageInfo(ctx.packageName, 0)
        val header = JSONObject()
            .put("app", "Diagnostic VS")
            .put("appVersion", pi.versionName)
            .put("date", SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z", Locale.US).format(Date()))
            .put("phone", "${Build.MANUFACTURER} ${Build.MODEL}")
            .put("android", "${Build.VERSION.RELEASE} (API ${Build.VERSION.SDK_INT})")
            .put("console", meta.modelName)
            .put("detected", meta.detected)
            .put("userName", meta.name)
            .put("userEmail", meta.email)
            .put("userNotes", meta.notes)
            .put("midiMessagesLogged", MidiLog.events.size)
            .put("midiMessagesDropped", MidiLog.dropped)

        // Roland model IDs seen in the console's SysEx, with their message counts.
        d.report.put("seenModelIds", JSONObject(d.seenModelIds()))

        // d.report was changed in place above, so seenModelIds shows up here and in summary, and a
        // second build replaces that key.
        val payload = JSONObject()
            .put("header", header)
            .put("diagnostic", d.report)

        // use closes the zip stream even if a write throws, and the archive is only complete after
        // that close.
        ZipOutputStream(BufferedOutputStream(FileOutputStream(out), 8192)).use { z ->
            z.putNextEntry(ZipEntry("report.json"))
            z.write(payload.toString(1).toByteArray(Charsets.UTF_8))
            z.closeEntry()

            z.putNextEntry(ZipEntry("summary.txt"))
            z.write(summary(header, d.report).toByteArray(Charsets.UTF_8))
            z.closeEntry()

            z.putNextEntry(ZipEntry("midi_log.txt"))
            // The writer wraps the zip stream itself, so it is flushed rather than closed, because
            // closing it would close z before the entry ends.
            val w = BufferedWriter(OutputStreamWriter(z, Charsets.UTF_8), 8192)
            w.write("# t(ms)  dir  bytes   (dir: > = sent to the console, < = received from the console)\n")
            for (e in MidiLog.events)
                w.write("${e.t} ${if (e.out) ">" else "<"} ${e.bytes.hex()}\n")
            // Without this flush, text still held in the writer's buffer would never reach this
            // entry.
            w.flush()
            z.closeEntry()
        }
        return out
    }

    /**
     * Each section is printed only when its key is present, so a partial run still gives a
     * summary.
     */
    fun summary(head: JSONObject, r: JSONObject): String = buildString {
        appendLine("Diagnostic VS report")
        appendLine("====================")
        for (k in listOf("date", "console", "detected", "phone", "android", "userName", "userEmail"))
            // optString gives an empty string for a missing key, so every listed header field gets
            // a line even when absent.
            appendLine("$k: ${head.optString(k)}")
        if (head.optString("userNotes").isNotBlank())
            appendLine("notes: ${head.optString("userNotes")}")
        appendLine()

        r.optJSONObject("identify")?.let { id ->
            appendLine("Identity replies: ${id.optJSONArray("identityReplies")}")
            appendLine("Family: ${id.optString("family", "-")}  " +
                    "Device ID: ${id.optInt("deviceId")}  " +
                    "Candidates: ${id.optJSONArray("candidates")}")
            if (id.has("familyName"))
                appendLine("Known family without profile: ${id.getString("familyName")}")
            appendLine("Model ID probes: ${id.optJSONArray("probes")}")
            // seenModelIds is printed only inside the identify section, so it is left out when
            // identify is missing even though build always adds it.
            r.optJSONObject("seenModelIds")?.let { s ->
                if (s.length() > 0)
                    appendLine("Roland SysEx sent by the console (model ID: messages): $s")
            }
            appendLine()
        }

        r.optJSONObject("read")?.let { rd ->
            appendLine("Read with profile ${rd.optString("profileUsed")} " +
                    "(model ID ${rd.optString("modelId")})")
            rd.optJSONArray("system")?.let { sys ->
                for (i in 0 until sys.length()) {
                    val e = sys.getJSONObject(i)
                    appendLine("  ${e.getString("addr")}  ${e.get("value")}  ${e.getString("name")}")
                }
            }
            rd.optJSONArray("zones")?.let { zs ->
                for (i in 0 until zs.length()) {
                    val z = zs.getJSONObject(i)
                    appendLine("  zone ${z.getString("name")}: ${z.getInt("answered")}/${z.getInt("bytes")} bytes answered")
                }
            }
            rd.optJSONObject("coverage")?.let { c ->
                appendLine("  documented addresses answered: ${c.optInt("documentedAnswered")}/" +
                        "${c.optInt("documentedInZones")}, undocumented answered: ${c.optInt("undocumentedAnswered")}")
            }
            rd.optJSONObject("songs")?.let { s ->
                appendLine("  songs: ${s.optInt("count")} ${s.optJSONArray("names")}")
            }
            if (rd.has("skipped"))
                appendLine("  ${rd.getString("skipped")}")
            // The default of -1 means a missing value prints nothing, and only an explicit 0
            // triggers the warning.
            if (rd.optInt("mixerControl", -1) == 0)
                appendLine("  WARNING: Mixer Control Type = Off: the console does not " +
                        "report mixer changes (faders, pan, mute, EQ)")
            if (rd.has("mixerControlRecheck"))
                appendLine("  Mixer Control Type read again before the steps: ${rd.get("mixerControlRecheck")}")
            // Prints the first settings read and the recheck as separate blocks, and continue
            // skips either one that is absent.
            for (key in listOf("settings", "settingsRecheck")) {
                val list = rd.optJSONArray(key) ?: continue
                appendLine(if (key == "settings") "  Console settings:" else "  Console settings read again:")
                for (i in 0 until list.length()) {
                    val s = list.getJSONObject(i)
                    // optBoolean defaults to false, so an entry without an ok flag is also marked
                    // NOT OK.
                    appendLine("    ${s.getString("key")} (${s.getString("addr")}) = ${s.optString("label")}" +
                            if (!s.optBoolean("ok")) "  <- NOT OK (needs ${s.optString("recommended")})" else "")
                }
            }
            appendLine()
        }

        r.optJSONObject("steps")?.let { steps ->
            appendLine("Guided steps")
            for (k in steps.keys()) {
                val s = steps.getJSONObject(k)
                if (s.optBoolean("skipped")) { appendLine("  $k: skipped"); continue }
                appendLine("  $k: ${s.optInt("messages")} messages in ${s.optDouble("seconds")} s" +
                        if (s.optInt("mixerControl", -1) == 0)
                            "  [Mixer Control Type = Off: mixer changes are not reported]"
                        else "")
                for (part in listOf("cc", "dt1")) {
                    val m = s.optJSONObject(part)
                    if (m != null && m.length() > 0) appendLine("    $part: $m")
                }
                val poly = s.optJSONObject("polyPressure")
                if (poly != null && poly.length() > 0) {
                    // Show only the notes whose value changed; count the fixed ones instead.
                    val changed = JSONObject()
                    var fixed = 0
                    // Each note maps to an array compared at positions 1 and 2: [x, 64, 64] counts
                    // as fixed, [x, 64, 90] is listed as changed.
                    for (n in poly.keys()) {
                        val a = poly.getJSONArray(n)
                        if (a.optInt(1) != a.optInt(2)) changed.put(n, a) else fixed++
                    }
                    if (changed.length() > 0) appendLine("    polyPressure (changed): $changed")
                    if (fixed > 0) appendLine("    polyPressure: $fixed notes with a fixed " +
                            "value (see report.json)")
                }
                s.optJSONArray("mmc")?.let { if (it.length() > 0) appendLine("    mmc: $it") }
                if (s.optInt("mtcQuarterFrames") > 0)
                    appendLine("    mtc quarter frames: ${s.optInt("mtcQuarterFrames")}")
                if (s.optString("note").isNotBlank()) appendLine("    note: ${s.optString("note")}")
            }
            appendLine()
        }

        r.optJSONArray("writeTests")?.let { wt ->
            appendLine("Write tests (with restore)")
            for (i in 0 until wt.length()) appendLine("  ${wt.getJSONObject(i)}")
        }
        r.optJSONArray("actions")?.let { appendLine("Actions: $it") }
    }

    /**
     * The authority must match the one the app's FileProvider is registered under, or
     * getUriForFile throws IllegalArgumentException.
     */
    private fun uri(ctx: Context, f: File): Uri =
        FileProvider.getUriForFile(ctx, "${ctx.packageName}.files", f)

    fun email(ctx: Context, f: File, subject: String, body: String) {
        val mail = Intent(Intent.ACTION_SEND).apply {
            type = "application/zip"
            putExtra(Intent.EXTRA_EMAIL, arrayOf(MAIL_TO))
            putExtra(Intent.EXTRA_SUBJECT, subject)
            putExtra(Intent.EXTRA_TEXT, body)
            putExtra(Intent.EXTRA_STREAM, uri(ctx, f))
            // Lets the app that receives the intent read the zip through the content URI.
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            // The selector limits resolution to apps that handle mailto, while the zip and extras
            // still travel on the ACTION_SEND intent.
            selector = Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:$MAIL_TO"))
        }
        try {
            // A chooser starts even with no mail app, so that case is told from the selector first.
            if (mail.resolveActivity(ctx.packageManager) == null) share(ctx, f, subject)
            else ctx.startActivity(Intent.createChooser(mail, subject))
        } catch (e: ActivityNotFoundException) {
            // No mail app installed: hand off the file through any other app instead.
            share(ctx, f, subject)
        }
    }

    /**
     * Sends only the zip, with no recipient or body, to any app that accepts it, and unlike email
     * it does not catch ActivityNotFoundException.
     */
    fun share(ctx: Context, f: File, title: String) {
        val send = Intent(Intent.ACTION_SEND).apply {
            type = "application/zip"
            putExtra(Intent.EXTRA_STREAM, uri(ctx, f))
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        ctx.startActivity(Intent.createChooser(send, title))
    }
}
