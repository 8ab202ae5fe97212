package com.zaltavo.jdx;

import com.zaltavo.jx.JXUtilities;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.TreeMap;

/**
  Internal class to manage information about various options for using
  JDX (preplan strategies such as FOLLOW and IGNORE clauses, defaulting,
  when not specified, to alwaysIgnore_ or alwaysFollow_ for a shallow or
  deep copy respectively). Also supports mapping of Java-side class names
  to RDBMS-side names.
 */

public class JDXPlan {

    /** A reference to an object encapsulating the database metadata. */
    DatabaseInfo databaseInfo;

    /** The debug level. */
    int debugLevel;

    /** A copy of the flags parameter passed to the setupPlan() method:
     *  FLAG_SHALLOW and FLAG_DEEP are used in determining what the
     *  default would be when options are not specified.
     */
    long flags = 0;

    /** A table of FOLLOW(className, attribName) options. */
    Hashtable followOptions = new Hashtable();

    /** A table of IGNORE(className, attribName) options. */
    Hashtable ignoreOptions = new Hashtable();

    /** A table of QUALIFYING_PREDICATE(className, predicate) options. */
    Hashtable qualifyingPredicates = new Hashtable();

    /** A table mapping class names from Java to RDBMS side.
     *  (<java class name> --> <database type name>).
     */
    Hashtable classNameMappings = new Hashtable();

    /** A table mapping class names from Java to RDBMS side.
     *  (<java class name> --> <database table name>).
     */
    Hashtable tableNameMappings = new Hashtable();

    /** A table mapping fully qualified javaClassName.attributeName strings to short
     *  attribute names, indicating which attribute names constitute a projection list.
     */
    HashMap projectedAttributes = new HashMap();

    /** A table with the list of primary key attributes in each class. */
    TreeMap pkeyAttributes = new TreeMap();


    /** An ObjectId object to specify which specific object to return. */
    ObjectId objectId = null;

    /** An existingObject argument in getObjectId(). */
    Object existingObject = null;

    /** The parameters to be substituted in a preregistered named query.
     *  A Hashtable of {<parameterName>, <parameterValue>} pairs. 
     */
    Hashtable namedQueryParams = new Hashtable();

    /** For stream queries, this parameter indicates the starting 
     *  object number: 0 (which is the default) for the first
     *  object, 1 for the second object, ...
     */
    Integer startingObjectNumber = null;

    /** A flag that is true iff FLAG_DEEP is set and ignoreOptions
     *  is empty. In this case, all fields of all objects are
     *  considered follow-worthy.
     */
    boolean followAllFlag = true;

    /** A flag that is true iff FLAG_SHALLOW is set, followAllFlag
     *  is false and followOptions is empty. In this case, no fields
     *  of any objects are considered follow-worthy.
     */
    boolean ignoreAllFlag = false;

    /** The integer value associated with a FOLLOW option in various
     *  tables. */
    Integer followValue = Integer.valueOf(1);

    // JDXPlan(): Construct an empty JDXPlan object without any options.
    public JDXPlan(DatabaseInfo databaseInfo, int debugLevel) {
	// The deep-follow flag starts true, so a plan that never reaches setupPlan() answers true from
	// follow() for every attribute.
	this.databaseInfo = databaseInfo;
	this.debugLevel = debugLevel;
    }

    // setupPlan(): set up various preplan parameters such as FOLLOW/IGNORE, QUALIFYING_PREDICATE, etc.
    public void setupPlan(long flags, List options /* [[OPTION [ARG1 ARG2 ...]]...] */ ) throws Exception {
	// The option tables are not cleared here, so calling setupPlan() again adds new FOLLOW/IGNORE
	// and predicate entries to the earlier ones.
	this.flags = flags;

	// Without any flags, default to FLAG_DEEP:
	if (this.flags == 0)
	    this.flags = JDXS.FLAG_DEEP;

	// Options must be recorded before the short-circuit flags are worked out, because those flags
	// depend on whether the FOLLOW and IGNORE tables are empty.
	processOptions(options);

	// Both flags are reset so that a second call does not keep a stale short-circuit. DEEP is
	// tested first, so flags 0x03 with no IGNORE entries gives followAllFlag.
	followAllFlag = false;
	ignoreAllFlag = false;

	// Determine if we have a "short-circuit" mode:
	if (((this.flags & JDXS.FLAG_DEEP) != 0) && (ignoreOptions.size() == 0)) {
	    JXUtilities.debugMessage(0, debugLevel, "alwaysFollow_ is true");
	    followAllFlag = true;
	} else if (((this.flags & JDXS.FLAG_SHALLOW) != 0) && (followOptions.size() == 0)) {
	    // This branch is also reached when both DEEP and SHALLOW are set but IGNORE entries exist,
	    // provided there are no FOLLOW entries.
	    JXUtilities.debugMessage(0, debugLevel, "alwaysIgnore_ is true");
	    ignoreAllFlag = true;
	}
    }

