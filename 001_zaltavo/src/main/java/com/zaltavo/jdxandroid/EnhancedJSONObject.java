package com.zaltavo.jdxandroid;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Use this class to easily retrieve values from nested JSONObjects.<br/><br/>
 *
 * <pre class="prettyprint">
 * String s = (String) eBarObj.get("foo.salary.annual");
 * </pre>
 */
public class EnhancedJSONObject extends org.json.JSONObject {
    public EnhancedJSONObject() {
        super();
    }

    /**
     * Copies by serializing srcObj and parsing the text, so later changes to srcObj are not seen
     * here.
     */
    public EnhancedJSONObject(JSONObject srcObj) throws org.json.JSONException {
        super(srcObj.toString());
    }

    /**
     * Get the value object associated with a key, including nested ones.
     * 
     * <b>NOTE:</b>
     * Following keys are all valid:
     * <ul>
     * <li>jobTitle
     * <li>addr
     * <li>salary.hrlyRate
     * <li>salary.beneficiary.name
     * </ul>
     * 
     * @param name The name of the property
     * @return  The object associated with the name or null if there is no such key.
     * @throws JSONException
     */
    public Object get(String name) throws org.json.JSONException {
        if (name == null) {
            throw new org.json.JSONException("Null JSON attribute name.");
        }
        // A literal key that contains dots takes priority over the nested reading. opt returns
        // null instead of throwing when the key is missing.
        Object o = opt(name);
        // First try the key directly
        if (o == null && name.contains(".")) { // Perhaps a nested key
            o = getNested(name);
        }
        return o;
    }

    /*
     * If key is of the form foo, then it is got directly.<br/>
     * If key is of the form salary.annual, then a JSONObject is obtained for salary, and then
     * value of annual is obtained from the JSONObject. If the JSONObject for salary does not exist,
     * then null is returned.
     */
    private Object getNested(String key) throws org.json.JSONException {
        if (key.contains(".")) { // nested key
            int ix = key.indexOf(".");
            // Splits at the first dot: "salary.beneficiary.name" looks up "salary" and recurses on
            // "beneficiary.name". If that value is not a JSONObject, null is returned.
            Object nestedVal = opt(key.substring(0, ix));
            JSONObject nestedObj = nestedVal instanceof JSONObject ? (JSONObject) nestedVal : null;
            if (nestedObj == null) {
                return null;
            }
            String nextKey = key.substring(ix + 1);
            try {
                // Wrapping lets the remainder go through this class's get, so deeper levels also
                // try the literal key first.
                return new EnhancedJSONObject(nestedObj).get(nextKey);
            } catch (JSONException e) {
                throw new org.json.JSONException("Exception while accessing " + nextKey + "; " + e.getMessage());
            }
        } else {
            return get(key);
        }
    }
}
