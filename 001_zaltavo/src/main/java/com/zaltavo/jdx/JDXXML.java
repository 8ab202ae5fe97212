package com.zaltavo.jdx;

import com.zaltavo.jx.JXUtilities;

import java.io.StringWriter;
import java.lang.reflect.Array;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

/**
 * Serializes mapped persistent objects, arrays and Vectors into XML text. Output builds up in one
 * StringWriter that always starts with the XML header. When collecting, each finished chunk is
 * moved into xmlList.
 */
public class JDXXML {
    DatabaseInfo databaseInfo;
    /**
     * Holds every object already serialized by this instance. The table is never cleared here, so
     * an object passed again in a later call is skipped as well.
     */
    Hashtable visitedObjects;
    long planId = 0;
    Integer visitedMarker = new Integer(1);
    JDXPlan plan;
    int debugLevel;

    List xmlList;
    StringWriter writer;

    // XML header;
    static String xmlHeader = "<?xml version=\"1.0\"?>";

    private static String openTag(String tag) {
	return ("<" + tag + ">");
    }

    private static String closeTag(String tag) {
	return ("</" + tag + ">");
    }

    private static String escapeXml(String s) {
	StringBuffer sb = new StringBuffer(s.length());
	for (int i = 0; i < s.length(); i++) {
	    char c = s.charAt(i);
	    switch (c) {
	    case '&': sb.append("&amp;"); break;
	    case '<': sb.append("&lt;"); break;
	    case '>': sb.append("&gt;"); break;
	    case '"': sb.append("&quot;"); break;
	    case '\'': sb.append("&apos;"); break;
	    default: sb.append(c);
	    }
	}
	return sb.toString();
    }

    public JDXXML(DatabaseInfo databaseInfo, int debugLevel) {
	this.databaseInfo = databaseInfo;
	this.visitedObjects = new Hashtable();
	this.plan = new JDXPlan(this.databaseInfo, debugLevel);
	this.debugLevel = debugLevel;
	xmlList = new ArrayList();

	resetWriter();
    }

    public void setupPlan(long planId, List xmlInputActions) throws Exception {
	this.planId = planId;
	plan.setupPlan(planId, xmlInputActions);
    }

    /**
     * Returns the shared xmlList when collectXML is true, otherwise null. The list keeps growing
     * across calls. A null obj, such as a null element of an array, emits nothing and returns null.
     */
    public List xmlize(Object obj, boolean collectXML)
	    throws SQLException, Exception {

	// A repeat visit emits nothing and returns null, which stops reference cycles. Hashtable
	// matches keys by equals/hashCode, so equal but distinct objects also count as visited.
	if (obj == null || visitedObjects.get(obj) != null) {
	    return null;
	}
	visitedObjects.put(obj, visitedMarker);

	Class objClass = obj.getClass();
	String className = objClass.getName();
	className = plan.getMappedName(className);
	ClassInfo classInfo;

	// Each element is serialized with collecting off, then flushed or collected here. When
	// collecting, every element becomes its own chunk and each chunk starts with the header.
	if (objClass.isArray()) {

	    if (JXUtilities.isPrimitivePrime(objClass.getComponentType()) == true) {
		throw new Exception(
			"Can't xmlize an array of primitive values");
	    }

	    for (int i = 0; i < Array.getLength(obj); i++) {
		Object elementObject = Array.get(obj, i);

		xmlize(elementObject, false);
		collectOrFlush(collectXML);
	    } // for
	    if (collectXML) {
		return xmlList;
	    } else {
		return null;
	    }
	} // if array

	// The test uses the mapped name, so a subclass of Vector is not treated as a collection here
	// and must be a mapped class instead.
	if (className.equalsIgnoreCase("java.util.Vector")) {
	    Vector anArray = (Vector) obj;

	    for (int i = 0; i < anArray.size(); i++) {
		Object elementObject = anArray.elementAt(i);

		xmlize(elementObject, false);
		collectOrFlush(collectXML);
	    } // for i

	    if (collectXML) {
		return xmlList;
	    } else {
		return null;
	    }
	} // if vector

	/* Base case */

	if ((classInfo = databaseInfo.getClassInfo(className)) == null) {
	    String em = "Non-initialized class for JDX: " + className;
	    throw new Exception(em);
	}

	writer.write("<" + (className + " ")); // Open the tag

	JXUtilities.debugMessage(
		1,
		debugLevel,
		("in JDXXML, className = " + className));

	// Output attribute names and values into the XML string
	for (Enumeration e = classInfo.getAttribs(); e.hasMoreElements();) {
		AttribInfo attribute = (AttribInfo) e.nextElement();
	    String attName = attribute.getName();
	    Object value = attribute.getValue(obj);

	    // A null attribute is written as the text "null", which reads the same as a string value
	    // "null".
	    if (value == null) {
		value = "null";
	    }
	    writer.write(attName);
	    writer.write("=");
	    writer.write("\"");
	    writer.write(escapeXml(value.toString()));
	    writer.write("\" ");
	}

	writer.write(">"); // Closed the tag

	// follow embedded complex object attributes
	for (Enumeration complex = classInfo.getEmbeddedComplexAttribs(); complex
		.hasMoreElements();) {
		ComplexAttribInfo cAtt = (ComplexAttribInfo) complex
		    .nextElement();

		// Embedded values are written inline as toString() text, and only for attributes the plan
		// says to follow.
		if (plan.follow(className, cAtt.getName()) == true) {
		    String cAttName = cAtt.getName();
		    Object value = cAtt.getValue(obj);

		    if (value == null) {
			value = "null";
		    }
		    writer.write(openTag(cAttName));
		    writer.write(escapeXml(value.toString()));
		    writer.write(closeTag(cAttName));
		}
	}

	// follow by-value referenced objects
	for (Enumeration complex = classInfo
		.getByValueReferencedComplexAttribs(); complex
		.hasMoreElements();) {
		ComplexAttribInfo cAtt = (ComplexAttribInfo) complex
		    .nextElement();

	    Object cValue = cAtt.getValue(obj);
	    String cAttName = cAtt.getName();

	    // The element tag is always written. It stays empty when the reference is null or not
	    // followed.
	    writer.write(openTag(cAttName));

	    if ((cValue != null)
		    && (plan.follow(className, cAtt.getName()) == true)) {
		// Nested objects go into the same writer with collecting off, so they end up inside this
		// object's chunk.
		xmlize(cValue, false);
	    }

	    writer.write(closeTag(cAttName));
	} // for

	// closing the tag
	writer.write(closeTag(className));

	collectOrFlush(collectXML);

	if (collectXML) {
	    return xmlList;
	}

	return null;
    } // xmlize

    /*
     * The overall strategy for constructing the XML string is to build a
     * StringWriter and append to it as and when objects or object attributes
     * are encountered during the navigation.
     */

    private void resetWriter() {
	writer = new StringWriter();
	writer.write(xmlHeader);

    }
    /* collects the XML in a list: XML elements are chunks of XML payloads */
    private List collectOrFlush(boolean collect) {
	// Retain the XML separately in each result
	if (collect) {
	    xmlList.add(writer.toString());
	    resetWriter();
	    return xmlList;
	} else {
	    writer.flush();
	    return null;
	}
    }

} // class JDXXML
