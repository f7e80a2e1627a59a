package ar.bridalix.diagnostico

/**
 * The screens of the diagnostic flow.
 */
enum class Screen { Start, Identify, Read, Steps, Write, Report }
