package com.velvatia.util;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Helpers for reading and joining values of the Android JSON library.
 */
public class JSONUtils {
    /**
     * Reads a value as a string and parses it as a double.
     * @param jso  the JSONObject to read
     * @param key  the key to get the value for
     * @param def  default to fallback to if the key is missing
     * @return primitive double value
     */
    public static final double optDouble(JSONObject jso, String key, double def) {
        // optString also turns numeric values into text, so both "1.5" and 1.5 parse. A value
        // present but not numeric throws NumberFormatException.
        String val = jso.optString(key, null);
        if (val != null) {
            return Double.parseDouble(val);
        }
        return def;
    }

    /**
     * Reads a value as a string and parses it as a Float.
     * @param jso  the JSONObject to read
     * @param key  the key to get the value for
     * @param def  default to fallback to if the key is missing
     * @return Float value
     */
    public static final Float optFloat(JSONObject jso, String key, Float def) {
        // Same rules as optDouble, but returns a boxed Float, so the default may be null.
        String val = jso.optString(key, null);
        if (val != null) {
            return Float.valueOf(val);
        }
        return def;
    }

    /**
     * Joins the array with commas and strips all double quotes.
     * @param array  the array to join, may be null
     * @return String version of array without quotes
     * @throws JSONException if joining the array fails
     */
    public static final String joinUnquoted(JSONArray array) throws JSONException {
        if (array == null)
            return null;
        int len = array.length();
        if (len == 0)
            return "";
        // For example, ["a","b"] joins to "a,b". Quote characters inside the values are removed as
        // well.
        // The values are joined as text, not JSON, so "a/b" stays "a/b" rather than "a\/b".
        StringBuilder joined = new StringBuilder(array.optString(0));
        for (int i = 1; i < len; i++) joined.append(',').append(array.optString(i));
        return joined.toString().replaceAll("\"","");
    }

}
