package ar.bridalix.diagnostico

import kotlin.math.max
import kotlin.math.min
import kotlinx.coroutines.delay
import org.json.JSONArray
import org.json.JSONObject

/**
 * Pads each value to two uppercase hex digits, e.g. [1, 171] becomes "01 AB".
 */
internal fun IntArray.hexs(): String = joinToString(" ") { "%02X".format(it) }

class Diagnostic(private val midi: MidiPort, val profiles: Profiles) {
    var mixerControl: Int? = null; private set
    var settings: List<CheckResult> = emptyList(); private set
    val report = JSONObject()

    private val gapMs = 25L
    /**
     * Pausa mínima (ms) tras cada escritura DT1.
     */
    var settleMs = 25L

    @Volatile private var lastRx = 0L
    // Última respuesta recibida en el identify-all (para distinguir 7F de device real).
    @Volatile private var lastReplyDev = -1
    private var checksRead: (suspend (Check) -> Int?)? = null   // para re-lectura
    private var mcRead: (suspend () -> Int?)? = null            // para re-lectura
    init {
        midi.addListener { b ->
            lastRx = MidiLog.now()
            // Only received DT1 messages (byte 5 = 0x12) update the replying device id, masked to
            // 7 bits.
            if (b.size > 5 && (b[0].toInt() and 0xff) == 0xF0 && b[1].toInt() == 0x41 && b[5].toInt() == Roland.DT1)
                lastReplyDev = b[2].toInt() and 0x7f
        }
    }
    private val stepStart = HashMap<String, Long>()

    /** Espera hasta [settleMs] de silencio en la entrada, máx 400 ms. */
    private suspend fun settle() {
        val t0 = MidiLog.now()
        // Polls every 5 ms until settleMs pass with no input, and gives up after 400 ms even if
        // traffic continues.
        while (MidiLog.now() - lastRx < settleMs && MidiLog.now() - t0 < 400) delay(5)
    }

    /** Re-lee sólo el mixerControl. */
    suspend fun recheckMixerControl(): Int? {
        val mc = mcRead ?: return mixerControl
        val v = mc()
        if (v != null) { mixerControl = v; report.optJSONObject("read")?.put("mixerControlRecheck", v) }
        return mixerControl
    }

    /** Relee todos los checks y actualiza [settings] y [mixerControl]. */
    suspend fun recheckSettings(): List<CheckResult> {
        val read = checksRead ?: return settings
        val re = settings.map { CheckResult(it.check, read(it.check)) }
        settings = re
        // A null re-read leaves the previous mixerControl in place.
        re.firstOrNull { it.check.key == "mixerControl" }?.value?.let { mixerControl = it }
        report.optJSONObject("read")?.let { r ->
            r.put("settingsRecheck", settingsJson())
            mixerControl?.let { r.put("mixerControlRecheck", it) }
        }
        return settings
    }

    private fun settingsJson(): JSONArray =
        JSONArray(settings.map { JSONObject().put("key", it.check.key).put("addr", it.check.addrText)
            .put("value", it.value ?: JSONObject.NULL).put("label", it.check.label(it.value)).put("ok", it.ok)
            .put("recommended", it.check.label(it.check.best)) })

    /** modelIds vistos en el wire (recibidos) con su cuenta, para auto-detectar el modelo. */
    fun seenModelIds(): Map<String, Int> {
        val c = sortedMapOf<String, Int>()
        for (e in MidiLog.events) {
            if (e.out) continue
            val b = e.bytes
            // Both RQ1 (0x11) and DT1 (0x12) are counted. Bytes 3 and 4 form the key, for example
            // 0x00,0x4C gives "00 4C".
            if (b.size >= 10 && (b[0].toInt() and 0xff) == 0xF0 && b[1].toInt() == 0x41 &&
                (b[5].toInt() == Roland.DT1 || b[5].toInt() == Roland.RQ1)) {
                val k = "%02X %02X".format(b[3].toInt(), b[4].toInt())
                c[k] = (c[k] ?: 0) + 1
            }
        }
        return c
    }

