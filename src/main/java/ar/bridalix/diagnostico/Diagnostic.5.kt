package ar.bridalix.diagnostico

import org.json.JSONObject

class Diagnostic(private val profiles: Profiles) {

    // Reads one value from every known probe, records each attempt under "probes"
    // and returns the model id and address width of those that answered.
    private suspend fun identifyProbeAll(j: JSONObject, d: Int): MutableList<Pair<IntArray, Int>> {
        val ok: MutableList<Pair<IntArray, Int>> = ArrayList()
        for (pr in profiles.probes) {
            val res = read(d, pr.modelId, pr.addrBytes, pr.addr, 1, timeout = 400L)
            val pj = JSONObject()
                .put("modelId", pr.modelId.joinToString(" ") { "%02X".format(it) })
                .put("addrBytes", pr.addrBytes)
                .put("device", "%02X".format(d))
                .put("address", Roland.fmtAddr(pr.addr, pr.addrBytes))
                .put("answered", !res.isEmpty())
            if (!res.isEmpty()) {
                // Only the first returned value is recorded.
                pj.put("value", (res.values.first() as Number).toInt())
            }
            // append always stores an array under "probes", even after one probe, so failed probes
            // stay listed beside answered ones.
            j.append("probes", pj)
            if (!res.isEmpty()) {
                ok.add(Pair(pr.modelId, pr.addrBytes))
            }
        }
        // Empty when no probe answered.
        return ok
    }
}
