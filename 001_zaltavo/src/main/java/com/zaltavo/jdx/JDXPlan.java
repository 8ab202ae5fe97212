/*
 * Holds the traversal plan for one JDX operation. setupPlan parses a flags mask and a list of
 * typed options into lookup tables and two shortcut booleans. follow() then answers, for each
 * class and attribute, whether an operation should descend into it. Follow, ignore and predicate
 * options are also copied to every subclass the metadata reports. The remaining options are stored
 * whole and handed back by the getters.
 */
package com.zaltavo.jdx;

import com.zaltavo.jx.JXUtilities;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.TreeMap;

public class JDXPlan {
	
	/**
	 * Bit mask of JDXS FLAG_ and QFLAG_ constants; setupPlan replaces zero with FLAG_DEEP.
	 */
	long flags = 0L;
	/**
	 * Keys are className concatenated with attribName, so class Dept and attribute emps give the
	 * key Deptemps; only whether a key is present is tested.
	 */
	Hashtable followOptions = new Hashtable();
	Hashtable ignoreOptions = new Hashtable();
	/**
	 * One predicate per class name; a later option for the same class replaces the earlier one.
	 */
	Hashtable qualifyingPredicates = new Hashtable();
	Hashtable classNameMappings = new Hashtable();
	Hashtable tableNameMappings = new Hashtable();
	Hashtable projectedAttributes = new Hashtable(); 
	TreeMap pkeyAttributes = new TreeMap(); 
	ObjectId objectId = null;
	Object existingObject = null;
	Hashtable namedQueryParams = new Hashtable();
	Integer startingObjectNumber = null;
	/**
	 * These initial values make follow() return true for everything until setupPlan or
	 * recordIgnoreOption changes them.
	 */
	boolean alwaysFollow_ = true, alwaysIgnore_ = false;
	DatabaseInfo databaseInfo;
	int debugLevel;
	Integer marker = new Integer(1);
	
	public JDXPlan(DatabaseInfo dbInfo, int debugLevel) {
		databaseInfo = dbInfo;
		this.debugLevel = debugLevel;
	}
	
	public void setupPlan(long flags, List options) throws Exception {
		this.flags = flags;
		if (this.flags == 0) {
			this.flags = JDXS.FLAG_DEEP;
		}
		if (options != null) {

			int nOptions = options.size();
			for (int ii = 0; ii < nOptions; ii++) {
				// Each option is a two-element List: an Integer type from JDXS, compared with
				// equals, and a List of values.
				List opt = (List) options.get(ii);
				Integer optionType = (Integer) opt.get(0);
				List optionList = (List) opt.get(1);

				if (optionType.equals(JDXS.FOLLOW) || optionType.equals(JDXS.IGNORE)) {
					/* optionList contains pairs (classname, attribute-name) */
					Hashtable table;
					
					if (optionType.equals(JDXS.FOLLOW)) {
						table = followOptions;
					} else {
						table = ignoreOptions;
					}
					
					// Values are read as (class, attribute) pairs; integer division drops an odd
					// trailing element, so 5 elements give 2 pairs.
					int n2 = optionList.size()/2; /* Every option (followed or ignored) is a pair */
					
					for (int jj = 0; jj < n2; jj++){ 
						String className = (String)optionList.get(2*jj);
						String attribName = (String)optionList.get(2*jj+1);
						ClassInfo ci = databaseInfo.getClassInfo(className);
						if (ci == null) {
							throw new Exception("Non-initialized class for JDX in options: "+ className);
						}
						// The rule is recorded for each subclass and then for the named class, so
						// a rule on a base class also matches follow() calls made with a subclass
						// name.
						Enumeration subClasses = ci.getSubclasses();
						while (subClasses.hasMoreElements()) {
							ci = (ClassInfo)subClasses.nextElement();
							recordFollowIgnoreOption(table, optionType, ci.getName(), attribName);
						}
						recordFollowIgnoreOption(table, optionType, className, attribName);
					}
				} else if (optionType.equals(JDXS.QUALIFYING_PREDICATE)) {
					int n2 = optionList.size()/2; /* Every qualifying predicate is a pair */
					
					for (int ij=0; ij < n2; ij++){ 
						String className = (String)optionList.get(2*ij);
						String predicate = (String)optionList.get(2*ij+1);
						ClassInfo ci = databaseInfo.getClassInfo(className);
						if (ci == null) {
							throw new Exception("Non-initialized class for JDX in options: "+ className);
						}
						Enumeration subClasses = ci.getSubclasses();
						while (subClasses.hasMoreElements()) {
							ci = (ClassInfo)subClasses.nextElement();
							recordPredicateOption(ci.getName(), predicate);
						}
						recordPredicateOption(className, predicate);
					}
				} else if (optionType.equals(JDXS.CLASSNAMES_MAPPING_HASHTABLE)) {
					// Table-valued options replace the whole table rather than merging into it.
					classNameMappings = (Hashtable)optionList.get(0);
				} else if (optionType.equals(JDXS.TABLENAMES_MAPPING_HASHTABLE)) {
					tableNameMappings = (Hashtable)optionList.get(0);
				} else if (optionType.equals(JDXS.PROJECTED_ATTRIBUTES_HASHTABLE)) {
					projectedAttributes = (Hashtable)optionList.get(0);
				} else if (optionType.equals(JDXS.PKEY_ATTRIBUTES_TREEMAP)) {
					pkeyAttributes = (TreeMap)optionList.get(0);
				} else if (optionType.equals(JDXS.OBJECTID)) {
					objectId = (ObjectId)optionList.get(0);
				} else if (optionType.equals(JDXS.EXISTING_OBJECT)) {
					existingObject = (Object)optionList.get(0);
				} else if (optionType.equals(JDXS.NAMEDQUERY_PARAMS_HASHTABLE)) {
					namedQueryParams = (Hashtable)optionList.get(0);
				} else if (optionType.equals(JDXS.STARTING_OBJECT_NUMBER)) {
					startingObjectNumber = (Integer)optionList.get(0);
				} else {
					// Options earlier in the list have already been applied when this is thrown.
					throw new Exception(
							"In processOption: unknown option " + optionType);
				}
			}
		}
		
		// The shortcuts are recomputed on each call. Example: flags 0 becomes FLAG_DEEP, and with
		// no IGNORE options alwaysFollow_ becomes true. FLAG_SHALLOW with one FOLLOW pair sets
		// neither, so follow() falls through to the table lookup.
		alwaysFollow_ = false;
		alwaysIgnore_ = false;
		
		if (((this.flags & JDXS.FLAG_DEEP) != 0) && (ignoreOptions.size() == 0)) {
			JXUtilities.debugMessage(0, debugLevel, "alwaysFollow_ is true");
			alwaysFollow_ = true;
		}
		else if (((this.flags & JDXS.FLAG_SHALLOW) != 0) && (followOptions.size() == 0)) {
			JXUtilities.debugMessage(0, debugLevel, "alwaysIgnore_ is true");
			alwaysIgnore_ = true;
		}
	}

