/*
 * Turns a raw MIDI byte stream, possibly split across feed calls, into complete messages passed to
 * onMessage. State persists between calls: running holds the current status, need its data-byte
 * count, and buf with n collects those bytes. SysEx bytes accumulate in sysex until 0xF7.
 */
package ar.bridalix.diagnostico

import java.io.ByteArrayOutputStream

/** Parser en streaming de bytes MIDI crudos (admite mensajes partidos y running status). */
class MidiStreamParser(private val onMessage: (ByteArray) -> Unit) {
    private var running = 0
    private var n = 0
    private var need = 0
    private val buf = IntArray(2)
    private var inSysex = false
    private val sysex = ByteArrayOutputStream()

    fun feed(b: ByteArray, off: Int, count: Int) {
        for (i in off until off + count) {
            val v = b[i].toInt() and 0xFF
            when {
                v >= 0xF8 -> onMessage(byteArrayOf(v.toByte()))          // realtime (clock/start/stop) aparte, sin romper el running status
                v == 0xF0 -> { inSysex = true; sysex.reset(); sysex.write(v); running = 0; n = 0 }
                v == 0xF7 -> if (inSysex) { sysex.write(v); onMessage(sysex.toByteArray()); inSysex = false; sysex.reset() }
                v >= 0x80 -> {
                    inSysex = false; n = 0
                    if (v >= 0xF0) { // system common
                        running = 0
                        // Song Position takes two data bytes, and MTC quarter frame and Song
                        // Select take one; other system common bytes are emitted alone.
                        need = when (v) { 0xF2 -> 2; 0xF1, 0xF3 -> 1; else -> 0 }
                        if (need == 0) onMessage(byteArrayOf(v.toByte())) else running = v
                    } else { // canal
                        running = v
                        need = if ((v and 0xF0) == 0xC0 || (v and 0xF0) == 0xD0) 1 else 2
                    }
                }
                // The SysEx body stops growing at 65536 bytes, but the terminator still emits what
                // was kept.
                inSysex -> { if (sysex.size() < 65536) sysex.write(v) }
                running == 0 -> { /* dato sin status: ignorar */ }
                else -> {
                    // With running 0x90, bytes 3C 40 emit 90 3C 40, and a further 3C 00 emits 90
                    // 3C 00 by running status.
                    buf[n++] = v
                    if (n == need) {
                        onMessage(if (need == 1) byteArrayOf(running.toByte(), buf[0].toByte())
                        else byteArrayOf(running.toByte(), buf[0].toByte(), buf[1].toByte()))
                        n = 0
                        // System common status is not reused.
                        if (running >= 0xF0) running = 0
                    }
                }
            }
        }
    }

    fun reset() { running = 0; n = 0; need = 0; inSysex = false; sysex.reset() }
}
