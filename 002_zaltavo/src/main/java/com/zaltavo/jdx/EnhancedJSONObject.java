/*
 * A JSONObject whose get also accepts dotted paths such as "a.b.c". It walks nested objects one
 * segment at a time, and returns null instead of throwing for a missing key.
 */
package com.zaltavo.jdx;

import org.json.JSONException;
import org.json.JSONObject;

public class EnhancedJSONObject extends JSONObject
{
    public EnhancedJSONObject() {
        super();
    }
   
    /**
     * Copies by serializing the source to text and parsing it again, so nested objects in the copy
     * are separate instances.
     */
    public EnhancedJSONObject(JSONObject jSONObject) throws JSONException	{
        super(jSONObject.toString());
    }

    public Object get(String name) throws JSONException {
        if (name == null) {
            throw new JSONException("Null JSON attribute name.");
        }

        Object result = opt(name);

        // A literal key that contains a dot is found by opt first. Only when that lookup gives
        // nothing is the name treated as a path.
        if ((result == null) && name.contains(".")) {
            result = getNestedValue(name);
        }

        return result;
    }

    /**
     * For "a.b.c", "a" must hold a JSONObject, and the rest, "b.c", is looked up in a wrapped copy
     * of it. Any other value under "a" gives null.
     */
    private Object getNestedValue(String name) throws JSONException {
        if (name.contains(".") ) {
            int dotPos = name.indexOf(".");
            Object nestedValue = opt(name.substring(0, dotPos));
            JSONObject nestedObject = nestedValue instanceof JSONObject ? (JSONObject) nestedValue : null;
            if (nestedObject == null) {
                return null;
            }

            String nestedName = name.substring(dotPos + 1);
            try {
                EnhancedJSONObject ejson = new EnhancedJSONObject(nestedObject);
                return ejson.get(nestedName);
            } catch (JSONException e) {
                throw new JSONException("Exception while accessing " + nestedName + "; " + e.getMessage());
            }
        }
        // Reached only for names without a dot, which get already tried directly.
        return get(name);
    }
}
