/*
 * User and console details that build copies into the report header.
 */
package ar.bridalix.diagnostico

class ReportMeta(
    val name: String,
    val email: String,
    val notes: String,
    val modelName: String,
    val detected: String,
)
