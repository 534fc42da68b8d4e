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
        // Entries come out in HashMap iteration order; an empty map gives "{}".
        for (String key : map.keySet()) {
            if (!firstItem) {
                strBuilder.append(",");
            } else {
                firstItem = false;
            }
            String value = map.get(key);
            strBuilder.append("\"").append(key).append("\":");
            // A null value becomes the JSON literal null, not the string "null".
            if (value == null) {
                strBuilder.append("null");
            } else {
                strBuilder.append("\"").append(value).append("\"");
            }
        }
        strBuilder.append("}");
    }
}
