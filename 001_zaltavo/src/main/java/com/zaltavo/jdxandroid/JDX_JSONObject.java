package com.zaltavo.jdxandroid;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 *  
 * JDX_JSONObject is a JSON class representation that makes use of 
 * an EnhancedJSONObject to provide get/put methods along with
 * several utility methods.
 *  
 * <p> Attributes declared as public fields of a JDX_JSONObject type (or an
 *  array of such a type) in a subclass are converted to and from their
 *  JSON representation by getAttribValue and setAttribValue.
 *  
 */
public abstract class JDX_JSONObject {

	/* The underlying JSON object, if one was supplied. */
	transient JSONObject jsonObject;
	
	/* Holds the data of this object. */
	transient EnhancedJSONObject enhancedObject;
	
	/** Used for efficiently caching attribs->type map per class name. */
	private static transient HashMap<String, HashMap<String, AttribInfo>> attribCache
		= new HashMap<String, HashMap<String, AttribInfo>>();

	/** fully qualified java name of the current class. */
	private transient String className;

	/**
	 * Constructor: creates an empty instance of JDX_JSONObject subclass.
	 * This constructor uses EnhancedJSONObject for handling data.
	 * 
	 */
	public JDX_JSONObject() {
		// The class name keys the static attribCache, so every instance of a subclass shares one
		// set of field lookups.
		this.className = getClass().getName();
		jsonObject = null;
		enhancedObject = new EnhancedJSONObject();
	}

	/**
	 * Constructor: creates a JDX_JSONObject instance using the supplied jsonObject
	 * Creates an EnhancedJSONObject based on the given JSONObject.
	 * 
	 * @param jsonObject
	 */
	public JDX_JSONObject(JSONObject jsonObject) throws JSONException {
		this.className = getClass().getName();
		// setJSONObject sets both jsonObject and enhancedObject, so this constructor never leaves
		// enhancedObject null.
		this.setJSONObject(jsonObject);
	}
	
	/**
	 *  Sets the underlying JSON object to be the one supplied.
	 *  Also, initializes the underlying EnhancedJSONObject instance.
	 *  Any previous contents of enhanced object are destroyed
	 */
	public void setJSONObject(JSONObject jsonObject) throws JSONException {
		this.jsonObject = jsonObject;
		// A null JSON object gives an empty enhanced object, and getJSONObject then builds its
		// result from that.
		if (jsonObject == null) {
			enhancedObject = new EnhancedJSONObject();
		} else {
			enhancedObject = new EnhancedJSONObject(jsonObject);
		}
	}
	
	/**
	 * Returns value of attrib. See EnhancedJSONObject.get
	 * 
	 * @param attribName
	 * @return attribValue
	 * @throws JSONException
	 */
	public Object get(String attribName) throws JSONException {
		return enhancedObject.get(attribName);
	}
	
	/**
	 * Puts the new value for the given attrib. See EnhancedJSONObject.put
	 * 
	 * @param attribName
	 * @param newValue
	 * @throws JSONException
	 */
	public void put(String attribName, Object newValue) throws JSONException {
		enhancedObject.put(attribName, newValue);
	}
	
	public Object getAttribValueOld(String attribName) throws JSONException {
		return get(attribName);
	}

	public void setAttribValueOld(String attribName, Object newValue)  throws JSONException {
		put(attribName, newValue);
	}

	/**
	 * Returns value of attrib.
	 * 
	 * If this class has a public field with matching name, then the JSON value is
	 * wrapped in instance(s) of that field's JDX_JSONObject type, else the JSON
	 * value is returned as is.
	 * 
	 * @param attribName
	 * @return attribValue
	 * @throws JSONException
	 */
	public Object getAttribValue(String attribName) throws JSONException {
		Object jsonValue = null;
		// On a cache miss buildAttribInfo builds the info and caches it, even when no field
		// matches, and it never returns null.
		AttribInfo attribInfo = findCachedAttribInfo(className, attribName);
		if (attribInfo == null) {
			attribInfo = buildAttribInfo(attribName);			
		}
		// isEnabled is cleared only when this class has a public JDX_JSONObject (or array) field
		// with this name; otherwise the stored value is returned unwrapped.
		if (attribInfo.isEnabled) {
			jsonValue = get(attribName);
			return jsonValue;
		}
		// The attribute is a single JDX_JSONObject; wrap the underlying JSON object
	    if (!attribInfo.skipCheck) {
			// The stored value must be a JSONObject here; any other type fails the cast.
			JSONObject jsObj = (JSONObject)get(attribName);
	    	Object attribVal;
	    	
	    	try{
	    		// Needs an accessible no-argument constructor; if instantiation fails, null is
	    		// returned instead of an exception.
	    		attribVal = (JDX_JSONObject)attribInfo.valueType.newInstance();
	    	}
	    	catch (InstantiationException ie) { // skip the error for this exception
	    		return null;
	    	}
	    	catch (IllegalAccessException ia) {	// skip the error for this exception
	    		return null;
	    	}
	    	
	    	JDX_JSONObject jdxjs = (JDX_JSONObject)attribVal;
			// A new wrapper is built on every call, so two calls never return the same instance.
			jdxjs.setJSONObject(jsObj);
			return jdxjs;
	    }
		// Construct an array corresponding to a JSON array association
		JSONArray jsArr =  (JSONArray)get(attribName);
		if (jsArr != null) {
			int n = jsArr.length();
			// The array is created with the field's component type so callers can cast it to the
			// declared array type, e.g. Foo[].
			JDX_JSONObject[] jdxjsArr = (JDX_JSONObject[])Array.newInstance(attribInfo.valueType, n);
			for(int i = 0; i < n; i++) {
				JSONObject jsObj = (JSONObject)jsArr.get(i);
				JDX_JSONObject jdxjs = null;
				try{
					jdxjs = (JDX_JSONObject)attribInfo.valueType.newInstance();
				}
				catch (InstantiationException ie) {
					throw new JSONException(ie.toString());
				}
				catch (IllegalAccessException ia) {
					throw new JSONException(ia.toString());
				}
				jdxjs.setJSONObject(jsObj);
				jdxjsArr[i] = jdxjs;
			}
			return jdxjsArr;
		}
	    return null;
	}
	