    /** Lee un rango de direcciones (SysEx core, modelo dado); devuelve addr->byte. Espera hasta [maxMs]. */
    suspend fun read(dev: Int, model: IntArray, ab: Int, addr: Int, size: Int, quietMs: Long = 120L, maxMs: Long = 600L): Map<Int, Int> {
        val got = java.util.concurrent.ConcurrentHashMap<Int, Int>()
        // This local shadows the field. It starts at 0, so the quiet check only applies once some
        // data has arrived.
        val lastRx = java.util.concurrent.atomic.AtomicLong(0)
        val l: (ByteArray) -> Unit = { b: ByteArray -> Roland.parseDt1(b, ab)?.let { d ->
            if (d.model.contentEquals(model)) { for (i in d.data.indices) { val a = d.addr + i; if (a in addr until addr + size) got[a] = d.data[i] }
                lastRx.set(MidiLog.now()) } }
        }
        // Input settles before the request, and the listener is attached before sending so an
        // early reply is not missed.
        settle(); midi.addListener(l)
        val t0 = MidiLog.now(); midi.send(Roland.rq1(dev, model, ab, addr, size))
        // Cierre rápido: termina al tener `size` bytes, o cuando haya [quietMs] de silencio con la
        // respuesta ya iniciada, o al pasar [maxMs].
        while (true) { delay(10); val now = MidiLog.now()
            // This counts distinct addresses, so duplicates cannot end the wait early.
            if (got.size >= size) break
            if (got.isNotEmpty() && now - lastRx.get() > quietMs) break
            if (now - t0 > maxMs) break
        }
        // The gapMs pause spaces out back-to-back requests.
        midi.removeListener(l); delay(gapMs); return got
    }

    /** Lee re-intentando una vez si llegó incompleta; devuelve la lectura más completa. */
    suspend fun readRetry(dev: Int, model: IntArray, ab: Int, addr: Int, size: Int): Map<Int, Int> {
        val primera = read(dev, model, ab, addr, size)
        if (primera.size >= size) return primera
        val segunda = read(dev, model, ab, addr, size)
        // On a tie the second read wins; the first is kept only when it returned more entries.
        return if (segunda.size >= primera.size) segunda else primera
    }

    /**
     * After sending, waits max(gapMs + 40, settleMs).
     */
    private suspend fun write(dev: Int, model: IntArray, ab: Int, addr: Int, data: IntArray) {
        settle()
        midi.send(Roland.dt1(dev, model, ab, addr, data))
        // Espera antes de permitir el siguiente mensaje.
        delay(maxOf(gapMs + 40, settleMs))
    }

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
        id.put("identityReplies", JSONArray(replies.map { it.hex() }))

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
                    read(d, p.modelId, p.addrBytes, p.addr, 1, maxMs = 250).isNotEmpty()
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

    // Reads one value from every known probe, records each attempt under "probes"
    // and returns the model id and address width of those that answered.
    private suspend fun identifyProbeAll(j: JSONObject, d: Int): MutableList<Pair<IntArray, Int>> {
        val ok: MutableList<Pair<IntArray, Int>> = ArrayList()
        for (pr in profiles.probes) {
            val res = read(d, pr.modelId, pr.addrBytes, pr.addr, 1, maxMs = 400L)
            val pj = JSONObject()
                .put("modelId", pr.modelId.joinToString(" ") { "%02X".format(it) })
                .put("addrBytes", pr.addrBytes)
                .put("device", "%02X".format(d))
                .put("address", Roland.fmtAddr(pr.addr, pr.addrBytes))
                .put("answered", !res.isEmpty())
            if (!res.isEmpty()) {
                // Only the first returned value is recorded.
                pj.put("value", res.values.first())
            }
            // append always stores an array under "probes", even after one probe, so failed probes
            // stay listed beside answered ones.
            j.append("probes", pj)
            if (!res.isEmpty()) {
                ok.add(Pair(pr.modelId, pr.addrBytes))
            }
        }
        // Empty when no probe answered.
        return ok
    }

