package com.bellalia.retrofit2;

import java.util.HashMap;
import java.util.Map;

/**
 * The fields of a form (url-encoded) request. Values are sent as their String.valueOf (a JSON
 * object or array as its JSON text); a null value is left out.
 */
public class CommonParams {

    private final Map<String, String> map;

    private CommonParams(Builder builder) {
        this.map = builder.map;
    }

    public Map<String, String> getMap() {
        return map;
    }

    public static class Builder {

        private final Map<String, String> map = new HashMap<>();

        public Builder add(String key, Object value) {
            if (value != null) {
                map.put(key, String.valueOf(value));
            }
            return this;
        }

        public CommonParams build() {
            return new CommonParams(this);
        }
    }
}
