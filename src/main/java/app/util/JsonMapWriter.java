/*
 * Serializes a string-to-string map as one flat JSON object appended to a caller's builder,
 * escaping keys and values through escape.
 */
package app.util;

import java.util.HashMap;

/**
 * Class which allows you to write a HashMap with {key => value, ...} in Json format.
 */
public class JsonMapWriter {

    /**
     * This function will append a json object with the format {"key":"value", ...} to the passed
     * in string builder.
     */
    public static void appendJsonObject(StringBuilder strBuilder, HashMap<String, String> map) {
        strBuilder.append("{");
        boolean firstItem = true;
        // Entries come out in HashMap iteration order; a comma precedes every entry but the first,
        // and an empty map gives {}.
        for (String key : map.keySet()) {
            if (!firstItem) {
                strBuilder.append(",");
            } else {
                firstItem = false;
            }
            String value = map.get(key);
            strBuilder.append("\"").append(escape(key)).append("\":");
            // A null value becomes the JSON literal null rather than a quoted string.
            if (value == null) {
                strBuilder.append("null");
            } else {
                strBuilder.append("\"").append(escape(value)).append("\"");
            }
        }
        strBuilder.append("}");
    }

    private static String escape(String s) {
        if (s == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '"': sb.append("\\\""); break;
                case '\\': sb.append("\\\\"); break;
                case '\n': sb.append("\\n"); break;
                case '\r': sb.append("\\r"); break;
                case '\t': sb.append("\\t"); break;
                default:
                    if (c < 0x20) {
                        sb.append(String.format("\\u%04x", (int) c));
                    } else {
                        sb.append(c);
                    }
            }
        }
        return sb.toString();
    }
}