    // Reads system values, mixer control, checks, documented runs, scanned zones and song names
    // from the device into report["read"].
    suspend fun readAll(id: Identification, profile: Profile?, progress: (String, Int, Int) -> Unit) {
        val j = JSONObject()
        report.put("read", j)
        val p = profile
            ?: id.answering.firstNotNullOfOrNull { (mid, _) -> profiles.all.firstOrNull { it.modelId.contentEquals(mid) } }
            ?: id.answering.firstOrNull()?.let { (mid, ab) -> exploreProfile(mid, ab) }
        // With no profile, only "skipped" is written and settleMs, mixerControl and settings keep
        // their previous values.
        if (p == null) { j.put("skipped", "No model ID answered: nothing can be read by SysEx"); return }
        settleMs = p.settleMs
        if (p.id == "explore") { explore(id, p, j, progress); return }
        // The model ID bytes as the device answered them are preferred, falling back to the
        // profile's own bytes.
        val mid = id.answering.firstOrNull { it.first.contentEquals(p.modelId) }?.first ?: p.modelId
        val ab = p.addrBytes

        j.put("profileUsed", p.id).put("modelId", mid.joinToString(" ") { "%02X".format(it) }).put("addrBytes", ab)

        // -- Lectura de "configuración" (siempre que el perfil la documente) --
        val sys = JSONArray()
        p.system.forEachIndexed { k, (a, label) ->
            progress("System", k, p.system.size)
            sys.put(JSONObject().put("addr", Roland.fmtAddr(a, ab)).put("name", label).put("value", readByte(id, mid, ab, a) ?: JSONObject.NULL))
        }
        j.put("system", sys)

        // Control de mixer (opcional): se lee de UNA dirección.
        p.mixerControl?.let { mc ->
            val addr = Roland.parseAddr(mc.getString("addr"))
            mcRead = { readRetry(id.device, mid, ab, addr, 1)[addr] }
            // Reutiliza lo ya leído de `sys` si la dirección coincide.
            mixerControl = sys.let { s -> (0 until s.length()).map { s.getJSONObject(it) } }
                .find { Roland.parseAddr(it.getString("addr")) == addr }
                ?.let { if (it.isNull("value")) null else it.getInt("value") }
                ?: mcRead?.invoke()
            j.put("mixerControl", mixerControl ?: JSONObject.NULL)
        }

        // -- Chequeador de configuración (un valor concreto por clave) --
        if (p.checks.isNotEmpty()) {
            checksRead = { c -> readCheck(id, mid, ab, c) }
            val sysVals = sys.let { s -> (0 until s.length()).map { s.getJSONObject(it) } }
                            .associate { Roland.parseAddr(it.getString("addr")) to (if (it.isNull("value")) null else it.getInt("value")) }
            // Each check reuses the system value at its address and only reads the device when
            // that value is absent or null.
            settings = p.checks.map { c -> CheckResult(c, sysVals[c.addr] ?: checksRead!!(c)) }
            // A check keyed "mixerControl" fills mixerControl only when the dedicated mixer
            // control read gave nothing.
            settings.find { it.check.key == "mixerControl" }?.value?.let { if (mixerControl == null) mixerControl = it }
            j.put("settings", settingsJson())
        }

        // Lectura del mixer y de los bancos escaneados. El mapa es por DIRECCIÓN,
        // no por secuencia: así cada byte guarda su offset real.
        // Lectura en DOS pasadas:
        //  1) Runs DOCUMENTADOS del perfil, cada uno en una sola lectura.
        //  2) Relleno: cada run se relee desde su primera dirección que sigue faltando.
        val values = HashMap<Int, Int>()
        val runs = documentedRuns(p)
        runs.forEachIndexed { i, (ra, rs) ->
            progress("Mixer (documented)", i, runs.size)
            values.putAll(read(id.device, mid, ab, ra, rs, 100, 450))
        }
        runs.forEachIndexed { i, (ra, rs) ->
            val first = (ra until ra + rs).firstOrNull { !values.containsKey(it) }
            if (first != null) {
                progress("Mixer (retry)", i, runs.size)
                values.putAll(read(id.device, mid, ab, first, ra + rs - first, 100, 450))
            }
        }
        // Bancos extra: UN solo pase sin relleno; solo se leen los bloques de 16
        // que tengan alguna dirección todavía sin valor.
        val zones = JSONArray()
        p.scan.forEach { (name, start, end) ->
            val band = (end - start) / 16 + 1
            var b = 0; var a = start
            while (a <= end) {
                progress(name, b, band)
                // The last block is shortened so the read never goes past end.
                val sz = minOf(16, end - a + 1)
                val wanted = (a until a + sz).toList()
                // Blocks already fully answered by the documented runs or earlier blocks are
                // skipped.
                if (wanted.any { !values.containsKey(it) }) {
                    values.putAll(read(id.device, mid, ab, a, sz, 60, 200))
                }
                b++; a += 16
            }
            // This counts every answered address in the zone, including those filled by the
            // documented runs.
            val answered = values.keys.count { it in start..end }
            zones.put(JSONObject().put("name", name).put("start", Roland.fmtAddr(start, ab)).put("end", Roland.fmtAddr(end, ab))
                .put("bytes", end - start + 1).put("answered", answered))
        }
        j.put("zones", zones)
        val dump = JSONObject()
        for (addr in values.keys.sorted()) dump.put(Roland.fmtAddr(addr, ab), values[addr])
        j.put("dump", dump)

        // Cobertura: direcciones documentadas dentro de las zonas escaneadas que
        // respondieron o faltan, y bytes respondidos fuera de lo conocido por el perfil.
        fun inZones(a: Int) = p.scan.any { (_, s, e) -> a in s..e }
        val expected = p.documented.filter { inZones(it.second) }
        val missing = expected.filter { !values.containsKey(it.second) }
        val knownAddrs = HashSet<Int>().apply {
            p.documentedSized.forEach { (a, sz) -> for (i in 0 until sz) add(a + i) }
            p.known.forEach { (a, sz) -> for (i in 0 until sz) add(a + i) }
            p.system.forEach { (a, _) -> add(a) }
            // The song count spans two addresses, so both are known.
            p.songList?.let { sl -> val c = Roland.parseAddr(sl.getString("countAddr")); add(c); add(c + 1) }
        }
        val undocumented = values.keys.filter { it !in knownAddrs }.sorted()
        j.put("coverage", JSONObject()
            .put("documentedInZones", expected.size).put("documentedAnswered", expected.size - missing.size)
            .put("documentedMissing", JSONArray(missing.take(400).map { "${it.first} ${Roland.fmtAddr(it.second, ab)}" }))
            .put("undocumentedAnswered", undocumented.size)
            .put("undocumentedSample", JSONArray(undocumented.take(400).map { "${Roland.fmtAddr(it, ab)}=${values[it]}" })))

        // Nombres de cancion (si el perfil tiene songList)
        p.songList?.let { sl ->
            progress("Songs", 0, 1)
            val ca = Roland.parseAddr(sl.getString("countAddr"))
            val cb = readRetry(id.device, mid, ab, ca, 2)
            // The count is 14-bit, built from two 7-bit bytes, so 0x01 0x05 gives 133. It is -1
            // unless both bytes answered, and then no names are read.
            val count = if (cb.size == 2) (cb[ca]!! shl 7) or cb[ca + 1]!! else -1
            val start = Roland.parseAddr(sl.getString("listStart")); val entry = sl.getInt("entry"); val size = sl.getInt("nameSize")
            val off = sl.optInt("nameOffset", 0)
            val arr = JSONArray()
            for (i in 0 until count.coerceIn(0, 200)) {
                progress("Songs", i, count)
                val a = start + i * entry + off
                val r = readRetry(id.device, mid, ab, a, size)
                // Unanswered bytes become spaces, and trailing spaces are trimmed.
                arr.put((0 until size).joinToString("") { (r[a + it] ?: 32).toChar().toString() }.trimEnd())
            }
            j.put("songs", JSONObject().put("count", count).put("names", arr))
        }
    }