	/* returns true if plan always follows */
	public boolean alwaysFollow() {
		return alwaysFollow_;
	}
	
	/* returns true if plan always ignores */
	public boolean alwaysIgnore() {
		return alwaysIgnore_;
	}

	public boolean follow(String className, String attribName) {
		
		JXUtilities.debugMessage(0, debugLevel,
				"in JDXPlan:follow, considering ," +
				"className=" + className +
				" ," +
				"attribName=" + attribName);

		if (alwaysFollow_ == true)
		{
			return true;
		} else if (alwaysIgnore_ == true)
		{
			return false;
		}

		// QFLAG_DEEP_BYVALUE_ONLY counts as deep here: everything is followed except keys in
		// ignoreOptions.
		if (((flags & JDXS.FLAG_DEEP) != 0) ||
				((flags & JDXS.QFLAG_DEEP_BYVALUE_ONLY) != 0)) { // default is deep
			if (ignoreOptions.get(className+attribName) != null) {
				return false;
			} else {
				return true;
			}
		} else if ((flags & JDXS.FLAG_SHALLOW) != 0) {
			if (followOptions.get(className+attribName) != null) {
				return true;
			} else {
				return false;
			}
		} else
		{
			// Reached when neither the deep nor the shallow bit is set, for example flags equal to
			// QFLAG_FOR_UPDATE alone.
			return true;
		}
	}

	public String getQualifyingPredicate(String className) {
		return (String) qualifyingPredicates.get(className);
	}

	public String getMappedName(String name) {
		return JXUtilities.getMappedName(name, classNameMappings);
	}

	public String getMappedTableName(String name) {
		// Returns null when the name has no mapping.
		return (String) tableNameMappings.get(name);
	}
	
	public Hashtable getProjectedAttributesTable () {
		return projectedAttributes;
	}
	
	public TreeMap getPkeyAttributesTable () {
		return pkeyAttributes;
	}
	
	public ObjectId getObjectId() {
		return objectId;
	}
	
	public Object getExistingObject() {
		return existingObject;
	}
	
	public Hashtable getNamedQueryParamsTable () {
		return namedQueryParams;
	}
	
	public Integer getStartingObjectNumber () {
		return startingObjectNumber;
	}
	
	private void recordFollowIgnoreOption(Hashtable table, Integer optionType, String className, String attribName) {
			JXUtilities.debugMessage(0, debugLevel,
					"in JDXPlan:recordFollowIgnoreOption, " +
					"option=" + optionType + ", " +
					"className=" + className +
					" ," +
					"attribName=" + attribName);

			String key = className+attribName;
			table.put(key, marker);
	}

	private void recordPredicateOption(String className, String predicate) {
			JXUtilities.debugMessage(0, debugLevel,
					"in JDXPlan:recordPredicateOption, " +
					"className=" + className + 
					" ," +
					"predicate=" + predicate);
			qualifyingPredicates.put(className, predicate);
	}
	
	/**
	 * Clearing alwaysFollow_ makes later follow() calls consult the tables; alwaysIgnore_ is left
	 * as it was.
	 */
	public void recordIgnoreOption(String className, String attribName) {
		ignoreOptions.put(className+attribName,marker);
		alwaysFollow_=false;
	}
}
