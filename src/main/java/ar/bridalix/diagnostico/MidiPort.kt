package ar.bridalix.diagnostico

/** Puerto MIDI: bytes crudos de entrada y salida. */
interface MidiPort {
    /** Escucha bytes entrantes. */
    fun addListener(l: (ByteArray) -> Unit)
    /**
     * Pass the same listener instance that was given to addListener.
     */
    fun removeListener(l: (ByteArray) -> Unit)

    /** Envía bytes crudos. */
    fun send(bytes: ByteArray): Boolean
}
