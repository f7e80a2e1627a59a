/*
 * Builds and parses SysEx messages: F0 frames with 7-bit big-endian address and size bytes and a
 * checksum, plus conversion of addresses to and from hex text.
 */
package ar.bridalix.diagnostico

import org.json.JSONArray
import org.json.JSONObject

/** Roland SysEx: checksum, address arithmetic, RQ1/DT1 framing. */
object Roland {
    const val RQ1 = 0x11
    const val DT1 = 0x12

    /**
     * Makes the body sum plus the checksum a multiple of 128: a sum of 300 gives 128 - 44 = 84,
     * and the outer % 128 turns 128 into 0.
     */
    fun checksum(body: IntArray): Int = (128 - body.sum() % 128) % 128

    /**
     * Splits value into n 7-bit bytes, most significant first, so 200 with n = 2 gives [1, 72].
     */
    fun bytesOf(value: Int, n: Int): IntArray =
        IntArray(n) { (value shr ((n - 1 - it) * 7)) and 0x7F }

    fun frame(dev: Int, model: IntArray, cmd: Int, body: IntArray): ByteArray {
        val msg = intArrayOf(0xF0, 0x41, dev) + model + intArrayOf(cmd) + body +
            intArrayOf(checksum(body), 0xF7)
        return ByteArray(msg.size) { msg[it].toByte() }
    }

    fun rq1(dev: Int, model: IntArray, addrBytes: Int, addr: Int, size: Int): ByteArray =
        frame(dev, model, RQ1, bytesOf(addr, addrBytes) + bytesOf(size, addrBytes))

    fun dt1(dev: Int, model: IntArray, addrBytes: Int, addr: Int, data: IntArray): ByteArray =
        frame(dev, model, DT1, bytesOf(addr, addrBytes) + data)

    class Dt1(val dev: Int, val model: IntArray, val addr: Int, val data: IntArray)

    /**
     * Returns null unless the message holds at least one data byte, command DT1, the F7 end and a
     * matching checksum, and the model is always read from bytes 3 and 4.
     */
    fun parseDt1(b: ByteArray, addrBytes: Int): Dt1? {
        val m = IntArray(b.size) { b[it].toInt() and 0xFF }
        if (m.size < 6 + addrBytes + 3 || m[0] != 0xF0 || m[1] != 0x41 || m[5] != DT1 || m.last() != 0xF7)
            return null
        val body = m.copyOfRange(6, m.size - 2)
        if (body.size <= addrBytes || checksum(body) != m[m.size - 2]) return null
        var addr = 0
        for (i in 0 until addrBytes) addr = addr * 128 + body[i]
        return Dt1(m[2], intArrayOf(m[3], m[4]), addr, body.copyOfRange(addrBytes, body.size))
    }

    fun parseAddr(s: String): Int {
        var a = 0
        // "01 00 7F" gives 16384 + 127 = 16511, and a token that is not hex throws
        // NumberFormatException.
        for (t in s.trim().split(" ").filter { it.isNotEmpty() }) a = a * 128 + t.toInt(16)
        return a
    }

    fun fmtAddr(a: Int, n: Int): String =
        bytesOf(a, n).joinToString(" ") { String.format("%02X", it) }
}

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
