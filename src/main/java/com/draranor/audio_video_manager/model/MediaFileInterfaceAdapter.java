package com.draranor.audio_video_manager.model;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

/**
 * Writes a MediaFile as {"type": file type, "data": fields of the concrete class} and reads it back
 * as an AudioFile or a VideoFile. The context is never called with MediaFile itself, which would
 * come back here.
 */
public class MediaFileInterfaceAdapter implements JsonSerializer<MediaFile>, JsonDeserializer<MediaFile> {

    private static final String TYPE = "type";
    private static final String DATA = "data";

    @Override
    public JsonElement serialize(MediaFile src, Type typeOfSrc, JsonSerializationContext context) {
        JsonObject jsonObject = new JsonObject();
        jsonObject.addProperty(TYPE, src.getFileType());
        jsonObject.add(DATA, context.serialize(src, src.getClass()));
        return jsonObject;
    }

    @Override
    public MediaFile deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        JsonObject jsonObject = json.getAsJsonObject();
        Class<? extends MediaFile> fileClass = jsonObject.get(TYPE).getAsInt() == AudioFile.TYPE
                ? AudioFile.class : VideoFile.class;
        return context.deserialize(jsonObject.get(DATA), fileClass);
    }
}