    // processOptions(): record the given JDX options in a set of hashtables for later consultation.
    private void processOptions(List options /* [[OPTION [ARG1 ARG2 ...]]...] */ ) throws Exception {
	// With no options, every table keeps its current contents and behavior is decided by the flags
	// alone.
	if (options == null)
	    return;

	int numOptions = options.size();

	for (int i = 0; i < numOptions; i++) {
	    // Each option must be a two-element list of an Integer opcode and an argument list, or the
	    // casts throw ClassCastException.
	    List option = (List) options.get(i);
	    Integer opcode = (Integer) option.get(0);
	    List args = (List) option.get(1);

	    // opcode should be one of FOLLOW, IGNORE, QUALIFYING_PREDICATE,
	    // CLASSNAMES_MAPPING_HASHTABLE, TABLENAMES_MAPPING_HASHTABLE, ...

	    if (opcode.equals(JDXS.FOLLOW) || opcode.equals(JDXS.IGNORE)) {
		Hashtable optionTable = null;
		String className, attribName;

		if (opcode.equals(JDXS.FOLLOW))
		    optionTable = followOptions;
		else
		    // opcode must be IGNORE
		    optionTable = ignoreOptions;

		// The arguments are (className, attribName) pairs, and a trailing odd element is ignored.
		// For example, 5 arguments give 2 pairs.
		int len = args.size() / 2;
		for (int j = 0; j < len; j++) {
		    className = (String) args.get(2 * j);
		    attribName = (String) args.get(2 * j + 1);

		    // An unknown class throws at this point, but pairs and options that came before it
		    // stay recorded.
		    ClassInfo classInfo = databaseInfo.getClassInfo(className);

		    if (classInfo == null)
			throw new Exception("Non-initialized class for JDX in options: " + className);

		    // Entries are copied to every subclass so that a lookup by a subclass name matches an
		    // option given on its superclass.
		    Enumeration subclasses = classInfo.getSubclasses();
		    ClassInfo subclassInfo;

		    // First the FOLLOW/IGNORE options for each subclass of className:
		    while (subclasses.hasMoreElements()) {
			subclassInfo = (ClassInfo) subclasses.nextElement();
			recordFollowIgnoreOption(optionTable, opcode, subclassInfo
					       .getName(), attribName);
		    }
		    // Then same for className itself:
		    recordFollowIgnoreOption(optionTable, opcode, className, attribName);
		}
	    } else if (opcode.equals(JDXS.QUALIFYING_PREDICATE)) {
		String className, predicate;

		int len = args.size() / 2;
		for (int j = 0; j < len; j++) {
		    className = (String) args.get(2 * j);
		    predicate = (String) args.get(2 * j + 1);

		    ClassInfo classInfo = databaseInfo.getClassInfo(className);
		    if (classInfo == null)
			throw new Exception("Non-initialized class for JDX in options: " + className);

		    Enumeration subclasses = classInfo.getSubclasses();
		    ClassInfo subclassInfo;

		    // First the QUALIFYING_PREDICATE option for each subclass of className:
		    while (subclasses.hasMoreElements()) {
			subclassInfo = (ClassInfo) subclasses.nextElement();
			// Predicates are stored per class name and the last write wins, so a later option on a
			// superclass overwrites predicates set earlier for its subclasses.
			recordPredicateOption(subclassInfo.getName(), predicate);
		    }
		    // Then same for className itself:
		    recordPredicateOption(className, predicate);
		}
	    } else if (opcode.equals(JDXS.CLASSNAMES_MAPPING_HASHTABLE)) {
		// This and the branches below keep a reference to the caller's object instead of merging,
		// and a later option with the same opcode replaces the earlier one.
		classNameMappings = (Hashtable) args.get(0);
	    } else if (opcode.equals(JDXS.TABLENAMES_MAPPING_HASHTABLE)) {
		tableNameMappings = (Hashtable) args.get(0);
	    } else if (opcode.equals(JDXS.PROJECTED_ATTRIBUTES_HASHTABLE)) {
		projectedAttributes = (HashMap) args.get(0);
	    } else if (opcode.equals(JDXS.PKEY_ATTRIBUTES_TREEMAP)) {
		pkeyAttributes = (TreeMap) args.get(0);
	    } else if (opcode.equals(JDXS.OBJECTID)) {
		objectId = (ObjectId) args.get(0);
	    } else if (opcode.equals(JDXS.EXISTING_OBJECT)) {
		existingObject = args.get(0);
	    } else if (opcode.equals(JDXS.NAMEDQUERY_PARAMS_HASHTABLE)) {
		namedQueryParams = (Hashtable) args.get(0);
	    } else if (opcode.equals(JDXS.STARTING_OBJECT_NUMBER)) {
		// If the option is missing, this stays null, and callers treat that as object 0.
		startingObjectNumber = (Integer) args.get(0);
	    }
	    else
		throw new Exception("In processOption: unknown option " +
				    opcode);
	}
    }

    // alwaysFollow(): Accessor for field.
    public boolean alwaysFollow() {
	return followAllFlag;
    }

    // alwaysIgnore(): Accessor for field.
    public boolean alwaysIgnore() {
	return ignoreAllFlag;
    }

