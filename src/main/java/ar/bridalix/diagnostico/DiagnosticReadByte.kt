/*
 * Reads one byte at address a, retrying once if incomplete; null when unanswered.
 */
package ar.bridalix.diagnostico

internal suspend fun Diagnostic.readByte(id: Identification, mid: IntArray, ab: Int, a: Int): Int? =
    readRetry(id.device, mid, ab, a, 1)[a]
