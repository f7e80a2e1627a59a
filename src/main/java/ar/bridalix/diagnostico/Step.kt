/*
 * Holds one step: a string id with integer title and text values.
 */
package ar.bridalix.diagnostico

data class Step(val id: String, val title: Int, val text: Int)
