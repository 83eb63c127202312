package com.brarazo.mediapicker.domain.adapter

import android.net.Uri
import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonPrimitive
import com.google.gson.JsonSerializationContext
import com.google.gson.JsonSerializer
import java.lang.reflect.Type

/**
 * Gson adapter for Uri fields: a Uri is written as its string and parsed back.
 */
class UriAdapter : JsonSerializer<Uri>, JsonDeserializer<Uri> {

    override fun serialize(src: Uri, typeOfSrc: Type, context: JsonSerializationContext): JsonElement =
        JsonPrimitive(src.toString())

    override fun deserialize(json: JsonElement, typeOfT: Type, context: JsonDeserializationContext): Uri =
        Uri.parse(json.asString)
}
