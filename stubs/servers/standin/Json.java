/*
 * Parses JSON objects to maps through Gson, rejecting other text with IllegalArgumentException,
 * and writes values keeping nulls and printing whole doubles as integers.
 */
package standin;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializer;
import java.util.Map;

/**
 * Stand-in servers' JSON, through Gson: parse to Map / List / String / Double / Boolean / null, and
 * write those (plus other Numbers; whole doubles as integers) back.
 */
public final class Json {
    private static final JsonSerializer<Number> WHOLE = (n, type, context) -> {
        double d = n.doubleValue();
        return d == Math.rint(d) && Math.abs(d) < 1e15 ? new JsonPrimitive((long) d) : new JsonPrimitive(n);
    };
    private static final Gson GSON = new GsonBuilder().serializeNulls().disableHtmlEscaping()
            .registerTypeAdapter(Double.class, WHOLE).registerTypeAdapter(Float.class, WHOLE).create();

    private Json() {
    }

    @SuppressWarnings("unchecked")
    public static Map<String, Object> parseObject(String text) {
        Object v;
        try {
            v = GSON.fromJson(text, Object.class);
        } catch (JsonParseException e) {
            throw new IllegalArgumentException(e.getMessage(), e);
        }
        if (!(v instanceof Map)) throw new IllegalArgumentException("not a JSON object");
        return (Map<String, Object>) v;
    }

    public static String write(Object v) {
        return GSON.toJson(v);
    }
}
