package ar.bridalix.diagnostico

import org.json.JSONArray
import org.json.JSONObject

/**
 * Formats bytes as space-separated uppercase hex pairs.
 */
fun ByteArray.hex(): String = joinToString(" ") { "%02X".format(it.toInt() and 0xFF) }

/**
 * Reads the elements of `this` JSON array as ints.
 */
fun JSONArray.ints(): IntArray = IntArray(length()) { getInt(it) }

/**
 * Gives the JSONObjects of `this`.
 */
fun JSONArray.objs(): List<JSONObject> = (0 until length()).map { getJSONObject(it) }
