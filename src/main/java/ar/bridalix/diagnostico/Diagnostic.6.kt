package ar.bridalix.diagnostico

import org.json.JSONArray
import org.json.JSONObject

class Diagnostic(
    private val profiles: Profiles,
) {
    private val report = JSONObject()
    var settleMs: Long = 0L
        private set
    var mixerControl: Int? = null
        private set
    private var mcRead: (suspend () -> Int?)? = null
    private var checksRead: (suspend (Check) -> Int?)? = null
    private var settings: List<CheckResult> = emptyList()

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
        val midSeen = id.answering.firstOrNull { it.first.contentEquals(p.modelId) }?.first ?: p.modelId
        val mid = midSeen; val ab = p.addrBytes

        j.put("profileUsed", p.id).put("modelId", mid.joinToString(" ") { "%02X".format(it) }).put("addrBytes", ab)

        // -- Lectura de "configuración" (siempre que el perfil la documente) --
        val sys = JSONArray()
        p.system.forEachIndexed { k, (a, label) ->
            progress("System", k, p.system.size)
            val r = readRetry(id.device, mid, ab, a, 1)
            sys.put(JSONObject().put("addr", Roland.fmtAddr(a, ab)).put("name", label).put("value", r[a] ?: JSONObject.NULL))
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
            checksRead = { c -> readRetry(id.device, mid, ab, c.addr, 1)[c.addr] }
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
}
