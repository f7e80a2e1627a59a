package ar.bridalix.diagnostico

/**
 * Pads each value to two uppercase hex digits, e.g. [1, 171] becomes "01 AB".
 */
internal fun IntArray.hexs(): String = joinToString(" ") { "%02X".format(it) }
