/*
 * Wraps each value in a JSON object that holds its runtime class name under "class" and its normal
 * Gson form under "data". Deserializing reads the name back, loads that class and lets Gson fill
 * it from "data", so values typed by a base class come back as their own subclasses. Only JSON
 * written in this shape can be read back.
 */
package com.ericsson.uecontrol.core.util;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

/**
 * Gson adapter for an abstract element type: every element is written with the name of its
 * concrete class, so that reading builds the same subclass again.
 */
public class AbstractElementAdapter<T> implements JsonSerializer<T>, JsonDeserializer<T> {
    private static final String CLASS_NAME = "class";
    private static final String DATA = "data";

    @Override
    public JsonElement serialize(T src, Type typeOfSrc, JsonSerializationContext context) {
        JsonObject obj = new JsonObject();
        obj.addProperty(CLASS_NAME, src.getClass().getName());
        // Serialized as its concrete class rather than typeOfSrc, so fields declared only by the
        // subclass are written too.
        obj.add(DATA, context.serialize(src, src.getClass()));
        return obj;
    }

    @Override
    public T deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        JsonObject obj = json.getAsJsonObject();
        // Without the name there is no class to build, so the element is rejected rather than
        // guessed.
        if (!obj.has(CLASS_NAME)) {
            throw new JsonParseException("Element has no class name: " + json);
        }
        String className = obj.get(CLASS_NAME).getAsString();
        try {
            // The class must be loadable by name at read time; a renamed or removed class gives
            // the JsonParseException below.
            return context.deserialize(obj.get(DATA), Class.forName(className));
        } catch (ClassNotFoundException e) {
            throw new JsonParseException("Unknown element class: " + className, e);
        }
    }
}
