package com.bellalia.retrofit2;

import java.io.File;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.RequestBody;

/**
 * The parts of a multipart request. Values are text parts (String.valueOf; a null value is left
 * out), files are file parts named after the key with the file's own name.
 */
public class MultipartParams {

    private static final MediaType TEXT = MediaType.parse("text/plain; charset=utf-8");

    private final Map<String, RequestBody> map;

    private MultipartParams(Builder builder) {
        this.map = builder.map;
    }

    public Map<String, RequestBody> getMap() {
        return map;
    }

    public static class Builder {

        private final Map<String, RequestBody> map = new HashMap<>();

        public Builder add(String key, Object value) {
            if (value != null) {
                map.put(key, RequestBody.create(TEXT, String.valueOf(value)));
            }
            return this;
        }

        /**
         * Retrofit writes a PartMap key as name="key", so the file name is carried in the key.
         */
        public Builder addFile(String key, File file) {
            if (file != null) {
                String type = URLConnection.guessContentTypeFromName(file.getName());
                MediaType mediaType = MediaType.parse(type == null ? "application/octet-stream" : type);
                map.put(key + "\"; filename=\"" + file.getName(), RequestBody.create(mediaType, file));
            }
            return this;
        }

        public MultipartParams build() {
            return new MultipartParams(this);
        }
    }
}