    // ---- exploración: barre todo el rango de dirección (probar a ciegas) ----

    private fun exploreProfile(mid: IntArray, ab: Int): Profile {
        val scan = if (ab == 3) listOf("System" to ("00 00 00" to "00 07 7F"), "Song (current)" to ("01 00 00" to "01 00 7F"), "Mixer" to ("02 00 00" to "02 1F 7F"), "Locate" to ("03 00 00" to "03 01 7F"), "Effects" to ("04 00 00" to "04 03 7F"))
        else listOf("Utility" to ("02 00 00 00" to "02 0F 00 7F"), "Project (current)" to ("03 00 00 00" to "03 00 00 7F"), "Mixer ch 1" to ("04 00 00 00" to "04 00 01 7F"), "Track 1" to ("04 20 00 00" to "04 20 01 7F"), "Master" to ("04 50 00 00" to "04 50 01 7F"))
        return Profile(JSONObject()
            .put("id", "explore").put("name", "explore").put("modelId", JSONArray(mid.toList()))
            .put("family", JSONArray(listOf(0, 0))).put("addrBytes", ab)
            .put("system", JSONArray()).put("writeTests", JSONArray()).put("documented", JSONArray())
            .put("settleMs", 120)
            .put("scan", JSONArray(scan.map { JSONObject().put("name", it.first).put("start", it.second.first).put("end", it.second.second) }))
        )
    }

