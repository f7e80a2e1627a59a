/*
 * Holds one probe entry, built by Profiles.parse from profiles.json.
 */
package ar.bridalix.diagnostico

class Probe(
    val modelId: IntArray,
    val addrBytes: Int,
    val addr: Int,
    val models: String,
)
