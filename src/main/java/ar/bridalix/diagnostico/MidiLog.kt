/*
 * Keeps a process-wide copy-on-write list of timestamped MIDI messages, in milliseconds since the
 * object was initialized. Once MAX entries are stored, further messages only increment dropped,
 * until clear empties both.
 */
package ar.bridalix.diagnostico

import java.util.concurrent.CopyOnWriteArrayList

object MidiLog {
    private val t0 = System.nanoTime()
    val events = CopyOnWriteArrayList<MidiEvent>()
    const val MAX = 300_000 // por encima se cuenta en vez de grabar

    @Volatile var dropped = 0
        private set

    fun now(): Long = (System.nanoTime() - t0) / 1_000_000

    fun add(out: Boolean, bytes: ByteArray) {
        if (events.size >= MAX) { dropped++; return }
        events.add(MidiEvent(now(), out, bytes))
    }

    fun since(t: Long): List<MidiEvent> = events.filter { it.t >= t }

    fun clear() {
        events.clear(); dropped = 0
    }
}
