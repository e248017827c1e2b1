package de.ixririo.gesundernaehrt.service;

import com.google.gson.Gson;

import java.lang.reflect.Type;

/**
 * Turns the JSON text of a web service response into objects.
 */
public class JsonWrapper {

    /**
     * Parses json into an object of the given type, e.g. new TypeToken<FileListObject>(){}.getType().
     * Malformed json throws a JsonSyntaxException; an empty text gives null.
     */
    public static Object objectFromJSON(Type type, String json) {
        return new Gson().fromJson(json, type);
    }
}
