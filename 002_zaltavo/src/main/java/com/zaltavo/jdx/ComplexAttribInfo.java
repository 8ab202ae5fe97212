package com.zaltavo.jdx;

import com.zaltavo.jx.JXUtilities;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

/**
 *  Metadata for a non-primitive attribute. This is used to represent associations,
 *  including inlining that flattens the attributes of the target class into the
 *  owning class.
 *
 */
public class ComplexAttribInfo extends AttribInfo {

// Types of containment specified using the attribContainment property.
//
	public static final int ATTRIB_CONTAINMENT_MIN = 0;
	/**
	 * MIN and MAX bound the range check in setComplex, so a new containment kind must move MAX as
	 * well.
	 */
	public static final int ATTRIB_CONTAINMENT_EMBEDDED = 0;
	public static final int ATTRIB_CONTAINMENT_REFERENCED = 1;
	public static final int ATTRIB_CONTAINMENT_BYVALUE_REFERENCED = 2;
	public static final int ATTRIB_CONTAINMENT_INLINE = 3;
	public static final int ATTRIB_CONTAINMENT_MAX = 3;

// Various flags for performing specific dynamic operations.
//
	public static final int FLAG_REFERENCE_CAST = 0x0001;
	public static final int FLAG_HETEROGENEOUS_TARGET = 0x0002;
	public static final int FLAG_AUTO_INSTANTIATE = 0x0004;

	/**
	 * This is Object.class, used as the parameter type when looking up add(Object) on a Java
	 * collection type.
	 */
	public static final Class<? extends Object> objectClass_ = (new Object()).getClass();

// Source (foreign key) attributes and the named reference key of the target class.
//
	String[] sourceAttribNames;
	AttribInfo[] sourceAttribs;
	String referencedKeyName;

	int attribContainment;
	// Collection types: 0 = none, 1 = array, 2 = Vector, 4 = Java collection.
	int collectionType;
	Method addMethod = null;
	Method toArrayMethod = null;

	protected ReferenceKeyInfo targetKey_;

	String targetClassName;

// This is true if the getter of this attribute returns a java.util.Iterator.
//
	boolean getterReturnsIterator = false;

// Set once the settings of this attribute have been explicitly specified.
//
	boolean explicitSetting = false;

	// Set from FLAG_REFERENCE_CAST.
	boolean referenceCast = false;

	// Set from FLAG_HETEROGENEOUS_TARGET.
	boolean heterogeneousTarget = false;

	// Set from FLAG_AUTO_INSTANTIATE.
	boolean autoInstantiate = false;

// Set when the source or the target key attributes include implicit attributes.
//
	boolean hasImplicitSourceAttribs = false;
	boolean hasImplicitTargetAttribs = false;

