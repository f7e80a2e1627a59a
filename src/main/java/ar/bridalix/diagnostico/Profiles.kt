package ar.bridalix.diagnostico

import android.content.Context
import org.json.JSONObject

class Profiles(
    val all: List<Profile>,
    val probes: List<Probe>,
    val families: Map<String, String> = emptyMap(),
) {
    /** Nombre de familia por su código hex (de profiles.json), o null si no está. */
    fun familyName(f: IntArray?): String? {
        if (f == null) return null
        // Key is two-digit uppercase hex joined by spaces, e.g. [0x41, 0x10] gives "41 10". Keys
        // in profiles.json must match exactly.
        val key = f.joinToString(" ") { "%02X".format(it) }
        return families[key]
    }

    /**
     * With duplicate ids, the first profile wins.
     */
    fun byId(id: String): Profile? = all.firstOrNull { it.id == id }

    /** Perfiles con esa family: primero los que la tienen como `family`
     *  y LUEGO los que la matchean solo por `familyAlt`. */
    fun byFamily(f: IntArray): List<Profile> {
        val directas = all.filter { it.family.contentEquals(f) }
        // Excludes direct matches so no profile appears twice.
        val porAlt = all.filter { it.familyAlt?.contentEquals(f) == true && !it.family.contentEquals(f) }
        return directas + porAlt
    }

    val probeModelIds: List<IntArray> get() = probes.map { it.modelId }

    companion object {
        /** Carga profiles.json desde los assets del APK. */
        fun load(ctx: Context): Profiles {
            val text = ctx.assets.open("profiles.json").bufferedReader().use { it.readText() }
            return parse(text)
        }

        fun parse(text: String): Profiles {
            val json = JSONObject(text)
            fun addr(s: String) = Roland.parseAddr(s)

            val probes = json.getJSONArray("probes").objs().map {
                Probe(
                    modelId = it.getJSONArray("modelId").ints(),
                    addrBytes = it.getInt("addrBytes"),
                    addr = addr(it.getString("addr")),
                    models = it.optString("models"),
                )
            }
            // families is optional and gives an empty map when absent.
            val families = json.optJSONObject("families")?.let { fo ->
                fo.keys().asSequence().associateWith { fo.getString(it) }
            } ?: emptyMap()
            // Keeps file order, which byId and byFamily depend on.
            val profiles = json.getJSONArray("profiles").objs().map { Profile(it) }
            return Profiles(profiles, probes, families)
        }
    }
}
