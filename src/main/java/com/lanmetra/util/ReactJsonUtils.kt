/*
 * Converts Gson JSON trees into React Native bridge maps and arrays. convertObject and
 * convertArray call each other for nested objects and arrays, and they pass primitives to
 * putPrimitive or pushPrimitive. toBundle adds a final conversion through Arguments.toBundle.
 * closeQuietly pauses a ReactDelegate and swallows any error.
 */
package com.lanmetra.util

import android.os.Bundle
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.WritableArray
import com.facebook.react.bridge.WritableMap
import com.facebook.react.bridge.WritableNativeArray
import com.facebook.react.bridge.WritableNativeMap
import com.google.gson.JsonArray
import com.google.gson.JsonNull
import com.google.gson.JsonObject
import com.google.gson.JsonPrimitive

class ReactJsonUtils {
    companion object {

        /**
         * Only calls onHostPause. A null delegate does nothing, and any Throwable is ignored.
         */
        fun closeQuietly(instance: com.facebook.react.ReactDelegate?) {
            try {
                instance?.onHostPause()

            } catch (ignored: Throwable) {
            }
        }


        fun toBundle(json: JsonObject): Bundle {
            return Arguments.toBundle(convertObject(json))
        }

        fun convertObject(jsonObject: JsonObject): WritableMap {
            val writableMap = WritableNativeMap()
            val keys = jsonObject.keySet()
            for (key in keys) {
                val element = jsonObject.get(key)

                // JSON null becomes an explicit null entry, so the key stays present in the map.
                when (element) {
                    is JsonObject -> writableMap.putMap(key, convertObject(element))
                    is JsonArray -> writableMap.putArray(key, convertArray(element))
                    is JsonPrimitive -> putPrimitive(writableMap, key, element)
                    is JsonNull -> writableMap.putNull(key)
                }
            }
            return writableMap
        }

        private fun convertArray(array: JsonArray): WritableArray {
            val writableArray = WritableNativeArray()


            // Element order is kept, with nested arrays and objects converted recursively.
            for (i in 0 until array.size()) {
                val element = array.get(i)

                when (element) {
                    is JsonObject -> writableArray.pushMap(convertObject(element))
                    is JsonArray -> writableArray.pushArray(convertArray(element))
                    is JsonPrimitive -> pushPrimitive(writableArray, element)
                    is JsonNull -> writableArray.pushNull()
                }
            }

            return writableArray
        }

        private fun putPrimitive(
            writableMap: WritableMap,
            key: String,
            primitive: JsonPrimitive
        ) {
            when {
                primitive.isBoolean -> writableMap.putBoolean(key, primitive.asBoolean)
                primitive.isNumber -> {
                    // Only a Number held as an Int takes the int path. Any other Number, such as a
                    // Long or a lazily parsed number, is stored as a double, so a Long of 3
                    // becomes 3.0 and very large longs can lose precision.
                    val value = primitive.asNumber
                    if (value is Int) {
                        writableMap.putInt(key, value)
                    } else {
                        writableMap.putDouble(key, value.toDouble())
                    }

                }
                primitive.isString -> writableMap.putString(key, primitive.asString)
                else ->
                    writableMap.putString(key, primitive.toString())
            }
        }

        /**
         * Same number rules as putPrimitive, but it appends to an array instead of setting a key.
         */
        private fun pushPrimitive(writableArray: WritableArray, primitive: JsonPrimitive) {
            when {
                primitive.isBoolean -> writableArray.pushBoolean(primitive.asBoolean)
                primitive.isNumber -> {
                    val value = primitive.asNumber
                    if (value is Int) {
                        writableArray.pushInt(value)
                    } else {
                        writableArray.pushDouble(value.toDouble())
                    }

                }
                primitive.isString -> writableArray.pushString(primitive.asString)
                else ->
                    writableArray.pushString(primitive.toString())
            }
        }
    }
}
