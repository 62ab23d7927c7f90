/*
 * Gson adapter that stores a Uri as a single JSON string: serialize writes the uri's toString
 * form, and deserialize parses that text back with Uri.parse, so a stored uri round-trips through
 * its text.
 */
package com.draranor.audio_video_manager.model;

import android.net.Uri;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

/**
 * Stores a Uri as its string form in the batch queue's JSON.
 */
public class UriInterfaceAdapter implements JsonSerializer<Uri>, JsonDeserializer<Uri> {

    @Override
    public JsonElement serialize(Uri src, Type typeOfSrc, JsonSerializationContext context) {
        return new JsonPrimitive(src.toString());
    }

    @Override
    public Uri deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        // An element given as a JSON object makes getAsString throw before Uri.parse runs.
        return Uri.parse(json.getAsString());
    }
}
