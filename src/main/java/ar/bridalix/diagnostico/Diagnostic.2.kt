package ar.bridalix.diagnostico

import org.json.JSONObject

class Diagnostic(private val midi: MidiPort, val profiles: Profiles) {
    var mixerControl: Int? = null; private set
    var settings: List<CheckResult> = emptyList(); private set
    val report = JSONObject()

    private val gapMs = 25L
    var settleMs = 25L

    @Volatile private var lastRx = 0L
    @Volatile private var lastReplyDev = -1
    private var checksRead: (suspend (Check) -> Int?)? = null   // para re-lectura
    private var mcRead: (suspend () -> Int?)? = null            // para re-lectura
    init {
        midi.addListener { b ->
            lastRx = MidiLog.now()
            // Only received DT1 messages (byte 5 = 0x12) update the replying device id, masked to
            // 7 bits.
            if (b.size > 5 && (b[0].toInt() and 0xff) == 0xF0 && b[1].toInt() == 0x41 && b[5].toInt() == 0x12)
                lastReplyDev = b[2].toInt() and 0x7f
        }
    }
    private val stepStart = HashMap<String, Long>()

    /** Espera hasta [settleMs] de silencio en la entrada, máx 400 ms. */
    private suspend fun settle() {
        val t0 = MidiLog.now()
        // Polls every 5 ms until settleMs pass with no input, and gives up after 400 ms even if
        // traffic continues.
        while (MidiLog.now() - lastRx < settleMs && MidiLog.now() - t0 < 400) kotlinx.coroutines.delay(5)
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

    private fun settingsJson(): org.json.JSONArray =
        org.json.JSONArray(settings.map { org.json.JSONObject().put("key", it.check.key).put("addr", it.check.addrText)
            .put("value", it.value ?: org.json.JSONObject.NULL).put("label", it.check.label(it.value)).put("ok", it.ok)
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
                (b[5] == 0x12.toByte() || b[5] == 0x11.toByte())) {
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
        val l = { b: ByteArray -> Roland.parseDt1(b, ab)?.let { d ->
            if (d.model.contentEquals(model)) { for (i in d.data.indices) { val a = d.addr + i; if (a in addr until addr + size) got[a] = d.data[i] }
                lastRx.set(MidiLog.now()) } }
        }
        // Input settles before the request, and the listener is attached before sending so an
        // early reply is not missed.
        settle(); midi.addListener(l)
        val t0 = MidiLog.now(); midi.send(Roland.rq1(dev, model, ab, addr, size))
        // Cierre rápido: termina al tener `size` bytes, o cuando haya [quietMs] de silencio con la
        // respuesta ya iniciada, o al pasar [maxMs].
        while (true) { kotlinx.coroutines.delay(10); val now = MidiLog.now()
            // This counts distinct addresses, so duplicates cannot end the wait early.
            if (got.size >= size) break
            if (got.isNotEmpty() && now - lastRx.get() > quietMs) break
            if (now - t0 > maxMs) break
        }
        // The gapMs pause spaces out back-to-back requests.
        midi.removeListener(l); kotlinx.coroutines.delay(gapMs); return got
    }

    companion object
}
