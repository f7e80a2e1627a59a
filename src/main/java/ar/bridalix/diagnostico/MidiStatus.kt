package ar.bridalix.diagnostico

/** Estado de salud de la conexión MIDI. */
data class MidiStatus(val connected: Boolean, val device: String = "")
