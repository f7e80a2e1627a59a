/*
 * Holds one setting check parsed from JSON: its address, accepted values, recommended value and
 * labels indexed by value.
 */
package ar.bridalix.diagnostico

import org.json.JSONObject

class Check(j: JSONObject) {
    val key: String = j.getString("key")
    val addr: Int = Roland.parseAddr(j.getString("addr"))
    val addrText: String = j.getString("addr")
    val where: String = j.getString("where")
    val ok: List<Int> = j.getJSONArray("ok").ints().toList()
    val best: Int = j.getInt("best")
    val labels: List<String> = j.getJSONArray("labels").let { arr -> (0 until arr.length()).map { arr.getString(it) } }
    /**
     * Null gives "?"; a value without a label shows as its number, e.g. 7 with five labels gives
     * "7".
     */
    fun label(v: Int?): String = v?.let { labels.getOrNull(it) ?: it.toString() } ?: "?"
}