	/**
	 * Sets value for an attrib handling the case when the underlying value is an
	 * association of enhanced objects
	 * 
	 * @param attribName
	 * @param newAttribValue
	 */
	public void setAttribValue(String attribName, Object newAttribValue) throws JSONException {
		AttribInfo attribInfo = findCachedAttribInfo(className, attribName);
		if (attribInfo == null) {
			attribInfo = buildAttribInfo(attribName);			
		}
		// Null is stored unchanged even for attributes backed by a typed field.
		if (attribInfo.isEnabled || newAttribValue == null) {
            put(attribName, newAttribValue); // Handle the case when attribute is enabled or value is null
			return;
		}
		if (!attribInfo.skipCheck) { // This is not a jsonArray
			put(attribName, ((JDX_JSONObject)newAttribValue).getJSONObject());
			return;
		}
		JDX_JSONObject[] jdxjsArr = (JDX_JSONObject[])newAttribValue;
		int n = jdxjsArr.length;
		// An empty array replaces any earlier value of the attribute with an empty JSON array.
		if (n > 0) {
			JSONArray jsArr = new JSONArray();
			for (int i = 0; i < n; i++) {
				JSONObject js = ((JDX_JSONObject)jdxjsArr[i]).getJSONObject();
				jsArr.put(i, js);
			}
			put(attribName, jsArr);
		} else {
			put(attribName, new JSONArray());
		}
	}
	
	/**
	 * Returns the underlying JSONObject inside this JDX_JSONObject, or a new
	 * JSONObject built from the enhanced object if none was supplied.
	 * 
	 * @return JSONObject
	 */
	public JSONObject getJSONObject() throws JSONException {
		if (this.jsonObject == null) {		
			// The result is parsed from the string form on every call, so later changes to it are
			// not reflected in enhancedObject.
			return new JSONObject(enhancedObject.toString());
		}
		return this.jsonObject;
	}
	
	/**
	 * Returns the enhanced JSONObject inside this JDX_JSONObject
	 * 
	 * @return EnhancedJSONObject
	 */
	public EnhancedJSONObject getEnhancedJSONObject() {
		return this.enhancedObject;
	}
	
	/**
	 * Returns the string representation of underlying 
	 * 	EnhancedJSONObject inside JDX_JSONObject
	 * 
	 * @return string representation
	 */
	@Override
	public String toString() {
		return this.enhancedObject.toString();
	}
	
	/**
	 * Only public fields, including inherited public ones, are found by getField; a missing field
	 * leaves the info unmarked but still cached.
	 */
	private AttribInfo buildAttribInfo(String attribName) {
		// look for a public field with the attribute's name
		AttribInfo info = new AttribInfo();
		Field field = null;
		try {
			field = this.getClass().getField(attribName);
		} catch (SecurityException se) { // skip error for this case
		} catch (NoSuchFieldException nse) { // skip error for this case
		}
		if (field != null && JDX_JSONObject.class.isAssignableFrom(
				field.getType().isArray() ? field.getType().getComponentType() : field.getType())) {
			info.isEnabled = false;
			Class type = field.getType();
			if (type.isArray()) {
				Class containedType = type.getComponentType();
				// For an array field the element type is stored, not the array type.
				info.skipCheck = true;
				info.valueType = containedType;
			} else {
				info.valueType = type;
			}
		}
		addAttributeToCache(className, attribName, info);
		
		return info;
	}
	
	/**
	 * The first lookup for a class creates its empty map and reports a miss.
	 */
	private static AttribInfo findCachedAttribInfo(String _className,
			String _attribName) {
		HashMap<String, AttribInfo> attributeMap = attribCache.get(_className);
		if (attributeMap == null) {
			attributeMap = new HashMap<String, AttribInfo>();
			attribCache.put(_className, attributeMap);
			return null;
		}

		AttribInfo attribInfo = attributeMap.get(_attribName);
		return attribInfo;
	}
	
	private static void addAttributeToCache(String _className,
			String _attribName, AttribInfo _attribInfo) {
		HashMap<String, AttribInfo> attributeMap = attribCache.get(_className);
		if (attributeMap == null) {
			attributeMap = new HashMap<String, AttribInfo>();
			attribCache.put(_className, attributeMap);
		}
		attributeMap.put(_attribName, _attribInfo);

	}
}
