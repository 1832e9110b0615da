package com.bellalia.retrofit2;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.google.gson.TypeAdapter;
import com.google.gson.annotations.JsonAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;

/**
 * The server's envelope: {"status": int, "message": string, "data": any, "polylines": [string]}.
 * data and polylines are kept as strings (a JSON value as its JSON text, a JSON string as its
 * value) and parsed on demand.
 */
public class CommonResponse {

    private int status;
    private String message;
    @JsonAdapter(RawJson.class)
    private String data;
    @JsonAdapter(RawJson.class)
    private String polylines;

    public int getStatus() {
        return status;
    }

    public String getMessage() {
        return message;
    }

    public String getData() {
        return data;
    }

    public <T> T toResponseModel(Class<T> classOfT) {
        return new Gson().fromJson(data, classOfT);
    }

    public <T> T toResponsePolyline(Class<T> classOfT) {
        return new Gson().fromJson(polylines, classOfT);
    }

    /**
     * Reads any JSON value into a String.
     */
    static class RawJson extends TypeAdapter<String> {

        @Override
        public void write(JsonWriter out, String value) throws IOException {
            out.jsonValue(value);
        }

        @Override
        public String read(JsonReader in) throws IOException {
            JsonElement element = new JsonParser().parse(in);
            if (element.isJsonNull()) {
                return null;
            }
            return element.isJsonPrimitive() ? element.getAsString() : element.toString();
        }
    }
}
