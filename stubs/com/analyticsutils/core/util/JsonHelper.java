// Stand-in for the outside library com.analyticsutils.core, which can't be had: called members only.
package com.analyticsutils.core.util;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Map;

/**
 * Turns maps into JSON.
 */
public final class JsonHelper {

    private JsonHelper() {
    }

    public static JSONObject toJSON(final Map<String, Object> map) throws JSONException {
        final JSONObject json = new JSONObject();
        for (Map.Entry<String, Object> entry : map.entrySet()) {
            json.put(entry.getKey(), JSONObject.wrap(entry.getValue()));
        }
        return json;
    }
}
