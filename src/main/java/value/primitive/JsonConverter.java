package value.primitive;

import com.google.gson.Gson;

public final class JsonConverter {

    private final Gson gson = new Gson();

    /**
     * Reads an object of the given class from JSON text; null gives null.
     */
    public <T> T fromJson(Class<T> type, String json) {
        return gson.fromJson(json, type);
    }

    public String toJson(Object value) {
        return gson.toJson(value);
    }
}
