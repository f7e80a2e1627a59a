package ar.bridalix.diagnostico

import kotlinx.coroutines.delay
import org.json.JSONArray
import org.json.JSONObject

class Diagnostic(
    private val midi: MidiPort,
    private val profiles: Profiles,
    private val report: JSONObject
) {

    // Última respuesta recibida en el identify-all (para distinguir 7F de device real).
    @Volatile
    private var lastReplyDev = 0

    suspend fun identify(progress: (String) -> Unit): Identification {
        val id = JSONObject(); report.put("identify", id)
        // 1. Identity Request device 0x7F.
        progress("Identity Request")
        val replies = mutableListOf<ByteArray>()
        val listener: (ByteArray) -> Unit = {
            if (it.size >= 6 && it[1].toInt() and 0xFF == 0x7E && it[3].toInt() == 0x06 && it[4].toInt() == 0x02)
                replies.add(it)
        }
        midi.addListener(listener)
        // Universal Identity Request (non-realtime 7E, sub-IDs 06 01) sent to the broadcast device
        // 7F so any device ID can answer.
        midi.send(byteArrayOf(0xF0.toByte(),0x7E,0x7F,0x06,0x01,0xF7.toByte()))
        // Replies are gathered only during this 1200 ms window; later ones are ignored.
        delay(1200); midi.removeListener(listener)
        id.put("identityReplies", JSONArray(replies.map { hex(it) }))

        // Familia y device de la primera respuesta Roland (0x41); sin ella, device 0x10.
        var idDev = 16; var family: IntArray? = null
        // Only the first reply whose manufacturer byte is 41 counts; byte 2 is the replying device
        // and bytes 6–7 the family.
        replies.firstOrNull { it.size >= 11 && it[5].toInt() and 0xFF == 0x41 }?.let { r ->
            family = intArrayOf(r[6].toInt() and 0x7F, r[7].toInt() and 0x7F)
            idDev = r[2].toInt() and 0x7F
            id.put("manufacturer","41 (Roland)").put("family", family!!.joinToString(" "){"%02X".format(it)})
                .put("familyNumber", "%02X %02X".format(r[8].toInt(), r[9].toInt()))
            if (r.size >= 14) id.put("softwareRevision",(10..13).joinToString(" "){"%02X".format(r[it].toInt())})
        }
        // Paso 1: Model ID contra el device del Identity (o 0x10). Si contestó en el 7F
        // general, se toma el device de la última respuesta recibida.
        progress("Model ID")
        // -1 marks "no reply yet", so the 7F substitution below happens only if a probe actually
        // answered.
        lastReplyDev = -1
        var hits = identifyProbeAll(id, idDev)
        if (idDev == 0x7F && lastReplyDev in 0..31) {
            id.put("identityDevice", "7F")
            idDev = lastReplyDev
        }
        // Paso 2: barrido de Device ID 0x00–0x1F con un probe Model ID rápido, sólo si el
        // paso 1 no obtuvo nada y no hubo respuesta Identity.
        if (hits.isEmpty() && family == null) {
            for (d in 0..31) {
                // Without an Identity reply idDev stayed 16, which step 1 already probed.
                if (d == 0x10) continue // ya probado en el paso 1
                progress("Device ID ${d + 1}")
                // any() stops at the first probe that answers; each silent probe still costs 250
                // ms.
                val answered = profiles.probes.any { p ->
                    read(d, p.modelId, p.addrBytes, p.addr, tries = 1, perTryMs = 250).isNotEmpty()
                }
                if (answered) {
                    idDev = d
                    hits = identifyProbeAll(id, d)
                    break
                }
            }
        }
        // deviceId is one-based, e.g. device 0x10 is reported as 17.
        id.put("device","%02X".format(idDev)).put("deviceId",idDev+1)

        // Candidatos por la familia del Identity; sin ninguno, cae a la intersección
        // con los Model ID contestados.
        var cands = family?.let { profiles.byFamily(it).orEmpty() }.orEmpty()
        if (cands.isEmpty() && hits.isNotEmpty())
            cands = profiles.all.filter { prof -> hits.any { it.first.contentEquals(prof.modelId) } }
        id.put("candidates", JSONArray(cands.map { it.name }))
        // Nombre del modelo, sólo sin candidatos: la tabla de familia; si no, los modelos
        // del primer probe cuyo Model ID contestó.
        val famName = if (cands.isEmpty()) profiles.familyName(family)
            ?: hits.firstNotNullOfOrNull { h -> profiles.probes.firstOrNull { it.modelId.contentEquals(h.first) }?.models?.takeIf { it.isNotBlank() } }
            else null
        if (famName != null) id.put("familyName", famName)
        return Identification(idDev, family, hits, cands, famName)
    }

}
