/*
 * Stand-in for React Native's bridge values: maps and arrays that hold what crosses to and from
 * JavaScript, converting Java and Kotlin values the way the bridge does (numbers become doubles).
 */
package com.facebook.react.bridge

enum class ReadableType { Null, Boolean, Number, String, Map, Array }

interface ReadableMap {
  fun hasKey(name: String): Boolean
  fun isNull(name: String): Boolean
  fun getType(name: String): ReadableType
  fun getBoolean(name: String): Boolean
  fun getDouble(name: String): Double
  fun getString(name: String): String?
  fun getMap(name: String): ReadableMap?
  fun toHashMap(): HashMap<String, Any?>
}

interface WritableMap : ReadableMap {
  fun putNull(key: String)
  fun putBoolean(key: String, value: Boolean)
  fun putDouble(key: String, value: Double)
  fun putInt(key: String, value: Int)
  fun putString(key: String, value: String?)
  fun putMap(key: String, value: ReadableMap?)
}

interface ReadableArray {
  fun size(): Int
  fun getType(index: Int): ReadableType
  fun getMap(index: Int): ReadableMap?
  fun toArrayList(): ArrayList<Any?>
}

interface WritableArray : ReadableArray {
  fun pushMap(map: ReadableMap?)
}

private fun typeOf(value: Any?): ReadableType = when (value) {
  null -> ReadableType.Null
  is Boolean -> ReadableType.Boolean
  is Number -> ReadableType.Number
  is String -> ReadableType.String
  is ReadableMap -> ReadableType.Map
  else -> ReadableType.Array
}

private fun plain(value: Any?): Any? = when (value) {
  is ReadableMap -> value.toHashMap()
  is ReadableArray -> value.toArrayList()
  else -> value
}

class JavaOnlyMap : WritableMap {
  private val values = LinkedHashMap<String, Any?>()

  override fun hasKey(name: String) = values.containsKey(name)
  override fun isNull(name: String) = values[name] == null
  override fun getType(name: String) = typeOf(values[name])
  override fun getBoolean(name: String) = values[name] as Boolean
  override fun getDouble(name: String) = (values[name] as Number).toDouble()
  override fun getString(name: String) = values[name] as String?
  override fun getMap(name: String) = values[name] as ReadableMap?
  override fun toHashMap() = HashMap(values.mapValues { plain(it.value) })

  override fun putNull(key: String) { values[key] = null }
  override fun putBoolean(key: String, value: Boolean) { values[key] = value }
  override fun putDouble(key: String, value: Double) { values[key] = value }
  override fun putInt(key: String, value: Int) { values[key] = value.toDouble() }
  override fun putString(key: String, value: String?) { values[key] = value }
  override fun putMap(key: String, value: ReadableMap?) { values[key] = value }
  internal fun put(key: String, value: Any?) { values[key] = value }
  override fun toString() = toHashMap().toString()
}

class JavaOnlyArray : WritableArray {
  private val values = ArrayList<Any?>()

  override fun size() = values.size
  override fun getType(index: Int) = typeOf(values[index])
  override fun getMap(index: Int) = values[index] as ReadableMap?
  override fun toArrayList() = ArrayList(values.map(::plain))
  override fun pushMap(map: ReadableMap?) { values.add(map) }
  internal fun push(value: Any?) { values.add(value) }
  override fun toString() = toArrayList().toString()
}

object Arguments {
  /**
   * Gives a JavaOnlyMap here, where React Native's Arguments gives a WritableNativeMap backed by
   * native code; createArray and the makeNative methods likewise give Java-only values.
   */
  @JvmStatic
  fun createMap(): WritableMap = JavaOnlyMap()

  @JvmStatic
  fun createArray(): WritableArray = JavaOnlyArray()

  @JvmStatic
  fun makeNativeMap(map: Map<String, Any?>): WritableMap =
    JavaOnlyMap().apply { map.forEach { (key, value) -> put(key, native(value)) } }

  @JvmStatic
  fun makeNativeArray(list: List<*>): WritableArray =
    JavaOnlyArray().apply { list.forEach { push(native(it)) } }

  @Suppress("UNCHECKED_CAST")
  private fun native(value: Any?): Any? = when (value) {
    null, is Boolean, is String, is ReadableMap, is ReadableArray -> value
    is Number -> value.toDouble()
    is Map<*, *> -> makeNativeMap(value as Map<String, Any?>)
    is List<*> -> makeNativeArray(value)
    is Array<*> -> makeNativeArray(value.toList())
    else -> throw IllegalArgumentException("Could not convert ${value.javaClass}")
  }
}
