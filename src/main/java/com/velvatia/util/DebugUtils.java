/*
 * Debug helpers: one renders intent extras as text, the other logs a long string in pieces of at
 * most chunkSize characters.
 */
package com.velvatia.util;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

public class DebugUtils {
    /**
     * Example: a single extra a=1 gives 'a=1{java.lang.Integer}'; no extras bundle gives [null],
     * and an empty one gives ''.
     */
    public static String intentExtrasToString(Intent i) {
        Bundle extras = i.getExtras();

        if (extras == null)
            return "[null]";

        StringBuilder out = new StringBuilder("'");

        for (String k : extras.keySet()) {
            Object val = extras.get(k);

            // Separator only between entries, after the opening quote
            if (out.length() > 1)
                out.append(", ");
            out.append(k).append("=").append(val).append("{");

            if (val == null)
                out.append("null");
            else
                out.append(val.getClass().getName());

            out.append("}");
        }

        out.append("'");
        return out.toString();
    }

    /**
     * chunkSize must be at least 1 for the loop to advance; e.g. "abcde" with 2 logs ab, cd, e,
     * and an empty string logs nothing.
     */
    public static void logChunks(String TAG, String toLog, int chunkSize) {
        int lastPos = 0;
        int length = toLog.length();

        while (lastPos < length) {
            int endPos = Math.min(lastPos + chunkSize, length);
            Log.d(TAG, toLog.substring(lastPos, endPos));
            lastPos = endPos;
        }
    }
}
