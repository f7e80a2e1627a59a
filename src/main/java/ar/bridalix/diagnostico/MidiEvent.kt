/*
 * Holds one logged MIDI message with its time, direction flag and raw bytes.
 */
package ar.bridalix.diagnostico

class MidiEvent(val t: Long, val out: Boolean, val bytes: ByteArray)
