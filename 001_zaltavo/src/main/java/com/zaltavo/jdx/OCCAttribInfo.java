/*
 * Implicit attribute whose bound SQL value is replaced on each bind. setSQLValue binds a fresh
 * value, either the current timestamp or the object's version plus one, and records it per object
 * in a weak identity cache. replaceWithNewValue later copies that recorded value onto the object,
 * so it must follow setSQLValue for the same object. setSQLOldValue instead binds the object's
 * current value through the superclass.
 */
package com.zaltavo.jdx;

import com.zaltavo.jx.JXUtilities;

import java.lang.reflect.Field;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;

public class OCCAttribInfo extends ImplicitAttribInfo {
    public static final int OCC_ATTRIB_TYPE_MIN = 0;

    public static final int OCC_ATTRIB_TYPE_TIMESTAMP = 0; // Values are
							   // timestamps
    public static final int OCC_ATTRIB_TYPE_VERSION = 1; // Values are 0, 1, 2,
							 // 3, ... (numeric)

    public static final int OCC_ATTRIB_TYPE_MAX = 1;

    public static final Long Long0 = new Long(0);

    /**
     * Timestamp unless the constructor is given another type.
     */
    int occAttribType = OCC_ATTRIB_TYPE_TIMESTAMP;

    // Records the new value written by setSQLValue for each object
    private WeakIdentityCache valueRecorder = null;

    public OCCAttribInfo(String name, Field theField, boolean timeDeclared,
	    ClassInfo theOwnerClassInfo, int occAttribType,
	    boolean isRDBMSGenerated) {
	super(name, theField, timeDeclared, theOwnerClassInfo);
	this.occAttribType = occAttribType;
	setRDBMSGenerated(isRDBMSGenerated);

	valueRecorder = new WeakIdentityCache();
    }

    public int getOCCAttribType() {
	return occAttribType;
    }

    /**
     * A version field must hold a Long or the cast fails; null counts as 0, so null gives 1 and 4
     * gives 5. Any type other than the two constants yields null.
     */
    public Object createNewValue(Object theObject) throws Exception {
	if (occAttribType == OCC_ATTRIB_TYPE_TIMESTAMP) {
	    return new Timestamp(System.currentTimeMillis());
	} else if (occAttribType == OCC_ATTRIB_TYPE_VERSION) {
	    Long ver = (Long) getValue(theObject);

	    if (ver == null) {
		ver = Long0;
	    }

	    long newVer = ver.longValue() + 1;
	    return (new Long(newVer));
	}

	return null;
    }

    /*
     * Binds a newly created OCC value (a new timestamp or the next version)
     * instead of the object's current value. The new value is recorded so
     * that replaceWithNewValue can later set it on the object.
     */

    @Override
    public void setSQLValue(PreparedStatement s, int attIndex,
	    Object theObject, int debugLevel) throws SQLException,
	    Exception {
	Object newValue = createNewValue(theObject);

	if (debugLevel == 0) {
	    JXUtilities.debugMessage(0,
		    debugLevel, "in OCCAttribInfo:setSQLValue, attribName = "
			    + this.getName() + ", Attrib type = "
			    + this.getTypeName() + " columnName = "
			    + this.getColumnName());
	}

	JDXRTUtil.setSQLValue(s, attIndex, newValue, this.getJDXJavaType(),
		this.getColumnInfo(), debugLevel);

	// Recorded only after the bind succeeds, so a failing bind leaves any earlier recorded value
	// for this object in place.
	valueRecorder.put(theObject, newValue);
    }

    public void setSQLOldValue(PreparedStatement s, int attIndex,
	    Object theObject, int debugLevel) throws SQLException,
	    Exception {
	super.setSQLValue(s, attIndex, theObject, debugLevel);
    }

    public void replaceWithNewValue(Object theObject) throws Exception {
	super.setValue(theObject, valueRecorder.get(theObject));
    }

    @Override
    public void Dump(int debugLevel) {
	JXUtilities.log(" OCC Attrib Name=" + getName()
		+ ", Explicitly Declared =" + isAttribDeclared());
	// Any type other than TIMESTAMP is printed as LCK_VERSION.
	JXUtilities.log(" OCC Attribute type="
		+ (occAttribType == OCC_ATTRIB_TYPE_TIMESTAMP ? "LCK_TIMESTAMP"
			: "LCK_VERSION"));
	super.Dump(debugLevel);
    }

} // OCCAttribInfo
