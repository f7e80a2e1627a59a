package ar.bridalix.diagnostico

import java.util.concurrent.CopyOnWriteArrayList

/**
 * Consola sintética que habla MIDI por cables (MidiPort) como si fuera una
 * Roland real. Reacciona al lenguaje de verdad: identity-request → identity-reply
 * coherente; RQ1 → DT1 con los valores guardados en memoria; DT1 → se guarda en memoria.
 * Permite correr el plan completo y la prueba en vivo SIN hardware, y verificar
 * que el app se comporta. (No es una consola perfecta: es un banco de pruebas.)
 */
class SimConsole(
    p: Profile,
    private val family: IntArray = p.family,
    private val identityDev: Int = 16,
    /** Tras emitir algo, ignora durante este tiempo lo que recibe, para
     *  simular una consola que no contesta y probar el reintento. */
    private val deafMs: Long = 0 // ms sin contestar tras una emisión
) : MidiPort {

    /**
     * Starts far in the past so the first request after creation is never treated as deaf.
     */
    @Volatile private var lastEmit = -1_000_000L
    private val model = p.modelId
    private val ab = p.addrBytes
    /** Memoria de direcciones conocidas → valor, para responder lecturas coherentes. */
    val mem = HashMap<Int, Int>()
    private val ctrlAddr = p.mixerControl?.let { Roland.parseAddr(it.getString("addr")) } ?: Roland.parseAddr("00 00 1D")
    private val faderAddr = p.writeTests.find { it.optString("id") == "tr1.fader" }
        ?.let { Roland.parseAddr(it.getString("addr")) } ?: Roland.parseAddr("02 06 20")

    init {
        // Seeds every documented address with its value mod 97, so reads always return valid 7-bit
        // data; address 200 gives 6.
        for ((a, n) in p.documentedSized) for (i in 0 until n) mem[a + i] = (a + i) % 97
        if (ab == 3) {
            mem[Roland.parseAddr("00 00 13")] = 0x10
            mem[ctrlAddr] = 1 // control de mezcla = 1
            mem[Roland.parseAddr("00 06 4A")] = 1
            mem[Roland.parseAddr("00 00 20")] = 0
            mem[faderAddr] = 60
        } else {
            mem[Roland.parseAddr("02 04 00 06")] = 1
            mem[Roland.parseAddr("02 04 00 02")] = 1
            mem[Roland.parseAddr("02 05 00 0E")] = 1
        }
        p.songList?.let { s ->
            val cnt = Roland.parseAddr(s.getString("countAddr"))
            mem[cnt] = 0
            // The count is stored as two bytes, high then low: 0 and 2 mean two songs.
            mem[cnt + 1] = 2 // 2 canciones
            val names = listOf("SONG A", "SONG B")
            // Each name is padded with NUL to 12 bytes at listStart + entry*i + nameOffset + k;
            // with entry 0x20, the second name starts 32 bytes later.
            for ((i, name) in names.withIndex()) for ((k, ch) in name.padEnd(12, '\u0000').withIndex())
                mem[Roland.parseAddr(s.getString("listStart")) + s.optInt("entry", 0x20) * i + s.optInt("nameOffset", 0) + k] = ch.code
        }
    }

    /**
     * Copy-on-write lets listeners be added or removed while emit is iterating.
     */
    private val ls = CopyOnWriteArrayList<(ByteArray) -> Unit>()
    val sent = CopyOnWriteArrayList<ByteArray>() // todo lo que el APP le mandó (para asertar)

    override fun addListener(l: (ByteArray) -> Unit) { ls.add(l) }
    override fun removeListener(l: (ByteArray) -> Unit) { ls.remove(l) }
    /**
     * Listeners run synchronously on the caller's thread, so replies arrive before send returns.
     */
    private fun emit(b: ByteArray) { lastEmit = MidiLog.now(); MidiLog.add(false, b); ls.forEach { it(b) } }

    /** Tráfico de nivel vivo para probar el proxy sin hardware. Daemon: muere con el proceso. */
    fun startDemoTraffic() {
        Thread {
            var v = 0; var up = true
            while (true) {
                Thread.sleep(120)
                v = if (up) v + 8 else v - 8
                // Triangle wave stepping by 8: 120 goes to 128, which is clamped to 127 and turns
                // down.
                if (v >= 127) { v = 127; up = false } else if (v <= 0) { v = 0; up = true }
                emit(byteArrayOf((0xB0.toByte()), 7, v.toByte())) // CC7 volumen canal 1
            }
        }.apply { isDaemon = true }.start()
    }

    override fun send(bytes: ByteArray): Boolean {
        MidiLog.add(true, bytes); sent.add(bytes)
        // Even while deaf, the message is still logged and kept in sent.
        if (deafMs > 0 && MidiLog.now() - lastEmit < deafMs) return true // aún "recuperándose": no contesta nada
        val u = bytes.map { it.toInt() and 0xFF }
        // identity-request → identity-reply (con la familia configurada)
        if (u.size == 6 && u[1] == 0x7E && u[3] == 0x06 && u[4] == 0x01) {
            emit(byteArrayOf(0xF0.toByte(), 0x7E.toByte(), identityDev.toByte(), 0x06, 0x02, 0x41, family[0].toByte(), family[1].toByte(), 0x00, 0x00, 0x00, 0x00, 0x01, 0x01, 0xF7.toByte()))
            return true
        }
        // CC7 → fila del fader en memoria
        if (ab == 3 && u.size == 3 && u[0] == 0xB0 && u[1] == 0x07) {
            // The fader only follows CC7 while the mixer control is 1.
            if (mem[ctrlAddr] == 1) mem[faderAddr] = u[2]
            return true
        }
        // SysEx Roland a nuestro modelo
        if (u.size >= 10 && u[0] == 0xF0 && u[1] == 0x41 && (u[2] == 0x10 || u[2] == 0x7F) && u[3] == model[0] && u[4] == model[1]) {
            // Skips header, device, model and command bytes, and drops the checksum and F7.
            val body = u.subList(6, u.size - 2)
            // lee un número de 'ab' bytes de 7 bits desde body[off]
            fun addrOf(off: Int): Int { var v = 0; for (i in 0 until ab) v = v * 128 + body[off + i]; return v }
            val dt = u[5]; val a = addrOf(0)
            when (dt) {
                Roland.RQ1 -> { // RQ1 → DT1 con los datos de la memoria (corta en la primera dirección desconocida)
                    val size = addrOf(ab)
                    val data = ArrayList<Int>()
                    // Only a fully unknown range gets no reply.
                    for (i in a until a + size) data.add(mem[i] ?: break)
                    if (data.isNotEmpty()) emit(Roland.dt1(16, model, ab, a, data.toIntArray()))
                }
                Roland.DT1 -> { // escritura → guardar en memoria
                    val data = body.drop(ab) // tras los bytes de dirección
                    data.forEachIndexed { i, b -> mem[a + i] = b }
                }
            }
            return true
        }
        return true
    }
}
