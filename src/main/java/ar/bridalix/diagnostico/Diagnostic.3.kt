package ar.bridalix.diagnostico

import kotlinx.coroutines.delay

class Diagnostic(
    private val midi: MidiPort,
    private val gapMs: Long = 20L,
    /**
     * Pausa mínima (ms) tras cada escritura DT1.
     */
    private var settleMs: Long = 60L,
) {

    /** Lee re-intentando una vez si llegó incompleta; devuelve la lectura más completa. */
    suspend fun readRetry(dev: Int, model: IntArray, ab: Int, addr: Int, size: Int): Map<Int, Int> {
        val primera = read(dev, model, ab, addr, size)
        if (primera.size >= size) return primera
        val segunda = read(dev, model, ab, addr, size)
        // On a tie the second read wins; the first is kept only when it returned more entries.
        return if (segunda.size >= primera.size) segunda else primera
    }

    /**
     * After sending, waits max(gapMs + 40, settleMs); the defaults give max(60, 60) = 60 ms.
     */
    private suspend fun write(dev: Int, model: IntArray, ab: Int, addr: Int, data: IntArray) {
        settle()
        midi.send(Roland.dt1(dev, model, ab, addr, data))
        // Espera antes de permitir el siguiente mensaje.
        delay(maxOf(gapMs + 40, settleMs))
    }
}
