package com.zaltavo.jdx;

import com.zaltavo.jx.JXUtilities;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.util.Enumeration;
import java.util.Vector;

// Complex attribute referring to a join collection; records the ignore
// options to be applied in the access plan.
public class JoinComplexAttribInfo extends ComplexAttribInfo {

	// View class names and the matching join collection attribute names
	// for which an ignore option is recorded in the plan
	Vector elementViewClassNames = new Vector();
	Vector joinCollectionAttribNames = new Vector();

	public JoinComplexAttribInfo(String name, Field theField, int dataType) {
		super(name, theField, dataType);
	}

	@Override
	public Object[] getJoinObjects(Object theObject) throws Exception {
		// Return copies objects
		if (!joinCollection()) {
			return null;
		}

		Object value = getValue(theObject);
		Object[] targetObjects = getTargetObjectsInArray(value);
		if (targetObjects == null) {
			return null;
		}

		// First create a new set of target objects in an array
		int size = targetObjects.length;
		ClassInfo targetClassInfo = getTargetKey().getClassInfo();
		Class targetClass = targetClassInfo.getJavaClass();

		Object[] newTargetObjects = (Object[]) Array.newInstance(targetClass,
				size);

		// Allocate the elements in the array
		for (int i = 0; i < size; i++) {
			newTargetObjects[i] = targetClass.newInstance();
		}

		// The implicit target attributes are filled from the owner first. Then each new object
		// takes its join key values from the element at the same index.
		updateImplicitTargetAttribs(theObject, newTargetObjects);

		// Set values for implicit attributes for all target objects
		AttribInfo[] implicitAttribInfos = ((JoinCollectionReferenceKeyInfo) getTargetKey())
				.getJoinKeySourceAttribsInfo();

		for (int i = 0; i < size; i++) {
			updateImplicitSourceAttribs(newTargetObjects[i],
					implicitAttribInfos, targetObjects[i]);
		}

		return newTargetObjects;
	}

	/**
	 * The two vectors are parallel: entry i of one goes with entry i of the other.
	 */
	@Override
	public void setupAccessPlan(JDXPlan plan) {
		for (int i = 0; i < this.elementViewClassNames.size(); i++) {
			String viewClassName = (String) elementViewClassNames.elementAt(i);
			String attribName = (String) joinCollectionAttribNames.elementAt(i);

			plan.recordIgnoreOption(viewClassName, attribName);
		}
	}

	@Override
	public void setComplex(DatabaseInfo databaseInfo, ClassInfo classInfo,
			String targetClassName, String targetKeyName, int joinType,
			int ignoreOption, String[] columnNames, String explicitTableName,
			long xtraFlags) throws Exception {
		// The base setup must run first, since it sets the target key. That key must be a
		// JoinCollectionReferenceKeyInfo and the target class a JoinCollectionClassInfo, or the
		// casts fail.
		super.setComplex(databaseInfo, classInfo, targetClassName,
				targetKeyName, joinType, ignoreOption, columnNames,
				explicitTableName, xtraFlags);

		final ClassInfo targetClassInfo = databaseInfo
				.getClassInfo(targetClassName);

		// Link each join key attribute to its reference key attribute
		AttribInfo[] sAtts = ((JoinCollectionReferenceKeyInfo) getTargetKey())
				.getJoinKeySourceAttribsInfo();

		AttribInfo[] tAtts = ((JoinCollectionReferenceKeyInfo) getTargetKey())
				.getRefKeyAttribsInfo();
		// The pairing by index relies on the equal lengths enforced when the reference key was
		// built.
		for (int i = 0; i < sAtts.length; i++) {
			((ImplicitAttribInfo) sAtts[i]).setTargetAttribInfo(tAtts[i]);
		}

		final ClassInfo viewClassInfo = ((JoinCollectionClassInfo) targetClassInfo)
				.getElementViewClassInfo();
		Enumeration compAtts = viewClassInfo.getComplexAttribs();

		while (compAtts.hasMoreElements()) {
			ComplexAttribInfo compAtt = (ComplexAttribInfo) compAtts
					.nextElement();

			if (compAtt.joinCollection()) {
				JoinCollectionClassInfo cInfo = (JoinCollectionClassInfo) compAtt
						.getTargetKey().getClassInfo();

				Class elTarget = cInfo.getElementViewClassInfo().getJavaClass();

				// Join collections in the view class whose element view class has this class's
				// name are recorded, so setupAccessPlan marks them to be ignored in the plan.
				if (elTarget.getName().equals(classInfo.getName())) {
					// Join collection pointing back to this class
					elementViewClassNames.add(viewClassInfo.getName());
					joinCollectionAttribNames.add(compAtt.getName());
				}
			}
		}

	}

	@Override
	public void Dump() {
		JXUtilities.log(" Join Complex Attrib Name=" + getName()
				+ ", Type=" + getTypeName());
	}

} // JoinComplexAttribInfo