    /**
     * Lee TODO el rango de cada zona del perfil sin presuponer nada, en una sola
     * pasada. Guarda el dump crudo y cuántas direcciones respondieron por zona.
     */
    private suspend fun explore(id: Identification, p: Profile, j: JSONObject, progress: (group: String, index: Int, total: Int) -> Unit) {
        val mid = p.modelId; val ab = p.addrBytes
        j.put("profileUsed", "explore").put("modelId", mid.joinToString(" ") { "%02X".format(it) }).put("addrBytes", ab)
        val dump = HashMap<Int, Int>()                 // addr -> valor (todo, para el JSON crudo)
        val zones = JSONArray()
        for ((name, lo, hi) in p.scan) {
            val total = hi - lo + 1
            var a = lo
            while (a <= hi) {
                progress(name, a - lo, total)
                // Reads take at most 16 bytes, and the last one in a zone may be shorter.
                val chunk = minOf(16, hi - a + 1)
                val got = read(id.device, mid, ab, a, chunk, quietMs = 60, maxMs = 220)
                dump.putAll(got)
                // sin respuesta salta 8; si no, sigue tras la mayor dirección respondida,
                // y si el bloque vino incompleto y esa dirección no contestó, saltea una más
                val next = if (got.isEmpty()) a + 8 else maxOf(a + 1, got.keys.max() + 1)
                // If a reply stops short and the address right after the highest one returned did
                // not answer, one more address is skipped. Example: reading 0x10..0x1F returns
                // 0x10..0x13, so next is 0x14 and reading resumes at 0x15. An empty reply jumps 8
                // addresses without reading them.
                a = if (got.isNotEmpty() && got.size < chunk && next <= hi && !got.containsKey(next)) next + 1 else next
            }
            // This counts the whole accumulated dump, so any address in this range returned by an
            // earlier read also counts.
            val answered = dump.keys.count { it in lo..hi }
            zones.put(JSONObject().put("name", name).put("start", Roland.fmtAddr(lo, ab)).put("end", Roland.fmtAddr(hi, ab)).put("bytes", total).put("answered", answered))
        }
        j.put("zones", zones)
        val ds = JSONObject(); for (k in dump.keys.sorted()) ds.put(Roland.fmtAddr(k, ab), dump[k])
        j.put("dump", ds)
        // sin direcciones documentadas: todo lo respondido cuenta como no documentado
        j.put("coverage", JSONObject().put("documentedInZones", 0).put("documentedAnswered", 0).put("undocumentedAnswered", dump.size))
    }

    // ---- ayudas ----

    // documented bytes as (start, byteCount) runs of contiguous bytes, at most 64 bytes each
    private fun documentedRuns(p: Profile): List<Pair<Int, Int>> {
        // The sorted set merges overlapping documented entries, so a byte is never counted twice.
        val sorted = sortedSetOf<Int>()
        for ((base, size) in p.documentedSized) for (b in base until base + size) sorted += b
        val runs = mutableListOf<Pair<Int, Int>>()
        var start = -1; var prev = -2
        for (b in sorted) {
            // A new run starts on a gap or once the current run reaches 64 bytes. Example:
            // contiguous bytes 0..99 give (0, 64) and (64, 36). start = -1 means no run is open
            // yet.
            if (b != prev + 1 || b - start >= 64) {
                if (start >= 0) runs += start to (prev - start + 1)
                start = b
            }
            prev = b
        }
        if (start >= 0) runs += start to (prev - start + 1)
        return runs
    }