	boolean virtualAttrib = false;

// The below deals with join collections.
//
// True if it is a join collection, otherwise false.
//
	boolean joinCollection = false;
//
// JoinCollectionReferenceKeyInfo of the target class, if this is a join collection.
//
	JoinCollectionReferenceKeyInfo joinCollectionReferenceKeyInfo = null;
//
// Join collection attributes of the element view class that point back to the
// local class; they are ignored during join processing.
//
	Vector<String> ignoreClassNames = new Vector<String>();
	Vector<String> ignoreAttribNames = new Vector<String>();

// Attributes that point back to owners of this attribute (inverse relationships).
//
	HashSet<ComplexAttribInfo> inverseTargets = null;
	boolean inverseOwner = false; // Set if this is an inverse owning attribute.
	boolean inverseTarget = false; // Is an inverse relationship attribute.
	String inverseOwningAttribName = null;

/**
 * Creates the attribute info for a declared field.
 */
public ComplexAttribInfo(String attribName, Field field, int attribContainment_) {
	super(attribName, field);

	sourceAttribNames = null;
	sourceAttribs = null;
	referencedKeyName = null;

	attribContainment = attribContainment_;

	collectionType = 0;

	targetKey_ = null;
	targetClassName = null;

	getterReturnsIterator = false;
	Method m;
	if (null != (m = super.getGetterMethod())) {
		// The return type is compared by name, so only a getter declared to return exactly
		// java.util.Iterator sets this, not one returning a subtype.
		getterReturnsIterator = m.getReturnType().getName().equals("java.util.Iterator");
	}

	inverseTargets = new HashSet<ComplexAttribInfo>();
}

/**
 * This constructor can be used when the attribute is referred
 * to in an another class but it points to a different class.
 */
public ComplexAttribInfo(String attribName, String targetClassName_) throws Exception {
	super(attribName);

	sourceAttribNames = null;
	sourceAttribs = null;
	referencedKeyName = null;

// Referenced and not a collection by default.
//
	attribContainment = ATTRIB_CONTAINMENT_REFERENCED;
	collectionType = 0;

	targetKey_ = null;

	inverseTargets = new HashSet<ComplexAttribInfo>();

	setTargetClassName(targetClassName_);
}

/**
 * Sets the names of the source attributes that map to the foreign key.
 * The count of these attributes must match the count of attributes
 * in the target reference key.
 */
public void setSourceAttribNames(String[] attribNames_) {
	sourceAttribNames = attribNames_;
}

public String[] getSourceAttribNames() {
	return sourceAttribNames;
}

/**
 * Returns the source attributes (internal)
 */
public AttribInfo[] getSourceAttribs() {
	return sourceAttribs;
}

/**
 * Specifies the named reference key of the associated target.
 */
public void setReferencedKeyName(String referencedKeyName_) {
	// A null argument is ignored, so any earlier key name is kept.
	if (referencedKeyName_ != null) {
		referencedKeyName = referencedKeyName_;
	}
}

public String getReferencedKeyName() {
	return referencedKeyName;
}

/**
 * Returns the reference key of the referenced class.
 */
public ReferenceKeyInfo getTargetKey() {
	return targetKey_;
}

/**
 * Specifies how the values of this attribute are related to those of another.
 */
public void setAttribContaiment(int attribContainment_, ClassInfo localClassInfo) {
	// This tests the old containment before it is overwritten, so switching away from INLINE, or
	// re-applying INLINE, first drops the flattened attributes made earlier. For attribute "addr"
	// every local attribute named "addr.<x>" is removed. The attributes are copied into a Vector
	// first, so removing them does not disturb the walk.
	if (attribContainment == ATTRIB_CONTAINMENT_INLINE) {
	// Remove existing inline attributes.
	//
		ClassInfo classInfo_ = localClassInfo;
		String prefix = getName() + ".";

		Vector<AttribInfo> attribVector = JXUtilities.enumToVector(classInfo_.getAttribs());
		AttribInfo anAttrib; String attribName_;

		for (int i = 0; i < attribVector.size(); i++) {
			anAttrib = attribVector.elementAt(i);
			attribName_ = anAttrib.getName();
			if (attribName_.startsWith(prefix)) {
				classInfo_.removeAttribInfo(attribName_);
			}
		}
	}
	setExplicitSetting(true);
	attribContainment = attribContainment_;
}

public int getAttribContainment() {
	return attribContainment;
}

/**
 * Sets the collection type of this attribute.
 * For a Java collection, the add and toArray methods of the declared type are looked up.
 */
public void setCollectionType(int collectionType_, String className_, boolean toDeriveClass) throws Exception {

	// A single-valued attribute must name its declared type, unless it is a reference cast, the
	// class is being derived, or it is virtual. The flags are read here, so setComplex must set
	// them before calling this.
	if (collectionType_ == 0 && !referenceCast
		&& !toDeriveClass
		&& !virtualAttrib
		&& !className_.equals(getTypeName())) {
			throw new Exception(
				"Exception in ComplexAttribInfo:setCollectionType: Class name " +
				className_ + " does not match the declared class name " + getTypeName() + " !");
	}

	// The lookups happen before collectionType is assigned, so a failed lookup is rethrown and the
	// old collection type stays.
	if (collectionType_ == 4) {
		try {
			Class<?> clazz = this.getType(); // Java collection (returned value) type.
			addMethod = JDXUtil.findMethodInHierarchy(clazz, "add", new Class[] {objectClass_});
			toArrayMethod = JDXUtil.findMethodInHierarchy(clazz, "toArray", null);
		} catch (Exception e) {
			JXUtilities.log("Exception in ComplexAttribInfo:setCollectionType for " +
				getTypeName() + ": " + e.getMessage());
			throw e;
		}
	}

	collectionType = collectionType_;
}

public int getCollectionType() {
	return collectionType;
}

@Override
public boolean isCollection() {
	if (collectionType != 0) {
		return true;
	}
	else {
		return false;
	}
}

public boolean isJavaCollection() {
	if (collectionType == 4) {
		return true;
	}
	else {
		return false;
	}
}

public void setTargetClassName(String targetClassName_) {
	if (targetClassName_ != null) {
		targetClassName = targetClassName_;
	}
}

/**
 * Returns the name of the target class to which the association is made:
 * the explicit target class name, else the class of the target key,
 * else the declared type name.
 */
public String getTargetClassName() {
	// The explicit name wins, then the class of the target key, then the declared type.
	if (targetClassName != null) {
		return targetClassName;
	}
	else if (targetKey_ != null) {
		return targetKey_.getClassInfo().getName();
	}
	return getTypeName();
}

public boolean getterImplementsIterator() {
	return getterReturnsIterator;
}

public String getComplexAttribTypeName() {

	if (isArray()) {
		// An array yields the component class name plus "[]", e.g. "Item" gives "Item[]".
		return getComponentType().getName() + "[]";
	}
	else if (isCollection()) {
		return getTypeName();
	}
	else {
		return getTargetClassName();
	}
}

public void setExplicitSetting(boolean explicitSetting_) {
	explicitSetting = explicitSetting_;
}

public boolean explicitSettingDone() {
	return explicitSetting;
}

public void setReferenceCast(boolean refCast) {
	referenceCast = refCast;
}

public boolean referenceCastDone() {
	return referenceCast;
}

public void setHeterogeneousTarget(boolean flag) {
	heterogeneousTarget = flag;
}

public boolean heterogeneousTarget() {
	return heterogeneousTarget;
}

public void setAutoInstantiate(boolean flag) {
	autoInstantiate = flag;
}

public boolean autoInstantiate() {
	return autoInstantiate;
}

public void setVirtualAttrib(boolean fl) {
	virtualAttrib = fl;
}

public boolean istVirtualAttrib() {
	return virtualAttrib;
}

//
// Adds a virtual inline class.
//
public ClassInfo addInlineClass(String className_, DatabaseInfo databaseInfo) throws Exception {

    TableInfo ti = databaseInfo.addTable(className_);
//  Assume virtual table.
//
    ti.setVirtual(true);
    ClassInfo inlineClassInfo = databaseInfo.addClass(className_, ti);
    inlineClassInfo.setVirtual(true);
    return inlineClassInfo;
}

/**
 * Throws if the target class has no attribute with that name. Otherwise this attribute is
 * registered with the owner, so the owner's updateInverseRelationships reaches it.
 */
public void setupInverseRelationship(ClassInfo targetClassInfo, String inverseOwningAttribName_) throws JDXException {

	ComplexAttribInfo ownerCai = null;
	if (null == (ownerCai = targetClassInfo.getComplexAttribInfo(inverseOwningAttribName_))) {
		throw new JDXException("No owning attribute " + inverseOwningAttribName_ +
			" found in the class " + targetClassInfo.getName());
	}
	ownerCai.recordInverseTarget(this);
	inverseTarget = true;
	this.inverseOwningAttribName = inverseOwningAttribName_;
}

public void recordInverseTarget(ComplexAttribInfo cai) {
	inverseTargets.add(cai);
	inverseOwner = true;
}

public boolean isInverseOwner() {
	return inverseOwner;
}

public boolean isInverseTarget() {
	return inverseTarget;
}

public String getInverseOwningAttributeName() {
	return inverseOwningAttribName;
}

public Object createCollectionObject(List<?> objects) throws Exception {

	if (collectionType == 4) {

	Object collection = null;
	if (addMethod == null) {
		throw new Exception("No add(Object o) method defined for the class " + getTypeName());
	}

	Class<?> clazz = this.getType(); // Java collection (returned value) type.
	// Collection and List are interfaces and cannot be instantiated, so an ArrayList stands in.
	// Any other declared type needs an accessible no-argument constructor.
	if (clazz.getName().equals("java.util.Collection") || clazz.getName().equals("java.util.List")) {
		collection = new ArrayList<Object>();
	}
	else {
		collection = clazz.newInstance();
	}

	// Elements are added through the reflected add in list order.
	for (int i = 0; i < objects.size(); i++) {
		Object[] methodArgs = new Object[1];
		Object obj = objects.get(i);
		methodArgs[0] = obj;

		addMethod.invoke(collection, methodArgs);
	}
	return collection;
 	}
	else if (collectionType == 2) {

	  // A Vector attribute gets a new Vector holding the same elements. Other types get the passed
	  // list itself.
	  return new Vector<Object>(objects);
	}
	else {
	  return objects;
	}
}

public Object[] getArrayFromCollection(Object collection) throws Exception {

	if (collectionType == 4) {

	if (toArrayMethod == null) {
		throw new Exception("No toArray() method defined for the class " + getTypeName());
	}
	// A null argument array calls the no-argument toArray.
	return (Object[])toArrayMethod.invoke(collection, (Object[])null);
  }
  else {
	throw new Exception("ComplexAttribInfo:getArrayFromCollection called for non-collection object of the class " + getTypeName());
  }
}

public boolean joinCollection() {
	return joinCollection;
}

public JoinCollectionReferenceKeyInfo getJoinCollectionReferenceKeyInfo() {
	return joinCollectionReferenceKeyInfo;
}

/**
 * Returns null when this is not a join collection or the attribute holds no value. Otherwise it
 * returns one new join object per target element, in the same order, so index i pairs join object
 * i with target i.
 */
public Object[] getJoinObjects(Object localObject) throws Exception {

	if (!joinCollection()) return null;

// Get all target elements.
//
	Object[] targetObjs = getTargetObjectsInArray(getValue(localObject));
 	if (targetObjs == null) return null;

// Create the required join array.
//
	Object newArray = null; Object joinAttribObject = null;
	int length = targetObjs.length;

	// targetKey_ is set here, because setComplex throws for any non-inline, non-embedded attribute
	// that ends without one.
	Class<?> clazz = targetKey_.getClassInfo().getJavaClass();
	newArray = Array.newInstance(clazz, length);

// Instantiate the join objects.
//
	for (int i = 0; i < length; i++) {

		joinAttribObject = clazz.newInstance();
		Array.set(newArray, i, joinAttribObject);
	}

// Update the implicit target key attributes of the new join objects
// with the value of the local object.
//
	updateImplicitTargetAttribs(localObject, (Object[])newArray);

// Now update the join key source attributes of the new join objects
// from the corresponding target objects.
//
	AttribInfo[] joinKeyAttribs = joinCollectionReferenceKeyInfo.getJoinKeySourceAttribsInfo();
	Object joinObject = null; Object resourceObj = null;

	for (int i = 0; i < length; i++) {

		joinObject = Array.get(newArray, i);
		resourceObj = targetObjs[i];

		// A null target leaves its join object carrying only the target-key values from the local
		// object.
		if (joinObject == null || resourceObj == null) continue;
		updateImplicitSourceAttribs(joinObject, joinKeyAttribs, resourceObj);
	}
	return (Object[])newArray;
}

public void setupAccessPlan(JDXPlan plan_) {

	// ignoreClassNames and ignoreAttribNames are parallel lists and are always appended together,
	// so index i of one matches index i of the other.
	for (int i = 0; i < ignoreClassNames.size(); i++) {
		plan_.recordIgnoreOption(ignoreClassNames.elementAt(i), ignoreAttribNames.elementAt(i));
	}
}

public void setComplex(DatabaseInfo databaseInfo,
						ClassInfo localClassInfo,
						String targetClassName_,
						String referenceKeyName_,
						int attribContainment_,
						int collectionType_,
						String[] sourceAttribNames_,
						String inverseOwningAttribName_,
						long flags) throws Exception {

	// The flags are decoded before validation because setCollectionType reads referenceCast.
	setExplicitSetting(true);

	setReferenceCast((flags & ComplexAttribInfo.FLAG_REFERENCE_CAST) != 0);
	setHeterogeneousTarget((flags & ComplexAttribInfo.FLAG_HETEROGENEOUS_TARGET) != 0);
	setAutoInstantiate((flags & ComplexAttribInfo.FLAG_AUTO_INSTANTIATE) != 0);

// Do some quick validation.
//
	String end = " for attribute " + getName() +
		" in the class " + localClassInfo.getName();

	if (attribContainment_ < ComplexAttribInfo.ATTRIB_CONTAINMENT_MIN ||
		attribContainment_ > ComplexAttribInfo.ATTRIB_CONTAINMENT_MAX) {
			throw new Exception("In setComplex: attribContainment value " +
								attribContainment_ + " out of range " + end);
	}

	if (collectionType_ < 0 ||
		collectionType_ > 4) {
			throw new Exception("In setComplex: collectionType value " +
								collectionType_ + " out of range " + end);
	}

// The array collection type must agree with the declared type.
//
	boolean isArray_ = false;
	if (collectionType_ == 1) isArray_ = true;

	// Collection type 1 is allowed exactly when the declared field type is an array, and is
	// required then.
	if (isArray_ && !isArray() || !isArray_ && isArray()) {
		throw new Exception("In setComplex: Array specification not correct " + end);
	}

	if (null == targetClassName_) {
		throw new Exception("In setComplex: targetClassName cannot be null " + end + " !");
	}

	// Containment is set before the collection type so earlier inline attributes are removed under
	// the old containment value.
	setAttribContaiment(attribContainment_, localClassInfo);
	setCollectionType(collectionType_, targetClassName_, databaseInfo.revEngg());

// An embedded attribute only needs its target class name.
//
	if (attribContainment_ == ComplexAttribInfo.ATTRIB_CONTAINMENT_EMBEDDED) {

		setTargetClassName(targetClassName_);
		return;
	}

	// This may be null. INLINE then creates a virtual class; every other non-embedded case throws
	// further down.
	ClassInfo targetClassInfo = databaseInfo.getClassInfo(targetClassName_);

	if (inverseOwningAttribName_ != null) {

		// An inverse attribute must be single-valued, because it holds exactly one owner.
		if (collectionType_ != 0) {

			throw new JDXException("In setComplex: Cannot set an INVERSE relationship" + end +
				" because it does not point back to a single owner.");
		}
		setupInverseRelationship(targetClassInfo, inverseOwningAttribName_);
	}

	if (attribContainment_ == ComplexAttribInfo.ATTRIB_CONTAINMENT_INLINE) {

		// An attribute cannot inline its own class.
		if (targetClassName_.equals(localClassInfo.getName())) {
			throw new JDXException("In setComplex: Cannot INLINE a complex attribute of the same class " + targetClassName_ + end);
		}

		if (targetClassInfo == null) {
			targetClassInfo = addInlineClass(targetClassName_, databaseInfo);
		}

		InlineAttribInfo inlineAttrib;
		Vector<AttribInfo> attribVector = JXUtilities.enumToVector(targetClassInfo.getAttribs());
		AttribInfo inlineTargetAttribInfo;
		String inlineAlternateName;

		for (int i = 0; i < attribVector.size(); i++) {
			inlineTargetAttribInfo = attribVector.elementAt(i);
			// The "<attrib>.<target attrib>" name is the prefix setAttribContaiment uses to find
			// and remove these later.
			inlineAlternateName = getName() + "." + inlineTargetAttribInfo.getName();
			if (targetClassInfo instanceof ProtobufHandler) {
				inlineAttrib = new ProtobufInlineAttribInfo(inlineAlternateName, this, inlineTargetAttribInfo, (ProtobufHandler) targetClassInfo);
			}
			else {
				inlineAttrib = new InlineAttribInfo(inlineAlternateName, this, inlineTargetAttribInfo);
			}
			  localClassInfo.addAttribInfo(inlineAttrib);
			}
		// Implicit attributes of the target are flattened the same way as its declared ones.
		attribVector = JXUtilities.enumToVector(targetClassInfo.getImplicitAttribs());
		for (int i = 0; i < attribVector.size(); i++) {
			inlineTargetAttribInfo = attribVector.elementAt(i);
			inlineAlternateName = getName() + "." + inlineTargetAttribInfo.getName();
			if (targetClassInfo instanceof ProtobufHandler) {
				inlineAttrib = new ProtobufInlineAttribInfo(inlineAlternateName, this, inlineTargetAttribInfo, (ProtobufHandler) targetClassInfo);
			}
			else {
				inlineAttrib = new InlineAttribInfo(inlineAlternateName, this, inlineTargetAttribInfo);
			}
			  localClassInfo.addAttribInfo(inlineAttrib);
		}
		// Inline attributes need no foreign key or reference key.
		return;
	}

	if (targetClassInfo == null) {

		throw new Exception("In setComplex: Class name " + targetClassName_ +
			end + " not defined ! ");
	}

// Set the join collection properties.
//
	if (targetClassInfo instanceof JoinCollectionClassInfo) {
		joinCollection = true;
		joinCollectionReferenceKeyInfo = ((JoinCollectionClassInfo) targetClassInfo).getJoinCollectionReferenceKeyInfo();
	}

	// With a null name any targetKey_ from an earlier call is kept. If there is none, the check
	// below throws.
	if (referenceKeyName_ != null) {
		referencedKeyName = referenceKeyName_;
		targetKey_ = targetClassInfo.getReferenceKeyInfo(referenceKeyName_);
		if (targetKey_ == null) {
			throw new Exception("In setComplex: Target reference key " + referenceKeyName_ +
				" not found" + end);
		}
	}

	setSourceAttribNames(sourceAttribNames_);
	int attribCount = 0;
	if (sourceAttribNames_ != null) {
	 	attribCount = sourceAttribNames_.length;
	}
	// A null or empty source list is rejected; at least one foreign key attribute is required.
	if (attribCount == 0) {
		throw new Exception("In setComplex: source (ForeignKey) attributes must be specified " + end);
	}

	sourceAttribs = localClassInfo.getSourceAttribs(sourceAttribNames_);
	if (sourceAttribs == null) {
		throw new Exception("In setComplex: A relationship attribute (" +
			JXUtilities.concatStrings(sourceAttribNames_, " ") + ") not found " + end);
	}

	if (null == targetKey_) {
		throw new Exception("In setComplex: A reference key name must be specified" + end);
	}

	AttribInfo[] targetAttribInfo_ = targetKey_.getSourceAttribs();
	// The loops below pair sourceAttribs[i] with targetAttribInfo_[i]. They rely on this check
	// accepting the two lists position by position.
	if (!localClassInfo.compatible(sourceAttribs, targetAttribInfo_)) {
		throw new Exception("In setComplex: Target key specification does not match with source attributes ("
			+ JXUtilities.concatStrings(sourceAttribNames_, " ") + ") " + end);
	}

// Implicit attribute support:
//
	for (int i = 0; i < sourceAttribs.length; i++) {
	  // An implicit source attribute takes its value from the target key attribute at the same
	  // position.
	  if (sourceAttribs[i] instanceof ImplicitAttribInfo) {
		hasImplicitSourceAttribs = true;
		((ImplicitAttribInfo)sourceAttribs[i]).setTargetAttribInfo(targetAttribInfo_[i]);
	  }
	}

	for (int i = 0; i < targetAttribInfo_.length; i++) {
	  // Conversely, an implicit target key attribute takes its value from the matching source
	  // attribute.
	  if (targetAttribInfo_[i] instanceof ImplicitAttribInfo) {
		hasImplicitTargetAttribs = true;
		((ImplicitAttribInfo)targetAttribInfo_[i]).setTargetAttribInfo(sourceAttribs[i]);
	  }
	}

// Adjust the implicit attributes in the target key of the join collections.
//
	if (joinCollection) {
		AttribInfo[] joinKeyAttribs = joinCollectionReferenceKeyInfo.getJoinKeySourceAttribsInfo();
		AttribInfo[] refKeyAttribs = joinCollectionReferenceKeyInfo.getRefKeyAttribsInfo();
		// Every join key attribute must be an ImplicitAttribInfo, or the cast throws.
		for (int i = 0; i < joinKeyAttribs.length; i++) {
			((ImplicitAttribInfo)joinKeyAttribs[i]).setTargetAttribInfo(refKeyAttribs[i]);
		}

// Record the join collection attributes of the element view class that point
// back to the local class, so they can be ignored.
//
	Enumeration<ComplexAttribInfo> targetCais = ((JoinCollectionClassInfo) targetClassInfo).getElementViewClassInfo().getComplexAttribs();
	ComplexAttribInfo targetCai = null; String targetJnp = null;
	while (targetCais.hasMoreElements()) {
		targetCai = targetCais.nextElement();
		// Only join collections of the element view class whose element view is this local class
		// are recorded.
		if (targetCai.joinCollection()) {
			targetJnp = ((JoinCollectionClassInfo)
				targetCai.getTargetKey().getClassInfo()).getElementViewClassInfo().getJavaClass().getName();
			if (targetJnp.equals(localClassInfo.getName())) {
				ignoreClassNames.add(((JoinCollectionClassInfo) targetClassInfo).getElementViewClassName());
				ignoreAttribNames.add(targetCai.getName());
			}
		}
	}
	}
}

// =============== Various reference attribute-related services ===============
//
public void updateImplicitSourceAttribs(Object localObject) throws Exception {

	// Nothing to do unless setComplex found an implicit source attribute.
	if (!hasImplicitSourceAttribs) return;

	Object targetObj = getValue(localObject);
	updateImplicitSourceAttribs(localObject, sourceAttribs, targetObj);
}

/**
 * Update source implicit attributes from another object.
 */
public void updateImplicitSourceAttribs(Object localObject, AttribInfo[] jsourceAttribs,
											Object jtargetObj) throws Exception {

	for (int i = 0; i < jsourceAttribs.length; i++) {
		if (jsourceAttribs[i] instanceof ImplicitAttribInfo) {
			((ImplicitAttribInfo)jsourceAttribs[i]).setValueFromReference(localObject, jtargetObj);
		}
	}
}

public void updateImplicitTargetAttribs(Object localObject) throws Exception {

	if (!hasImplicitTargetAttribs) return;

	Object[] targetObjs = getTargetObjectsInArray(getValue(localObject));
	updateImplicitTargetAttribs(localObject, targetObjs);
}

protected Object[] getTargetObjectsInArray(Object targetAttribValues) throws Exception {

	// A null attribute value gives null, and callers treat that as no targets.
	if (targetAttribValues == null) return null;
	Object[] targetObjs = null;

	if (collectionType == 0) {

		// A single reference is wrapped in a one-element array so callers can loop the same way.
		targetObjs = new Object[1];
			targetObjs[0] = targetAttribValues;
	}
	else if (targetAttribValues instanceof Iterator && getterReturnsIterator) {

		targetObjs = JXUtilities.iteratorToArray((Iterator<?>)targetAttribValues);
	}
	else if (collectionType == 1) {

		targetObjs = (Object[])targetAttribValues;
  }
	else if (collectionType == 2) {

	// The Vector's elements are copied into a fresh array.
	targetObjs = new Object[((Vector<?>)targetAttribValues).size()];
	((Vector<?>)targetAttribValues).copyInto(targetObjs);
  }
	else if (collectionType == 4) {

	targetObjs = (Object[])getArrayFromCollection(targetAttribValues);
  }
	return targetObjs;
}

/**
 * Update target implicit attributes from another object.
 */
protected void updateImplicitTargetAttribs(Object localObject, Object[] targetObjs) throws Exception {

	if (targetObjs == null) return;
	// For each target, its implicit key attributes are filled from the local object.
	AttribInfo[] jtargetAttribs = targetKey_.getSourceAttribs();
	Object jobj = null;

	for (int i = 0; i < targetObjs.length; i++) {

		// Null elements in a collection are skipped.
		if ((jobj = targetObjs[i]) == null) continue;

		for (int j = 0; j < jtargetAttribs.length; j++) {

			if (jtargetAttribs[j] instanceof ImplicitAttribInfo) {
				((ImplicitAttribInfo)jtargetAttribs[j]).setValueFromReference(jobj, localObject);
			}
		}
	}
}

public void updateInverseRelationships(Object localObject) throws Exception {

	// Only owning attributes act. Each registered inverse attribute sets the back-reference of
	// every target element to localObject.
	if (!inverseOwner) return;

	Object[] targetObjs = getTargetObjectsInArray(getValue(localObject));
	if (targetObjs == null) return;

	for (ComplexAttribInfo cai : inverseTargets) {
		for (int i = 0; i < targetObjs.length; i++) {
			cai.updateOwner(targetObjs[i], localObject);
		}
	}
}

public void updateOwner(Object targetObj, Object owner) throws Exception {

	if (!inverseTarget) return;
	// The owner is stored only when it is an instance of this attribute's declared type. Otherwise
	// the target is left unchanged.
	if (getType().isInstance(owner)) {
		setValue(targetObj, owner);
	}
}

//==========================================================================
public void Dump() {

	JXUtilities.log(" Complex Attrib Name=" + getName() + ", Type=" + getTypeName());
	super.Dump(-1);
}
}
