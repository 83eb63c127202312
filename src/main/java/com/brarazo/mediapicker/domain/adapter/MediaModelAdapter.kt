package com.brarazo.mediapicker.domain.adapter

import com.brarazo.mediapicker.domain.model.AudioItem
import com.brarazo.mediapicker.domain.model.FilterOption
import com.brarazo.mediapicker.domain.model.ImageItem
import com.brarazo.mediapicker.domain.model.VideoItem
import com.google.gson.Gson
import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParseException
import com.google.gson.JsonSerializationContext
import com.google.gson.JsonSerializer
import java.lang.reflect.Type

/**
 * Gson adapter for fields declared as FilterOption. It writes {"type": <class>, "data": <fields>}
 * so that an AudioItem, VideoItem or ImageItem is restored as that class. JSON without a type tag
 * is read as a plain FilterOption.
 */
class MediaModelAdapter : JsonSerializer<FilterOption>, JsonDeserializer<FilterOption> {

    // A separate Gson, so writing the fields does not come back into this adapter.
    private val gson = Gson()

    override fun serialize(src: FilterOption, typeOfSrc: Type, context: JsonSerializationContext): JsonElement {
        val json = JsonObject()
        json.addProperty(KEY_TYPE, src.javaClass.simpleName)
        json.add(KEY_DATA, gson.toJsonTree(src, src.javaClass))
        return json
    }

    override fun deserialize(json: JsonElement, typeOfT: Type, context: JsonDeserializationContext): FilterOption {
        if (!json.isJsonObject) throw JsonParseException("Media model is not an object: $json")
        val obj = json.asJsonObject
        val type = obj.get(KEY_TYPE)?.takeIf { it.isJsonPrimitive }?.asString
            ?: return gson.fromJson(obj, FilterOption::class.java)
        val cls = when (type) {
            AudioItem::class.java.simpleName -> AudioItem::class.java
            VideoItem::class.java.simpleName -> VideoItem::class.java
            ImageItem::class.java.simpleName -> ImageItem::class.java
            FilterOption::class.java.simpleName -> FilterOption::class.java
            else -> throw JsonParseException("Unknown media model type: $type")
        }
        return gson.fromJson(obj.get(KEY_DATA), cls)
    }

    private companion object {
        const val KEY_TYPE = "type"
        const val KEY_DATA = "data"
    }
}