    // ---- reporte de un paso ----

    fun startStep(step: String) { stepStart[step] = MidiLog.now() }

    fun stopStep(step: String, note: String, ab: Int): JSONObject {
        // Without a matching startStep the window starts now, so almost no events fall in it.
        val t0 = stepStart[step] ?: MidiLog.now()
        // Only incoming messages are summarized.
        val ev = MidiLog.since(t0).filter { !it.out }
        val s = summarize(ev.map { it.bytes }, ab).put("seconds", (MidiLog.now() - t0) / 1000.0)
            .put("from", t0).put("to", MidiLog.now())
        if (note.isNotBlank()) s.put("note", note)
        mixerControl?.let { s.put("mixerControl", it) }
        if (report.optJSONObject("steps") == null) report.put("steps", JSONObject())
        // A later call for the same step replaces the stored result, including a skip.
        report.getJSONObject("steps").put(step, s)
        return s
    }

    fun skipStep(step: String) {
        if (report.optJSONObject("steps") == null) report.put("steps", JSONObject())
        report.getJSONObject("steps").put(step, JSONObject().put("skipped", true))
    }

    // ---- metros ----

    /** Prende "Level Meter Tx = On" y relee el valor para el reporte. */
    suspend fun enableMeters(id: Identification, p: Profile) {
        // If the profile has no meter address, nothing is written and no action is recorded.
        val addr = p.meterEnable ?: return
        val mid = id.answering.firstOrNull { it.first.contentEquals(p.modelId) }?.first ?: p.modelId
        write(id.device, mid, p.addrBytes, addr, intArrayOf(1))
        val got = read(id.device, mid, p.addrBytes, addr, 1)
        // readBack is null when the address gave no reply.
        report.append("actions", JSONObject().put("action", "Level Meter Tx = On")
            .put("addr", Roland.fmtAddr(addr, p.addrBytes)).put("readBack", got[addr] ?: JSONObject.NULL))
    }

