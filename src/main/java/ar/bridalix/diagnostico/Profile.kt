package ar.bridalix.diagnostico

import org.json.JSONObject

/** Perfil de un modelo, leído de una entrada de profiles.json. */
class Profile(val json: JSONObject) {
    /**
     * Fields read with get* are required. A missing key throws JSONException and the profile fails
     * to build.
     */
    val id: String = json.getString("id")
    val name: String = json.getString("name")
    val modelId: IntArray = json.getJSONArray("modelId").ints()
    /** Model ID alternativo del mismo modelo. null si no. */
    val modelIdAlt: IntArray? = json.optJSONArray("modelIdAlt")?.ints()
    val family: IntArray = json.getJSONArray("family").ints()
    /** Family alternativa. null si no. */
    val familyAlt: IntArray? = json.optJSONArray("familyAlt")?.ints()
    val addrBytes: Int = json.getInt("addrBytes")

    val system: List<Pair<Int, String>> =
        json.getJSONArray("system").objs().map { Roland.parseAddr(it.getString("addr")) to it.getString("name") }

    val scan: List<Triple<String, Int, Int>> =
        json.getJSONArray("scan").objs().map {
            Triple(it.getString("name"), Roland.parseAddr(it.getString("start")), Roland.parseAddr(it.getString("end")))
        }

    val songList: JSONObject? = json.optJSONObject("songList")
    /** Dirección de Meter Enable, o null si no está definida. */
    val meterEnable: Int? = json.optString("meterEnable", "").let { if (it.isEmpty() || it == "null") null else Roland.parseAddr(it) }

    /** Control del mixer. null si no. */
    val mixerControl: JSONObject? = json.optJSONObject("mixerControl")

    val writeTests: List<JSONObject> = json.getJSONArray("writeTests").objs()

    /** Campos documentados: id y dirección. */
    val documented: List<Pair<String, Int>> = json.getJSONArray("documented").objs()
        .map { it.getString("id") to Roland.parseAddr(it.getString("addr")) }
    /**
     * Reads the same "documented" array again, keeping sizes. Size defaults to 1.
     */
    val documentedSized: List<Pair<Int, Int>> = json.getJSONArray("documented").objs()
        .map { Roland.parseAddr(it.getString("addr")) to it.optInt("size", 1) }
    /**
     * Optional, unlike documented. A missing array gives an empty list.
     */
    val known: List<Pair<Int, Int>> = (json.optJSONArray("known")?.objs() ?: emptyList())
        .map { Roland.parseAddr(it.getString("addr")) to it.optInt("size", 1) }

    /** Notas de medidores; objeto vacío si no hay. */
    val meterNotes: JSONObject = json.optJSONObject("meterNotes") ?: JSONObject()

    /** Si los medidores van por MIDI (true por defecto). */
    val midiMeters: Boolean = json.optBoolean("midiMeters", true)
    /**
     * Defaults to 25 ms when absent.
     */
    val settleMs: Long = json.optLong("settleMs", 25L)

    /** Comprobaciones del perfil; vacía si no hay. */
    val checks: List<Check> = (json.optJSONArray("checks")?.objs() ?: emptyList()).map { Check(it) }
}
