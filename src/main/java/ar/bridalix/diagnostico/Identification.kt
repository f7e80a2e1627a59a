package ar.bridalix.diagnostico

/**
 * family may be null and familyName defaults to null, so an identification can exist without a
 * resolved class.
 */
class Identification(
    val device: Int,
    val family: IntArray?,                                  // clase detectada
    val answering: List<Pair<IntArray, Int>>,               // direcciones de identificación que respondieron + su valor
    val candidates: List<Profile>,                          // candidatos dentro de la clase (puede ser más de uno)
    val familyName: String? = null,
)
