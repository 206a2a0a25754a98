package app.http

import com.google.gson.Gson

/**
 * Fields stay bare until toString adds braces; an empty builder gives "{}". put writes
 * v.toString() unquoted.
 */
class JsonBuilder {
	private var buffer = StringBuilder()

	/**
	 * Append key-value pair to current StringBuilder
	 */
	infix fun String.put(v: Any) = appendField(this, v.toString())

	infix fun String.putJson(v: String): StringBuilder {
		// Text starting with '{' goes in raw; other strings are quoted and escaped by Gson.
		val json = if (v.startsWith('{')) v else Gson().toJson(v)
		return appendField(this, json)
	}

	/**
	 * Append JSON Array to current StringBuilder
	 *
	 * Characters in like quotations marks, slashes etc are not escaped!
	 */
	infix fun <A> String.putArray(v: List<A>) = appendList(this, v)

	// The same three as plain calls, putJson("key", value), the form the request builders use.
	@JvmName("putField")
	fun put(key: String, v: Any) = key.put(v)

	@JvmName("putJsonField")
	fun putJson(key: String, v: String) = key.putJson(v)

	@JvmName("putArrayField")
	fun <A> putArray(key: String, v: List<A>) = key.putArray(v)

	/**
	 * Append key-value pair to StringBuilder
	 *
	 * If it is not first item in object insert comma [,] before key
	 * Expected result is following: {"key":value}
	 */
	private fun appendField(key: String, value: String): StringBuilder {
		buffer.append((if (buffer.length == 0) "\"" else ",\"") + "$key\":")
		return buffer.append(value)
	}

	/**
	 * Append list to StringBuilder with proper comma positioning
	 */
	private fun <A> appendList(key: String, list: List<A>) {
		buffer.append((if (buffer.length == 0) "\"" else ",\"") + "$key\":")

		if (list.isEmpty()) {
			buffer.append("[]")
			return
		}

		if (list.size == 1) {
			buffer.append("[${quoteIfNeeded(list[0].toString())}]")
			return
		}

		// Every element is quoted unless it starts with '{': listOf(1, 2) under key "k" gives
		// "k":["1","2"].
		for (i in list.indices) {
			buffer.append(
				when {
					i == 0 -> "[${quoteIfNeeded(list[i].toString())}"
					i == list.size - 1 -> ",${quoteIfNeeded(list[i].toString())}]"
					else -> ",${quoteIfNeeded(list[i].toString())}"
				}
			)
		}
	}

	private fun quoteIfNeeded(s: String): String {
		return if (!s.startsWith('{')) "\"$s\"" else s
	}

	override fun toString(): String {
		return "{$buffer}"
	}
}