    // Write-test run: reads each test value, writes a test value, reads it back, restores the
    // original and reports each result as JSON.
    suspend fun writeTests(id: Identification, p: Profile, progress: (String, Int, Int) -> Unit): JSONArray {
        // The same array sits in the report, so results added later show up there too.
        val out = JSONArray(); report.put("writeTests", out); settleMs = p.settleMs
        val model = id.answering.firstOrNull { it.first.contentEquals(p.modelId) }?.first ?: p.modelId
        val ab = p.addrBytes; val dv = id.device
        // One extra step is counted for Mixer Control Type, even when the profile has none.
        val total = p.writeTests.size + 1
        // Two-byte value at base, or null when the answer is incomplete
        fun pairOf(m: Map<Int, Int>, base: Int) = if (m.size == 2) intArrayOf(m[base]!!, m[base + 1]!!) else null
        p.writeTests.forEachIndexed { i, t ->
            progress(t.getString("label"), i, total)
            val a = Roland.parseAddr(t.getString("addr")); val size = t.optInt("size", 1)
            if (size == 2) {
                val orig = pairOf(readRetry(dv, model, ab, a, 2), a)
                val o = JSONObject().put("id", t.getString("id")).put("addr", t.getString("addr"))
                    .put("original", orig?.hexs() ?: JSONObject.NULL)
                // Without an original there is nothing to restore, so this test writes nothing.
                if (orig == null) { out.put(o.put("result", "no answer to RQ1")); return@forEachIndexed }
                // Picks a test pair that differs from the original, so a matching read-back shows
                // the write took effect.
                val test = if (orig.contentEquals(intArrayOf(0, 0))) intArrayOf(127, 28) else intArrayOf(0, 0)
                write(dv, model, ab, a, test)
                val afterW = pairOf(readRetry(dv, model, ab, a, 2), a)
                o.put("written", test.hexs()).put("readBack", afterW?.hexs() ?: JSONObject.NULL)
                    .put("dt1", if (afterW?.contentEquals(test) == true) "ok" else "FAIL")
                write(dv, model, ab, a, orig)
                val rest = pairOf(readRetry(dv, model, ab, a, 2), a)
                o.put("restored", rest?.hexs() ?: JSONObject.NULL)
                    .put("restoreOk", rest?.contentEquals(orig) == true)
                out.put(o)
            } else {
                val orig = readRetry(dv, model, ab, a, 1)[a]
                val o = JSONObject().put("id", t.getString("id")).put("addr", t.getString("addr"))
                    .put("original", orig ?: JSONObject.NULL)
                if (orig == null) { out.put(o.put("result", "no answer to RQ1")); return@forEachIndexed }
                val kind = t.getString("kind")
                // Each kind picks a test value different from the original, so a matching
                // read-back cannot be a leftover.
                val test = when (kind) {
                    "pan" -> if (orig != 0x40) 0x40 else 40
                    "switch" -> if (orig == 0) 1 else 0
                    "status3" -> if (orig != 1) 1 else 0x41
                    "status4" -> if (orig != 1) 1 else 0x03
                    else -> if (orig != 100) 100 else 80
                }
                write(dv, model, ab, a, intArrayOf(test))
                val afterW = readRetry(dv, model, ab, a, 1)[a]
                o.put("written", test).put("readBack", afterW ?: JSONObject.NULL)
                    .put("dt1", if (afterW == test) "ok" else "FAIL")
                t.optJSONObject("cc")?.let { cc ->
                    if (kind == "level") {
                        // The CC value differs from the DT1 test value (100 gives 90, 80 gives
                        // 70), so a match shows the CC took effect.
                        val v2 = if (test == 100) 90 else 70
                        // Control Change status with a 1-based channel: channel 1 gives 0xB0,
                        // channel 16 gives 0xBF.
                        val st = (0xB0 or (cc.getInt("channel") - 1)).toByte()
                        midi.send(byteArrayOf(st, cc.getInt("cc").toByte(), v2.toByte()))
                        // Gives the device time to apply the CC before it is read back.
                        delay(120)
                        val again = readRetry(dv, model, ab, a, 1)[a]
                        o.put("ccChannel", cc.getInt("channel")).put("ccNumber", cc.getInt("cc"))
                            .put("ccWritten", v2).put("ccReadBack", again ?: JSONObject.NULL)
                            .put("cc", if (again == v2) "ok" else "ignored or FAIL")
                    }
                }
                // The restore comes after the CC check, so the original comes back even when the
                // CC changed the value.
                write(dv, model, ab, a, intArrayOf(orig))
                val rest = readRetry(dv, model, ab, a, 1)[a]
                o.put("restored", rest ?: JSONObject.NULL)
                    .put("restoreOk", rest == orig)
                out.put(o)
            }
        }
        val mc = p.mixerControl
        if (mc != null) {
            progress("Mixer Control Type", total - 1, total)
            val a = Roland.parseAddr(mc.getString("addr"))
            val orig = readRetry(dv, model, ab, a, 1)[a]
            val o = JSONObject().put("id", "mixerControlType").put("addr", mc.getString("addr"))
                .put("original", orig ?: JSONObject.NULL)
            if (orig == null) { out.put(o.put("result", "no answer to RQ1")); return out }
            write(dv, model, ab, a, intArrayOf(mc.getInt("excl")))
            o.put("excl", readRetry(dv, model, ab, a, 1)[a] ?: JSONObject.NULL)
            write(dv, model, ab, a, intArrayOf(mc.getInt("cc")))
            o.put("cc", readRetry(dv, model, ab, a, 1)[a] ?: JSONObject.NULL)
            write(dv, model, ab, a, intArrayOf(orig))
            val rest = readRetry(dv, model, ab, a, 1)[a]
            o.put("restored", rest ?: JSONObject.NULL)
                .put("restoreOk", rest == orig)
            out.put(o)
        }
        return out
    }

