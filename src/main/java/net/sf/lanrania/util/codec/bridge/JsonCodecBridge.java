package net.sf.lanrania.util.codec.bridge;

import java.io.Reader;
import java.util.Map;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

/**
 * JSON through Gson: objects decode as maps, arrays as lists, strings as strings.
 */
public class JsonCodecBridge {
    private final Gson gson = new Gson();

    public Map<String, Object> decodeMap(final Reader reader) {
        return this.gson.fromJson(reader, new TypeToken<Map<String, Object>>() { }.getType());
    }

    public String encode(final Object value) {
        return this.gson.toJson(value);
    }
}
