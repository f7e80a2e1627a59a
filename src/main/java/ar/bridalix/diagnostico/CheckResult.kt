/*
 * Pairs a check with its read value; null counts as ok but never as best.
 */
package ar.bridalix.diagnostico

class CheckResult(val check: Check, val value: Int?) {
    val ok: Boolean get() = value == null || value in check.ok
    val best: Boolean get() = value != null && value == check.best
}
