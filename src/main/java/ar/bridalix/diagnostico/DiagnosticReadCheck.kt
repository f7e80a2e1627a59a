package ar.bridalix.diagnostico

/**
 * Same as readByte, but reads at the check's parsed address.
 */
internal suspend fun Diagnostic.readCheck(id: Identification, mid: IntArray, ab: Int, check: Check): Int? =
    readRetry(id.device, mid, ab, check.addr, 1)[check.addr]
