// Stand-in for the Flutter engine's StandardMethodCodec (io.flutter.plugin.common). It does not
// produce bytes; it copies a value into the types the standard codec can carry and refuses the
// others, as the real codec does when it meets an unsupported value.
package io.flutter.plugin.common;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class StandardMethodCodec {
    public static final StandardMethodCodec INSTANCE = new StandardMethodCodec();

    private StandardMethodCodec() {
    }

    public Object encode(Object value) {
        if (value == null || value instanceof String || value instanceof Boolean
                || value instanceof Integer || value instanceof Long || value instanceof Double
                || value instanceof byte[] || value instanceof int[] || value instanceof long[]
                || value instanceof double[]) {
            return value;
        }
        if (value instanceof Short || value instanceof Byte) {
            return ((Number) value).intValue();
        }
        if (value instanceof Float) {
            return ((Float) value).doubleValue();
        }
        if (value instanceof List) {
            List<Object> copy = new ArrayList<>();
            for (Object item : (List<?>) value) {
                copy.add(encode(item));
            }
            return copy;
        }
        if (value instanceof Map) {
            Map<Object, Object> copy = new HashMap<>();
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                copy.put(encode(entry.getKey()), encode(entry.getValue()));
            }
            return copy;
        }
        // The real codec also accepts BigInteger and any CharSequence, such as a StringBuilder;
        // this stub throws for them.
        throw new IllegalArgumentException("Unsupported value: " + value + " of type " + value.getClass());
    }
}