    // follow(): query method: whether it is ok to follow the attribute attribName of class className.
    public boolean follow(String className, String attribName) {
	JXUtilities.debugMessage(0, debugLevel,
				 "in JDXPlan:follow, considering " + "," +
				 "className=" + className + " ," + "attribName=" + attribName);

	// There are shortcircuit modes for alwaysFollow_ and alwaysIgnore_:
	if (followAllFlag)
	    return true;
	// The short-circuit flags are checked in this order, so followAllFlag wins when both flags are
	// set.
	if (ignoreAllFlag)
	    return false;

	// Else, there are specific attributes that are to be followed or ignored.

	// DEEP (or QFLAG_DEEP_BYVALUE_ONLY) means follow everything unless IGNORE prohibits it.
	if (((flags & JDXS.FLAG_DEEP) != 0) || ((flags & JDXS.QFLAG_DEEP_BYVALUE_ONLY) != 0)) {
	    // Keys are className and attribName joined with no separator, so "Dept" plus "manager"
	    // gives "Deptmanager". Only the presence of a key matters, not its value.
	    if (ignoreOptions.get(className + attribName) != null)
		return false;
	    return true;
	}
	// SHALLOW means follow nothing unless FOLLOW encourages it.
	else if ((flags & JDXS.FLAG_SHALLOW) != 0) {
	    // SHALLOW is reached only when neither DEEP nor QFLAG_DEEP_BYVALUE_ONLY is set in flags.
	    if (followOptions.get(className + attribName) != null)
		return true;
	    return false;
	}
	// Neither DEEP nor SHALLOW: follow by default.
	return true;
    }

    // getQualifyingPredicate(): return the extra qualifying predicate (to be ANDed with the original query predicate) to be used for a particular class.
    //     A qualifying predicate is specified as QUALIFYING_PREDICATE className predicate, where predicate is a boolean expression, possibly empty.
    public String getQualifyingPredicate(String className) {
	// This returns null when no predicate was recorded for className, and subclasses are matched
	// only through the copies made in processOptions().
	return (String) qualifyingPredicates.get(className);
    }

    // getMappedName(): return the string that name is mapped to, or name itself if there is no mapping.
    public String getMappedName(String name) {
	return JXUtilities.getMappedName(name, classNameMappings);
    }

    // getMappedTableName(): return the table name that className is mapped to, or null if there is no mapping.
    public String getMappedTableName(String className) {
	// Unlike getMappedName(), this returns null rather than the input when no mapping exists.
	return (String) tableNameMappings.get(className);
    }

    // getProjectedAttributes(): return the set of projected attributes which we modeled as fully qualified "className.attributeName" strings.
    public HashMap getProjectedAttributes() {
	// This returns the stored map itself, so changes made by the caller are seen by this plan.
	return projectedAttributes;
    }

    // getPkeyAttributesTable(): return the table of primary key attributes indexed by class name.
    public TreeMap getPkeyAttributesTable() {
	return pkeyAttributes;
    }

    // getObjectId(): return the ObjectId.
    public ObjectId getObjectId() {
	return objectId;
    }

    // getExistingObject(): return the existingObject.
    public Object getExistingObject() {
	return existingObject;
    }

    // getNamedQueryParamsTable(): return the table of namedQueryParams.
    public Hashtable getNamedQueryParamsTable() {
	return namedQueryParams;
    }

    // getStartingObjectNumber(): return the starting object number.
    public Integer getStartingObjectNumber() {
	return startingObjectNumber;
    }

    // recordFollowIgnoreOption(): Record a FOLLOW or an IGNORE option in an options table indexed by className/attribName 
    //      pairs.
    private void recordFollowIgnoreOption(Hashtable options, Integer opcode, String className, String attribName) {
	JXUtilities.debugMessage(0, debugLevel,
				 "in JDXPlan:recordFollowIgnoreOption, " +
				 "option=" + opcode + ", " +
				 "className=" + className + " ," + "attribName=" + attribName);

	// The key has the same format that follow() looks up. The value is always followValue, even
	// for IGNORE.
	options.put(className + attribName, followValue);
    }

    // recordPredicateOption(): Record QUALIFYING_PREDICATE className predicate in the qualifyingPredicates table.
    private void recordPredicateOption(String className, String predicate) {
	JXUtilities.debugMessage(0, debugLevel,
				 "in JDXPlan:recordPredicateOption, " +
				 "className=" + className + " ," +
				 "predicate=" + predicate);
	qualifyingPredicates.put(className, predicate);
    }

    // recordIgnoreOption(): Record an IGNORE option in the ignoreOptions table.
    public void recordIgnoreOption(String className, String attribName) {
	// This is not copied to subclasses, unlike the IGNORE entries from processOptions().
	ignoreOptions.put(className + attribName, followValue);
	// This makes follow() consult ignoreOptions. It leaves ignoreAllFlag alone, so a plan already
	// short-circuited to ignore still returns false.
	followAllFlag = false;
    }
}
// class JDXPlan