    companion object {

        /** Sumario de mensajes MIDI crudos: CC y poly pressure por (canal,n) con count/min/max, DT1 por addr
            (con la cantidad de bytes si es más de uno), program change, notas por (canal,nota), mensajes MMC
            en hex, MTC, clock, otros. */
        fun summarize(msgs: List<ByteArray>, ab: Int): JSONObject {
            // Acumula {count,min,max} por clave
            fun upd(m: HashMap<String, IntArray>, k: String, v: Int) {
                // Min starts at 999 and max at -1, so the first value replaces both.
                val a = m.getOrPut(k) { intArrayOf(0, 999, -1) }
                a[0]++; a[1] = min(a[1], v); a[2] = max(a[2], v)
            }
            val cc = HashMap<String, IntArray>()          // "ch1 cc74" -> {count,min,max}
            val poly = HashMap<String, IntArray>()        // "ch1 note60" -> {count,min,max}
            val dt1 = HashMap<String, IntArray>()         // "F000002 (+3)" -> {count,min,max} (byte 0)
            // A sorted set drops repeated programs and lists the rest in ascending order.
            val pc = HashMap<String, MutableSet<Int>>()   // canal -> set progs
            val notes = HashMap<String, Int>()            // "ch1 note60" -> count
            var clock = 0; var mtcQuarter = 0; var mtcFull = 0
            var otherRt = 0
            val mmc = ArrayList<String>()
            val sysexOther = ArrayList<String>()
            for (m in msgs) {
                // Each message must hold at least one byte; an empty array throws here.
                val s = m[0].toInt() and 0xFF
                when {
                    s == 0xF0 -> {
                        val b = m.map { it.toInt() and 0xFF }
                        // Universal real-time SysEx (0x7F); byte 3 is the sub-ID: 0x06 is MMC,
                        // 0x01 is an MTC full frame.
                        val isMmc = b.size >= 6 && b[1] == 0x7F && b[3] == 0x06
                        val isFull = b.size >= 6 && b[1] == 0x7F && b[3] == 0x01
                        when {
                            isMmc -> mmc.add(m.hex())
                            isFull -> mtcFull++
                            else -> {
                                val d = Roland.parseDt1(m, ab)
                                if (d != null && d.data.isNotEmpty()) {
                                    // The data length is part of the key, so writes of different
                                    // lengths to one address are counted apart; only the first
                                    // data byte feeds min/max.
                                    val addr = Roland.fmtAddr(d.addr, ab) + if (d.data.size > 1) " (+${d.data.size})" else ""
                                    upd(dt1, addr, d.data[0].toInt())
                                } else if (sysexOther.size < 50) sysexOther.add(m.hex())
                            }
                        }
                    }
                    // 0xF8 must be tested before the >= 0xF8 branch, so otherRealtime counts only
                    // 0xF9–0xFF.
                    s == 0xF1 -> mtcQuarter++
                    s == 0xF8 -> clock++
                    s >= 0xF8 -> otherRt++
                    (s and 0xF0) == 0xB0 && m.size == 3 -> upd(cc, "ch${(s and 0xF) + 1} cc${m[1]}", m[2].toInt())
                    (s and 0xF0) == 0xA0 && m.size == 3 -> upd(poly, "ch${(s and 0xF) + 1} note${m[1]}", m[2].toInt())
                    (s and 0xF0) == 0xC0 && m.size == 2 -> pc.getOrPut("ch${(s and 0xF) + 1}") { sortedSetOf() }.add(m[1].toInt())
                    (s and 0xF0) == 0x90 || (s and 0xF0) == 0x80 -> {
                        val k = "ch${(s and 0xF) + 1} note${m[1]}"
                        notes[k] = (notes[k] ?: 0) + 1
                    }
                }
            }
            fun obj(m: HashMap<String, IntArray>): JSONObject = JSONObject().apply {
                // Keys sort as strings, so "ch10" comes before "ch2". Each entry is [count, min,
                // max].
                for (k in m.keys.sorted()) { val a = m[k]!!; put(k, JSONArray(listOf(a[0], a[1], a[2]))) }
            }
            return JSONObject()
                .put("messages", msgs.size)
                .put("cc", obj(cc))
                .put("dt1", obj(dt1))
                .put("polyPressure", obj(poly))
                .put("programChange", JSONObject().apply { pc.forEach { (k, v) -> put(k, JSONArray(v.toList())) } })
                .put("notes", JSONObject(notes))
                .put("mmc", JSONArray(mmc.take(100)))
                .put("mtcQuarterFrames", mtcQuarter).put("mtcFullFrames", mtcFull)
                .put("midiClock", clock).put("otherRealtime", otherRt)
                .put("otherSysex", JSONArray(sysexOther))
        }
    }
}
