/*
 * Runs object queries over a relational mapping. It builds SQL for a mapped class, reads each
 * result row into a new Java object, and follows referenced and collection attributes with further
 * selects. It then walks the finished object graph to cache objects and run post-query methods.
 * query, queryFetch and getAggregate each start by calling initQueryState to reset the result
 * list, pending joins and counters; query and queryFetch then go through executeClassSelect,
 * buildSelectSql and readRows, and end in fetchObjects. setupPlan or updatePlan sets the options
 * and plan that drive SQL building and row handling, and a streaming query keeps its cursor and
 * its own connection context open until queryClose.
 */
package com.zaltavo.jdx;

import com.zaltavo.jx.JXUtilities;

import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.TreeMap;

/**
 * Holds the state of one query session; results, pendingJoins and the counters belong to the
 * latest call and are reset by initQueryState.
 */
public class JDXQuery
{
	/**
	 * Main connection context, used for non-streaming selects and holding the per-connection
	 * caches of prepared statements and cursor names.
	 */
	ConnectionContext connectionContext;
	Connection		  connection;
	/**
	 * Separate context for a streaming cursor; null until setupStreamingConnection runs, and the
	 * same object as connectionContext when the database type is 23.
	 */
	ConnectionContext streamingContext;
	Connection		  streamingConnection;
	DatabaseInfo	  databaseInfo;
	/**
	 * Bit flags from JDXS.QFLAG_*, stored by setupPlan and tested throughout SQL building and row
	 * reading.
	 */
	long 			  options;
	/**
	 * Objects produced by the current call; replaced by initQueryState and again by fetchObjects.
	 */
	List results;
	/**
	 * Collection references whose gathered values are assigned to their owners in fetchObjects,
	 * after every select has run.
	 */
	List<PendingRef> pendingJoins;
	
	/**
	 * Optional outer table of per class/attribute sub-tables; when set, join-view references store
	 * their value lists here instead of on the owning object.
	 */
	Hashtable         joinObjects;
	
	/**
	 * Value stored for each visited object in walkObjectGraph; only its presence in the table is
	 * tested.
	 */
	Integer			  visitedMarker = 1;
	JDXPlan			  plan;
	/**
	 * streaming mirrors QFLAG_STREAM; exhausted marks that the last top-level read drained its
	 * cursor; limitReached marks that maxObjects was hit.
	 */
	boolean			  streaming, exhausted, limitReached;
	
	String className, predicate;		// Class and predicate of the last query
	/**
	 * Name of the class whose select opened the pending streaming cursor, so queryFetch can
	 * rebuild the matching node.
	 */
	String fetchClassName;
	
	int    nestedClassIndex;             // For streaming queries, hold current position in nested class hierarchy
								 // 	for unloaded rows of child classes.
	Statement pendingStatement;  // For streaming queries feeding from an open cursor.
	ResultSet pendingResultSet;
	
	/**
	 * maxObjects of -1 means no limit; objectCount counts only top-level objects read in the
	 * current call.
	 */
	long   maxObjects,	objectCount;

	int debugLevel;
	
	public static final String copyRight = "(c)1997-2005 Example Corp. All rights reserved",
							   patentRight = "(c)1997-2005 Example Corp. Patented Technology";
	
	
	// Methods --
	public static boolean streamingFlagSet(long options)
	{
		// Single bit test of QFLAG_STREAM in the given options.
		if ((options & JDXS.QFLAG_STREAM) != 0L)
			return true;
		else
			return false;
	}
	
	/**
	 * Returns the sub-table for one class and join attribute, keyed as className + "*" + attribute
	 * name (for example "a.Order*items"); returns null when there is no outer table, or when the
	 * entry is absent and instantiateIfNeeded is false.
	 */
	public static Hashtable getJoinObjectsHashtable(Hashtable joinObjects, String className,
		ComplexAttribInfo joinAttrib, boolean instantiateIfNeeded)
	{
		if (joinObjects == null)
			return null;
		
		String key = className + "*" + joinAttrib.getName();
		Hashtable ht = (Hashtable)joinObjects.get(key);

		if (ht == null && instantiateIfNeeded)
		{
			ht = new Hashtable();
			joinObjects.put(key, ht);
		}

		return ht;
	}
		
	// Constructor --
	public JDXQuery(ConnectionContext connectionContext, int debugLevel)
	{
		// Shares the context's connection and database info, creates a fresh plan, and defers any
		// streaming connection until a streaming plan is set up.
		this.connectionContext		= connectionContext;
		connection 					= connectionContext.connection;
		streamingContext 			= null;
		streamingConnection			= null;
		databaseInfo 				= connectionContext.databaseInfo;
		options						= 0L;
		plan 						= new JDXPlan(databaseInfo, debugLevel);
		joinObjects					= null;
	
		streaming					= false;
		exhausted 					= false;
		limitReached				= false;

		className					= null;
		predicate					= null;
		nestedClassIndex		 			= 0;
		pendingStatement    		= null;
		pendingResultSet			= null;
		
		maxObjects					= 0;
		objectCount					= 0;
		
		this.debugLevel 			= debugLevel;
	}

	// Cleanup -- close the pending statement and release the extra connection context
	protected void finalize() throws SQLException
	{
		// Closes the pending streaming statement, then releases the streaming context in the
		// finally block, so the context is released even if closing the statement throws.
		JXUtilities.debugMessage(0, debugLevel, "In finalize() of JDXQuery !");
		try
		{
			if (pendingStatement != null)
			{
				pendingStatement.close();
				pendingStatement = null;
			}
		}
		finally
		{
			// For database type 23 the streaming context is the main context, so it is not handed
			// back.
			if (streamingContext != null && databaseInfo.dbType != 23)
			{	
				databaseInfo.releaseAConnectionContext(streamingContext, JDXSImpl.externalTxManager(options));
				streamingContext = null;
			}
		}
	}
	
	/**
	 * Explicit cleanup for callers; afterwards streamingContext is null, so a later streaming
	 * setup acquires a new context.
	 */
	public void queryClose() throws SQLException
	{ finalize(); }
	
	public boolean streamingMode()
	{ return streaming; }

	/**
	 * The null check makes this idempotent; a new context is taken from databaseInfo with the same
	 * credentials and begins its own transaction.
	 */
	public void setupStreamingConnection() throws SQLException
	{
	/* A streaming query keeps open a cursor with pending result rows,
	 * so it uses a connection context of its own. */

		if (streamingContext != null) return;

		if (databaseInfo.dbType == 23)
		{	// Nothing needed
			streamingContext = connectionContext;
			streamingConnection = connection;
			return;
		}

		streamingContext = databaseInfo.getAConnectionContext(connectionContext.userName, connectionContext.password);
		streamingConnection = streamingContext.connection;
		
		streamingContext.beginTransaction(JDXSImpl.externalTxManager(options));
	}
	
	/**
	 * The plan is configured before streaming is derived from the stored options, and the
	 * streaming connection is opened only for streaming plans.
	 */
	public void setupPlan(long options, List<?> classes) throws Exception
	{
		this.options = options;
		
		plan.setupPlan(options, classes);
		
		streaming = streamingFlagSet(this.options);
		if (streaming)
			setupStreamingConnection(); 
	}
	
	/**
	 * Zero options together with null classes keep the current plan; anything else discards it and
	 * builds a new one from scratch, so earlier settings are not merged.
	 */
	public void updatePlan(long options, List<?> classes) throws Exception 
	{
		if (options != 0L || classes != null)
		{
			plan = new JDXPlan(databaseInfo, debugLevel);
			setupPlan(options, classes);
		}
	}

	
	/**
	 * Supplies the outer table that fetchObjects fills for join-view references; null turns that
	 * path off.
	 */
	public void setJoinObjectsCollections(Hashtable joinObjects) { this.joinObjects = joinObjects; }  
	
	
	// MAIN ENTRY POINT
	public List query(String className, String predicate, long maxObjects)
		throws SQLException, Exception, InstantiationException, IllegalAccessException
	{
		// A null or empty class name is rejected before any state is reset.
		if (JXUtilities.isNullOrEmpty(className))
			throw new JDXException("In query: the className parameter cannot be null or empty");

		if (debugLevel <= 1)
			JXUtilities.debugMessage(1, debugLevel, "Enter JDXQuery:query className=" +className + ", predicate="
				+ predicate + ", maxObjects=" + maxObjects);
		
		// Must come first: readRows appends to results and pendingJoins, and the returned builder
		// is the graph that later reference reads hang off.
		ClassGraphBuilder graphBuilder = initQueryState(maxObjects);

		// Kept for queryFetch, which resumes with the same class and predicate, and for
		// fetchObjects, which checks the class for protobuf handling.
		this.className = className;
		this.predicate = predicate;

		QueryPlanNode classNode = graphBuilder.buildClassNode(databaseInfo, className);
		// Root class select applies the user predicate; forkRead is false, so any starting object
		// position from the plan applies here only.
		executeClassSelect(classNode, predicate, true, false);

		// Counts the nested class nodes already read, so queryFetch can resume with the next one
		// if the object limit stops this loop.
		nestedClassIndex		    = 0;

		// Follow nested classes unless disabled by the options.
		if ((options & JDXS.QFLAG_PROPER_EXTENT) == 0L)  
		{
			List<QueryPlanNode> nestedClassNodes = new ArrayList<QueryPlanNode>();
			QueryPlanNode.collectChildren(nestedClassNodes, classNode);

			// Each nested class is queried with the same predicate but with forkRead true, so no
			// starting offset is applied; the loop stops once limitReached is set.
			for (int count = nestedClassNodes.size(), i = nestedClassIndex; !limitReached && i < count; ++i)
			{
				QueryPlanNode classNodeToExecute = nestedClassNodes.get(i);
				executeClassSelect(classNodeToExecute, predicate, true, true);
				++nestedClassIndex;
			}
		}
		
		// Resolves forward references and collections, then walks and returns the graph.
		return fetchObjects(graphBuilder);
	}
	
	/**
	 * Valid only after a streaming query has started; once the cursor is drained, each call
	 * returns an empty list.
	 */
	public List queryFetch(long maxObjects)
		throws SQLException, Exception, InstantiationException, IllegalAccessException
	{
		if (!streaming)
			throw new Exception("In queryFetch: no query in progress");
		
		if (exhausted)
			return new ArrayList();
		
		// Rebuilds a fresh graph for this batch; rootNode is the original query class and is used
		// to find nested classes, reusing queryNode when both names match.
		ClassGraphBuilder graphBuilder = initQueryState(maxObjects);
		QueryPlanNode queryNode = graphBuilder.buildClassNode(databaseInfo, fetchClassName);
		QueryPlanNode rootNode = (fetchClassName.equals(className)? queryNode: graphBuilder.buildClassNode(databaseInfo, className)); 
		
		// Continues reading the open cursor; the new maxObjects limit applies to this batch alone
		// because initQueryState reset objectCount.
		readRows(pendingResultSet, queryNode, queryNode, true);
		// A drained cursor's statement is closed here, and the pending fields are cleared so
		// finalize does not close it again.
		if (exhausted && pendingStatement != null)
		{
			pendingStatement.close();
			pendingStatement = null;
			pendingResultSet = null;
		}

		// Follow nested classes unless disabled by the options.
		if ((options & JDXS.QFLAG_PROPER_EXTENT) == 0L)  
		{
			List<QueryPlanNode> nestedClassNodes = new ArrayList<QueryPlanNode>();
			QueryPlanNode.collectChildren(nestedClassNodes, rootNode);

			// Resumes nested class reads at nestedClassIndex, so classes already read in earlier
			// calls are skipped.
			for (int count = nestedClassNodes.size(), i = nestedClassIndex; !limitReached && i < count; ++i)
			{
				QueryPlanNode classNodeToExecute = nestedClassNodes.get(i);
				executeClassSelect(classNodeToExecute, predicate, true, true);
				++ nestedClassIndex;
			}
		}

		return fetchObjects(graphBuilder);
	}
	
	/**
	 * Loads one referenced attribute of an already-loaded owner on demand, reusing the query
	 * machinery with a predicate built from the owner's key values.
	 */
	public List access(Object owner, String attribName, long maxObjects)
		throws SQLException, Exception, InstantiationException, IllegalAccessException
	{
		// The owner's class name is mapped through the plan before its mapping info is looked up.
		String ownerClassName = plan.getMappedName(owner.getClass().getName());
		
		ClassInfo ownerClassInfo = databaseInfo.getClassInfo(ownerClassName);
		if (ownerClassInfo == null)
			throw new Exception("In access: non-initialized class for JDX:" + ownerClassName +
				".  Please check the spelling and make sure that fully qualified class name is specified.  Or add this class in the OR-Mapping specification.");
		
		AttribInfo attribInfo;
		if ((attribInfo = ownerClassInfo.getAnyAttribInfo(attribName)) == null)
			throw new Exception("In access: unknown attribute '" + attribName + "' for class " + ownerClassName);
		
		if (!(attribInfo instanceof ComplexAttribInfo))
			throw new Exception("In access: non-complex attribute '" + attribName + "' for class " + ownerClassName);
		
		ComplexAttribInfo refAttribInfo = (ComplexAttribInfo) attribInfo;
		
		// A cached target is returned as a one-element list without any SQL.
		PendingRef pendingRef = new PendingRef(owner, refAttribInfo, false);
		Object value = pendingRef.fetchFromCache(false);
		if (value != null)
		{
			List<Object> list = new ArrayList<Object>();
			list.add(value);
			return list;
		}
		
		// Collection targets are queried by element class, with the collection key's ORDER BY text
		// appended straight onto the predicate.
		String predicate = pendingRef.buildPredicate();
		
		ClassInfo targetClassInfo = pendingRef.targetClass;
		String targetClassName = targetClassInfo.getName();
		
		if (targetClassInfo instanceof CollectionClassInfo)
		{	
			targetClassName = ((CollectionClassInfo) targetClassInfo).getElementClassInfo().getName();

			CollectionReferenceKeyInfo collRefKeyInfo = (CollectionReferenceKeyInfo)
				targetClassInfo.getReferenceKeyInfo("PrimaryKey");
			
			if (collRefKeyInfo != null)
			{
				String colAttribs = collRefKeyInfo.getOrderByString();
				if (colAttribs != null)
					predicate += colAttribs;
			}
		}
		
		// Join collections add their access settings to the plan before the query runs.
		if (refAttribInfo.joinCollection())
			refAttribInfo.setupAccessPlan(plan);
		
		// Goes through query, so this call also overwrites the stored className and predicate used
		// by later queryFetch calls.
		return query(targetClassName, predicate, maxObjects);
	}
	
	/**
	 * Runs one aggregate select over a primitive attribute and returns a single value; reference
	 * attributes are rejected.
	 */
	public Object getAggregate(String className, String attribName, int aggregateType, String predicate)
		throws SQLException, Exception, InstantiationException, IllegalAccessException
	{
		if (JXUtilities.isNullOrEmpty(className))
			throw new JDXException("In getAggregate: the className parameter cannot be null or empty");
		
		if (JXUtilities.isNullOrEmpty(attribName))
			throw new JDXException("In getAggregate: the attribName parameter cannot be null or empty for class " + className);

		if (debugLevel <= 1)
			JXUtilities.debugMessage(1, debugLevel, "Enter JDXQuery:getAggregate className=" +className + "attribName=" + attribName + ", aggType=" + aggregateType
				+ ", predicate=" + predicate);
		
		Object value = null;
		
		// The stored predicate is replaced only by a non-null argument, but buildSelectSql is
		// given the argument as passed.
		if (predicate != null) this.predicate = predicate;

		ClassInfo classInfo = databaseInfo.getClassInfo(className);
		if (classInfo == null)
			throw new JDXException("In getAggregate: non-initialized class for JDX:" + className +
				".  Please check the spelling and make sure that fully qualified class name is specified.  Or add this class in the OR-Mapping specification.");
		
		AttribInfo thisAttrib = classInfo.getAnyAttribInfo(attribName);
		
		if (thisAttrib == null)
			throw new JDXException("In getAggregate: unknown attribute '" + attribName + "' for class " + className);
		
		if (thisAttrib instanceof ComplexAttribInfo)
			throw new JDXException("In getAggregate: non-primitive attribute '" + attribName + "' for class " + className);
		
		// Resets per-call state; the node serves only as the graph node for building the SQL.
		ClassGraphBuilder graphBuilder = initQueryState(1);
		QueryPlanNode aggregateNode = graphBuilder.buildClassNode(databaseInfo, className);
		
		String sql = classInfo.getAggregateStatement(thisAttrib, true, aggregateType);
		String result= buildSelectSql(classInfo, aggregateNode, true, sql, predicate, null);
		// An abstract class, or SQL that could not be built, yields null without running anything.
		if (classInfo.isAbstract() || result == null) return value;

		if (debugLevel <= 3)
			JXUtilities.debugMessage(3, debugLevel, "Current threadId=" + Thread.currentThread().getName()
				+ ": ConnectionId=" + connectionContext.connectionId
				+ ":  Doing query with " + result);

		Statement stmtAgg = connection.createStatement();
		try
		{
		ResultSet rs = stmtAgg.executeQuery(result);

		if (rs.next())
		{
			// aggregateType 1 is read as an int; every other type is read through the attribute's
			// own SQL conversion.
			if (aggregateType == 1)
				value = rs.getInt(1);
			else
				value = thisAttrib.getStandaloneSQLValue(rs, 1, debugLevel);
		}
		else
		{
			// A result set with no rows is reported as an error rather than returned as null.
			throw new JDXException("Aggregate query did not return any value for className=" + className 
				   + "attribName=" + attribName + ", aggType=" + aggregateType);
		}

		}
		finally
		{
			// Closing the statement in finally also closes its result set, as JDBC requires.
			stmtAgg.close();
		}
		return value;
	}
	
	// Local utility methods

	private ClassGraphBuilder initQueryState(long maxObjects)
	{
		results				= new ArrayList();
		pendingJoins		= new ArrayList<PendingRef>();
		this.maxObjects		= maxObjects;
		objectCount			= 0;
		limitReached		= false;

		return new ClassGraphBuilder(plan.getProjectedAttributes());
	}
	
	/**
	 * Completes a query by running reference selects, assigning collections, walking the graph and
	 * converting protobuf builders.
	 */
	private List fetchObjects(ClassGraphBuilder graphBuilder)
		 		throws SQLException, Exception, InstantiationException, IllegalAccessException
	{
	// Forward references
		for (QueryPlanNode node = graphBuilder.findUnsatisfiedNode(); node != null; node = graphBuilder.findUnsatisfiedNode())
			executeClassSelect(node, null, false, false);
		
		// Collections are assigned only now because their value lists were filled row by row
		// during the reference reads above.
		Iterator iter = pendingJoins.iterator();
		
		while (iter.hasNext())
		{	
			PendingRef pendingRef = (PendingRef)iter.next();
			Hashtable ht = joinObjects;
			
			Object attribValue;

			// Join-view references with an outer table keep their raw value list in the sub-table
			// keyed by the owning object, and the owner's attribute is left untouched.
			if (pendingRef.useJoinView && ht != null)
				getJoinObjectsHashtable(ht, pendingRef.referencingObject.getClass().getName(), pendingRef.attrib, true)
					.put(pendingRef.referencingObject, pendingRef.values);
			else
			{
				// Array attributes get an array of the declared component type, sized to the value
				// count, which toArray fills; other collections are built by the attribute.
				if (pendingRef.attrib.isArray())
				{
					Object castArray = Array.newInstance(pendingRef.attrib.getComponentType(), pendingRef.values.size()); 
					attribValue = pendingRef.values.toArray((Object[])castArray);
				}
				else
					attribValue = pendingRef.attrib.createCollectionObject(pendingRef.values);

				pendingRef.attrib.setValue(pendingRef.referencingObject, attribValue);
			}
		}

		// Passing null makes the walk create its own visited table; the results list itself is
		// walked element by element.
		walkObjectGraph(results, (Hashtable)null);

		List<Object> resultsToWalk = results;
		
		// Protobuf classes are read into builders; turn them into instances.
		ClassInfo classInfo = databaseInfo.getClassInfo(className);
		
		// Protobuf-mapped classes were read into builders, so each builder is converted to a built
		// instance before return.
		if (classInfo instanceof ProtobufHandler)
		{
			ProtobufHandler protobufHandler = (ProtobufHandler) classInfo;
			List<Object> googleOutputResults = new ArrayList<Object>();
			
			for (Iterator i1 = results.iterator(); i1.hasNext(); )
			{
				Object builder = (Object) i1.next();
				Object outputObject = protobufHandler.getInstanceFromBuilder(builder);
				googleOutputResults.add(outputObject);
			}
			
			resultsToWalk = googleOutputResults;
		}
		
		this.results = resultsToWalk;
		
		return this.results;
	}
	
	/**
	 * Assembles the final SELECT text from a base statement, the mapped table name, the WHERE
	 * filter, the plan's qualifying predicate, ORDER BY and the FOR UPDATE option.
	 */
	private String buildSelectSql(ClassInfo classInfo, QueryPlanNode graphNode, boolean considerQualifications,
			   String sql, String predicate, String orderByClause)
			   throws Exception
	{String wherePred, className = classInfo.getName(), tableName;
	 
		// A plan-level table mapping replaces the table name inside the base select.
		if ((tableName = plan.getMappedTableName(className)) != null)
		{
			if (debugLevel == 0)
				JXUtilities.debugMessage(0, debugLevel, "Using table name " + tableName + " for class " + className);
			
			sql = JXUtilities.replaceSelectTableName(sql, tableName);
		}

		// Reference reads take their filter from the node's pending references; top-level reads
		// translate the user predicate against the class mapping.
		if (!considerQualifications) 
			wherePred = graphNode.buildPredicate();
		else
			wherePred = JDXRTUtil.translatePredicate(classInfo, predicate);
		
		// The plan's qualifying predicate is ANDed in; for example "price > 10" with qualifier
		// "region = 1" becomes "price > 10 AND (region = 1)", and with no user filter the
		// qualifier stands alone.
		if ((predicate = plan.getQualifyingPredicate(className)) != null)
		{
			boolean noUserPredicate = true;
			
			if (wherePred != null && (wherePred = wherePred.trim()).length() > 0)
				noUserPredicate = false;
				
			if (!noUserPredicate) wherePred += (" AND (" + predicate + ")");
			else wherePred = predicate;
		}
		
		// Abstract classes get no SQL; on reference reads the node still advances to its next
		// child, so the forward-reference loop keeps moving.
		if (classInfo.isAbstract())
		{
			if (!considerQualifications)
				graphNode.loadNextChild();
			
			return null;   // No select statement will be used for an abstract class
		}
		else
		{
			boolean aggregated = false;
			boolean orderByOnly = true;
						
		// Build object filter
			if (classInfo.isAggregated())
			{
				aggregated = true;
				sql = sql + " WHERE " + classInfo.getDiscriminatingClause();
			}
		
			if (wherePred != null && (wherePred = wherePred.trim()).length() > 0)
			{
				sql += (" ");
				// A filter starting with ORDER BY (case-insensitive) is appended as is; any other
				// filter gets WHERE, or AND for aggregated and virtual classes.
				if (!wherePred.regionMatches(true, 0, "ORDER BY", 0, 8))
				{	// filter does not start with ORDER BY
					orderByOnly = false;
					
					if (!aggregated && !classInfo.isVirtual())
						sql += "WHERE ";
					else
						sql += "AND ";
				}
				
				// Aggregated filters are parenthesised, so "a = 1 OR b = 2" becomes "... WHERE
				// disc AND (a = 1 OR b = 2)" and the OR cannot bypass the discriminator.
				if (!orderByOnly && aggregated) sql += "(";
				sql += wherePred;
				if (!orderByOnly && aggregated) sql += ")";
			}
		}
		
		// The ORDER BY clause is concatenated with no separator added, so it has to carry its own
		// leading space.
		if (orderByClause != null)
			sql += orderByClause;

		// With QFLAG_FOR_UPDATE, selected rows are locked by appending FOR UPDATE.
		if ((options & JDXS.QFLAG_FOR_UPDATE) != 0L)
			sql = sql + " FOR UPDATE ";
		
		return sql;
	}

	/**
	 * Runs one select for a class node and feeds its rows to readRows; applyPredicate separates
	 * top-level reads from reference reads, and forkRead marks nested class reads that skip the
	 * starting offset.
	 */
	private void executeClassSelect(QueryPlanNode classNode, String predicate, boolean applyPredicate, boolean forkRead)
			  throws SQLException, Exception, InstantiationException, IllegalAccessException
			// If applyPredicate is true we will use the user specified predicate string.
	{String orderByClause = null;
		
		// Could be called with QueryPlanNode that represents a nested class.
		ClassInfo nodeClassInfo = classNode.classInfo, actualNodeClassInfo = nodeClassInfo;
		
		// Collection nodes select rows of their element class; reference reads also take the ORDER
		// BY from the collection's primary key info.
		if (nodeClassInfo instanceof CollectionClassInfo	||	
				nodeClassInfo instanceof JoinCollectionClassInfo)
		{
			nodeClassInfo = ((CollectionClassInfo) nodeClassInfo).getElementClassInfo();
			if (!applyPredicate)
			{
				CollectionReferenceKeyInfo collRefKeyInfo = (CollectionReferenceKeyInfo)
					actualNodeClassInfo.getReferenceKeyInfo("PrimaryKey");
				
				if (collRefKeyInfo != null)
					orderByClause = collRefKeyInfo.getOrderByString();
			}
		}
		
		// A virtual class's own ORDER BY replaces any collection ordering unless only join objects
		// are requested.
		if ((options & JDXS.QFLAG_JOIN_OBJECTS_ONLY) == 0L && actualNodeClassInfo.isVirtual())
			orderByClause = actualNodeClassInfo.getOrderbyClause();
		
		String className	 = nodeClassInfo.getName(),
			   sql;
		
		ClassGraphBuilder graphBuilder = classNode.index;
		
		// The node is looked up by the element class name, so for collections it can differ from
		// classNode and supplies the column layout.
		QueryPlanNode node = graphBuilder.getClassNode(className);
		
		// With projected attributes only those columns are selected, in the same order that
		// readRows consumes them; otherwise the class's base select is used.
		sql = (node.hasAttribs? node.classInfo.getSelectStatement(false, true, false,
			   						node.regularAttribs.elements(),
			   						node.implicitAttribs.elements(),
			   						node.classInfo.getOCCAttribs(), node.complexAttribs.elements()):
									node.classInfo.getBaseSelectStatement());

		// Lookup by object id and named queries apply only to non-streaming top-level reads.
		boolean fetchByObjectId		 = applyPredicate && !streaming && (options & JDXS.QFLAG_USE_OID) != 0;
		boolean fetchByNamedQuery	 = applyPredicate && !streaming && (options & JDXS.QFLAG_USE_NAMED_QUERY) != 0;

		// Both special paths use their own stored SQL, so projected attributes cannot be honoured
		// there and are rejected.
		if (!fetchByObjectId && !fetchByNamedQuery)
		{
			sql = buildSelectSql(nodeClassInfo, classNode, applyPredicate,
				 sql, predicate, orderByClause);
			if (nodeClassInfo.isAbstract() || sql == null) 
				return;			// Nothing to do; maybe abstract class
		}
		else
		{
			if (node.hasAttribs)
				throw new JDXException("Projected attributes not supported with a getObjectById or a named query call for class " + className);
		}
		
		PreparedStatement cachedStatement = null;
		boolean closeStatement = true;				// closeStatement true if it is not streaming Statement
		Integer startingObjectNumber = null;
		Statement stmt;
		ResultSet rs = null;

		// Converts the 1-based starting object into a cursor row: a start of 5 becomes 4, and
		// absolute(4) makes the next rs.next() land on row 5; a start of 1 needs no positioning.
		if (applyPredicate && !forkRead && (startingObjectNumber = plan.getStartingObjectNumber()) != null)
		{
			// Positions count from 1; the cursor is placed on the row just before the starting object.
			int nPosition = startingObjectNumber.intValue();
			if (nPosition == 1)
				startingObjectNumber = null;
			else
				startingObjectNumber = nPosition - 1;
		}
	
		// A streaming read uses the dedicated streaming connection so its cursor can stay open
		// across calls.
		if (applyPredicate && streaming) 
			stmt = JDXRTUtil.getProperStatementForSelect(streamingConnection, startingObjectNumber);
		
		else if (fetchByObjectId)
		{	ObjectId objectId = plan.getObjectId();
			Object object;
			
			// Without QFLAG_REFRESH a cached object is returned and only its references are
			// queued, with no SQL; with the flag it is evicted and read again.
			if ((object = nodeClassInfo.getFromCache(objectId)) != null)
			{
				if ((options & JDXS.QFLAG_REFRESH) == 0L)
				{
					results.add(object);
					
					// Resolve and register the complex attributes of the cached object
					if ((options & JDXS.QFLAG_DEEP_BYVALUE_ONLY) == 0L)
						resolveReferencedAttribs(object, className, nodeClassInfo.getReferencedComplexAttribs(), graphBuilder);
					
					resolveReferencedAttribs(object, className, nodeClassInfo.getByValueReferencedComplexAttribs(), graphBuilder);
					return;
				}
				else
					nodeClassInfo.removeFromCache(objectId);	// Forget this instance to do a fresh read.
			}
			
			// One prepared statement per class is cached on the connection context; on a cache hit
			// the SQL text is fetched only for the debug message.
			if ((cachedStatement = this.connectionContext.selectStatements.get(className)) == null)
			{
				sql = actualNodeClassInfo.getParamerizedBaseSelectStatement(); 		
				cachedStatement = connection.prepareStatement(sql);
				this.connectionContext.selectStatements.put(className, cachedStatement);
			}
			else if (this.debugLevel <= 3)
				sql = actualNodeClassInfo.getParamerizedBaseSelectStatement();

			TreeMap keyValues = objectId.getKeyValues();
			AttribInfo keyColumns[] = nodeClassInfo.getPrimaryKeyAttribs();
			
			AttribInfo keyColumn;
			short javaType;
			
			// Key values are bound as parameters 1..n in primary key attribute order, each
			// converted through its string form into the column's Java type.
			for (int i = 0; i < keyColumns.length; i++)
			{
				keyColumn = keyColumns[i];

				JXUtilities.debugMessage(1, debugLevel,
					   "in JDXQuery, setting value " + keyValues.get(keyColumn.getName()) 
					    +" for parameter "+keyColumn.getName());
				
				javaType = keyColumn.getJDXJavaType();
				JDXRTUtil.setSQLValue(cachedStatement, i + 1, 
					JDXRTUtil.getTypedWrapperValue(keyValues.get(keyColumn.getName()).toString(), javaType),  
					javaType,
					keyColumn.getColumnInfo(), 
					this.debugLevel);
			}
			
			// Cached statements are reused across calls, so they are not closed after the read.
			stmt = cachedStatement;
			closeStatement = false;
		}
		else if (fetchByNamedQuery)
		{	Hashtable htParams = plan.getNamedQueryParamsTable();
			String qname = (String) htParams.get("QName");
			
			// Named statements are cached under the class name concatenated with the query name.
			if ((cachedStatement = this.connectionContext.namedStatements.get(className + qname)) == null)
			{
				sql = actualNodeClassInfo.getNamedQueryString(qname);
				if (sql == null)
					throw new JDXException("No named query " + qname + " found for class " + className);
				
				cachedStatement = connection.prepareStatement(sql);
				this.connectionContext.namedStatements.put(className + qname, cachedStatement);
			}
			else if (this.debugLevel <= 3)
			{
				sql = actualNodeClassInfo.getNamedQueryString(qname);
				if (sql == null)				// for debug mode
					throw new JDXException("No named query " + qname + " found for class " + className);
			}
			
			List paramValues = (List) htParams.get("paramaVals");
			int nSuppliedParams = 0;
			if (paramValues != null)
				nSuppliedParams = paramValues.size();
			int nRequiredParams = actualNodeClassInfo.getNamedQueryNumParams(qname);
			
			// A count mismatch fails before execution; for example 2 required with 1 supplied
			// throws.
			if (nRequiredParams != nSuppliedParams)
				throw new JDXException("Parameter mismatch for the named query " + qname + " for class " + className
					+ ".  Required " + nRequiredParams + ", supplied " + nSuppliedParams);
			
			if (paramValues != null)
			{
				int nParams = paramValues.size();
				Object paramValue;
				for (int i = 0; i < nParams; i++)
				{
					paramValue = paramValues.get(i);
					
					cachedStatement.setObject(i + 1, paramValue);
				}
			}
			
			stmt = cachedStatement;
			closeStatement = false;
		}
		else
			stmt = JDXRTUtil.getProperStatementForSelect(connection, startingObjectNumber);

		// The row limit is maxObjects plus the offset plus one; maxObjects 10 with a start of 5
		// (offset 4) sets 15 rows.
		if (applyPredicate && !streaming && maxObjects != -1L)
		{
			int rowsNeeded = (int)maxObjects;
			
			if (startingObjectNumber != null)
				rowsNeeded += (startingObjectNumber.intValue() + 1);

			stmt.setMaxRows(rowsNeeded);
		}
		else if (cachedStatement != null)
			stmt.setMaxRows(0);
		
		if (debugLevel <= 3)
			JXUtilities.debugMessage(3, debugLevel,
				   "Current threadId=" + Thread.currentThread().getName()
				   + ": ConnectionId=" + this.connectionContext.connectionId
					   + ":  Doing query with " + sql);

		boolean rowsRead = false;
		try
		{
		// Prepared statements run with their bound parameters; plain statements take the SQL text.
		if (cachedStatement != null)
			rs = cachedStatement.executeQuery();
		else
			rs = stmt.executeQuery(sql);
			
		if (applyPredicate && !forkRead && startingObjectNumber != null)
		{
			if (debugLevel <= 3)
				JXUtilities.debugMessage(3, debugLevel,
				   "Current threadId=" + Thread.currentThread().getName()
				   + " Starting object position is  " + (startingObjectNumber.intValue() + 1));
			// Places the cursor on the row just before the starting object, as worked out above.
			rs.absolute(startingObjectNumber.intValue());
		}

		// Cursor names are recorded per class except for database type 23; an SQLException from
		// getCursorName is ignored.
		if (this.databaseInfo.getDBType() != 23)
		{
			try
			{
				if (rs.getCursorName() != null)
				{
					String cursorName = rs.getCursorName();

					if (className != null && cursorName != null)
						this.connectionContext.cursorNames.put(className, cursorName);
				}
			}
			catch (SQLException ex)
			{}
		}

		// A streaming top-level read keeps its statement and result set for queryFetch and marks
		// the cursor as not yet drained.
		if (applyPredicate && streaming)
		{
			fetchClassName = className;
		
			pendingStatement = stmt;	// retain for future fetching
			pendingResultSet = rs;
		
			exhausted 		= false;
			closeStatement 	= false;
		}
		
		readRows(rs, classNode, node, applyPredicate);	// Read the rows, subject to limits

		// The result set stays open only for a streaming top-level read whose cursor still has
		// rows.
		if (!applyPredicate || !streaming || exhausted)
			rs.close();

		// Reference reads advance the node, so findUnsatisfiedNode can move on.
		if (!applyPredicate)
			classNode.loadNextChild();

		// Clears the bound values of a cached statement so they do not leak into its next use.
		if (cachedStatement != null)
			cachedStatement.clearParameters();
		
		// Ordinary statements are closed and their cursor name dropped; a streaming statement is
		// closed only once drained, and its pending fields are cleared.
		if (closeStatement)
		{
			stmt.close();
			forgetCursorName(nodeClassInfo);
		}
		else if (applyPredicate && streaming && exhausted)
		{
			/* closeStatement is false & it is a streaming/paging query & no more rows
			  => we need to close it to free up server side resources */
			stmt.close();
			forgetCursorName(nodeClassInfo);
			
			pendingStatement = null;
			pendingResultSet = null;
		}			

		// Set only on success; otherwise the finally block closes the result set and any statement
		// not cached, and clears the pending fields if the failing statement was the streaming
		// one.
		rowsRead = true;
		}
		finally
		{
			if (!rowsRead)
			{
				if (rs != null)
					rs.close();
				if (stmt != cachedStatement)
					stmt.close();
				if (pendingStatement == stmt)
				{
					pendingStatement = null;
					pendingResultSet = null;
				}
			}
		}

		JXUtilities.debugMessage(1, debugLevel, "Retruning from objectQuery ");
	}

	/**
	 * Removes the class's cursor name recorded during the select; database type 23 records none.
	 */
	private void forgetCursorName(ClassInfo nodeClassInfo)
	{
		if (this.databaseInfo.getDBType() == 23)
			return;

		this.connectionContext.cursorNames.remove(nodeClassInfo.getName());
	}
	
	/**
	 * Turns each row into an object. containerNode supplies the Java class, duplicate cache and
	 * graph; classNode supplies the column layout. It also queues references and enforces
	 * maxObjects for top-level reads.
	 */
	private void readRows(ResultSet rs, QueryPlanNode containerNode, QueryPlanNode classNode, boolean applyPredicate)
		throws SQLException, Exception, InstantiationException, IllegalAccessException	
	{
		ClassInfo containerClassInfo = containerNode.classInfo,
				  classInfo = classNode.classInfo;
		
		Class cls = containerClassInfo.getJavaClass();

		String className = classInfo.getName();
		
		ClassGraphBuilder graphBuilder = containerNode.index;
		
		boolean continueReading = true;
		int column;
		Object object;
				
		ResultSetMetaData rsmd = rs.getMetaData();
		rsmd.getColumnCount();

		for ( ; rs.next(); )
		{
			// read attributes for the object from a single row of result set
			
			if (applyPredicate && (options & JDXS.QFLAG_REFRESH) != 0)
			{	object = plan.getExistingObject();
				if (object == null || !object.getClass().equals(cls))
					throw new JDXException("Passed existing object is either null or not an instance of the expected class " + className);
			}
			else if (containerClassInfo instanceof VirtualClassInfo)
				object = new JDXVirtualClassImpl(className);
			else if (containerClassInfo instanceof ProtobufHandler)
				object = (Object) ((ProtobufHandler) containerClassInfo).getBuilder();
			else
				object = cls.newInstance();
			
			// Create the inline complex attributes before their embedded values are read
			if (classInfo.hasInlineAttribs())
				instantiateComplexAttribs(object, classInfo.getInlineComplexAttribs());
			
			// Columns run regular, implicit, OCC, then embedded; for example 3 regular, 1 implicit
			// and 1 OCC column put the first embedded value at column 6.
			column = 1;		// jdbc columns are numbered from 1

			// Read regular attributes from the same row of the result set
			readSimpleAttribs(object,
							  (classNode.hasAttribs? classNode.regularAttribs.elements(): classInfo.getAttribs()),
							  column, rs, rsmd);
			
			column += (classNode.hasAttribs? classNode.regularAttribs.size(): classInfo.getNumSimpleAttribs());
			
			// Read implicit attributes from the same row of the result set

			readSimpleAttribs(object,
							  (classNode.hasAttribs? classNode.implicitAttribs.elements(): classInfo.getImplicitAttribs()), 
							  column, rs, rsmd);
													
			column += (classNode.hasAttribs? classNode.implicitAttribs.size(): classInfo.getNumImplicitAttribs());
							  
			readSimpleAttribs(object, classInfo.getOCCAttribs(), column, rs, rsmd);
			
			column += classInfo.getNumOCCAttribs();

			// Read embedded attributes from the same row of the result set
			
			readEmbeddedAttribs(object, className,
				(classNode.hasAttribs? classNode.complexAttribs.elements(): classInfo.getEmbeddedComplexAttribs()), column, rs, rsmd);

			// Populate all inline complex attributes created above using embedded values.
			if (classInfo.hasInlineAttribs())
				refreshInlineAttribs(object, classInfo.getInlineComplexAttribs());

			Object duplicate = null;
			
			// Unless duplicates are allowed, objects are keyed by their primary key string in the
			// node's cache, and a repeat row is replaced by the object read first; collection
			// nodes keep treating each row as new.
			if ((options & JDXS.QFLAG_DUPLICATES_OK) == 0L)
			{
				WeakValueHolder weakValueHolder;

				String idString = JDXRTUtil.getPrimaryKeyString(containerClassInfo, object);
				
				if ((weakValueHolder = (WeakValueHolder)containerNode.cache.get(idString)) != null)
					duplicate = containerNode.isCollection? null: weakValueHolder.referent;	// don't need to process referenced attribs
				else
					containerNode.cache.put(idString, new WeakValueHolder(object, applyPredicate));

				if (duplicate != null)
					object = duplicate;
			}

			// Reference reads hand each object to the waiting pending references; top-level reads
			// add only new objects to results.
			if (!applyPredicate)
				containerNode.assignReferences(object);
			else if (duplicate == null)
				results.add(object);
			
			// Duplicates have already had their references queued and been counted, so they skip
			// the rest of the loop.
			if (duplicate != null)
				continue;	// Already read before
		
	// For a new object check if it has any referenced complex attributes
			if ((options & JDXS.QFLAG_DEEP_BYVALUE_ONLY) == 0L)
				resolveReferencedAttribs(object, className, classInfo.getReferencedComplexAttribs(), graphBuilder);
				
	// ---- CALL resolveReferencedAttribs for new ByValue Attributes also.
			resolveReferencedAttribs(object, className, classInfo.getByValueReferencedComplexAttribs(), graphBuilder);
				
			// Only top-level objects count toward maxObjects.
			if (!applyPredicate)
				continue;

			++objectCount;
			// The limit check runs after counting, so maxObjects 10 stops right after the 10th new
			// object, and maxObjects 0 stops after the first.
			if (maxObjects != -1L && objectCount >= maxObjects)
			{	
				limitReached	  = true;
				continueReading = false;
				break;
			}
		}
		
		// Non-streaming top-level reads are marked exhausted after any read; streaming ones only
		// when rs.next() ran out rather than the limit stopping them.
		if (applyPredicate && (!streaming || continueReading))
			exhausted = true;
	}
	
	/**
	 * Creates an empty value for each auto-instantiated complex attribute, using the protobuf
	 * handler where the target is one and a no-argument constructor otherwise, so embedded columns
	 * have an object to land in.
	 */
	private void instantiateComplexAttribs(Object instance, Enumeration complexAttribs) throws Exception
	{
		ComplexAttribInfo complexAttribInfo;
		while (complexAttribs.hasMoreElements())
		{
			complexAttribInfo = (ComplexAttribInfo)complexAttribs.nextElement();
			
			if (complexAttribInfo.autoInstantiate())
			{
				String className = complexAttribInfo.getTargetClassName();
				ClassInfo classInfo = this.databaseInfo.getClassInfo(className);
				Object		value;
				
				if (classInfo instanceof ProtobufHandler)
					value = ((ProtobufHandler) classInfo).getNewInstance();
				else
				{
					Class cls = Class.forName(className);
					value = cls.newInstance();
				}
				
				complexAttribInfo.setValue(instance, value);
			}
		}
	}
	/**
	 * Reads each auto-instantiated value and sets it back, so the owner's setter runs again on the
	 * now populated object.
	 */
	private static void refreshInlineAttribs(Object instance, Enumeration complexAttribs) throws Exception
	{
		while (complexAttribs.hasMoreElements())
		{
			ComplexAttribInfo implicitComplexAttribInfo = (ComplexAttribInfo) complexAttribs.nextElement();
			if (implicitComplexAttribInfo.autoInstantiate())
			{
				Object implicitObject = implicitComplexAttribInfo.getValue(instance);
				implicitComplexAttribInfo.setValue(instance, implicitObject);
			}
		}
	}
		
	/**
	 * Reads one column per attribute, starting at column and moving right, and the attribute
	 * stores the value into the object.
	 */
	private void readSimpleAttribs
		 (Object object, Enumeration simpleAttribs, int column, ResultSet rs, ResultSetMetaData rsmd)
		 throws Exception
	{
		AttribInfo 		attribInfo;

		int columnIndex = column;
		while (simpleAttribs.hasMoreElements())
		{	attribInfo = (AttribInfo)simpleAttribs.nextElement(); 
			
			if (debugLevel == 0)
				JXUtilities.debugMessage(0, debugLevel,
					"Considering column " + rsmd.getColumnName(columnIndex));

			attribInfo.getSQLValue(rs, columnIndex, object, debugLevel);

			++columnIndex;
		}
	}
	
	/**
	 * Reads embedded reference values column by column; inverse targets are not read but still
	 * take up a column, which keeps later columns aligned.
	 */
	private void readEmbeddedAttribs
		(Object object, String className, Enumeration embeddedAttribs, int column, ResultSet rs, ResultSetMetaData rsmd)
		throws Exception
	{
		ComplexAttribInfo	 		embeddedAttribInfo;
		Object			 			value;

		int columnIndex = column;
		while (embeddedAttribs.hasMoreElements())
		{	embeddedAttribInfo = (ComplexAttribInfo)embeddedAttribs.nextElement();
			
			if (debugLevel == 0)
				JXUtilities.debugMessage(0, debugLevel
					, "Considering column " + rsmd.getColumnName(columnIndex));
			
			if (!embeddedAttribInfo.isInverseTarget())
			{
				// Attributes the plan does not follow get no value from the row.
				if (!plan.follow(className, embeddedAttribInfo.getName()))
					value = null;
				else
					value = JDXRTUtil.getEmbeddedValue(rs, columnIndex, embeddedAttribInfo, debugLevel);

				// A value is set only when the column just read was not SQL NULL.
				if (!rs.wasNull())
					embeddedAttribInfo.setValue(object, value); // embedded objects are just like attributes of the current class
			}
			++columnIndex;
		}
	}
	
	/**
	 * For each followed, non-inverse reference, either finds the target in the cache or queues a
	 * PendingRef on the target class's node, creating the node when needed; fetchObjects later
	 * runs the selects for those nodes.
	 */
	private void resolveReferencedAttribs(Object object, String className, Enumeration referencedAttribs,
		ClassGraphBuilder graphBuilder)
		   throws Exception
	{
		ComplexAttribInfo		 	complexAttribInfo;
		
		while (referencedAttribs.hasMoreElements())
		{	complexAttribInfo = (ComplexAttribInfo)referencedAttribs.nextElement(); 
			
			if (debugLevel == 0)
				JXUtilities.debugMessage(0, debugLevel,
					"Considering referenced complex attrib " + complexAttribInfo.getName());

			if (!complexAttribInfo.isInverseTarget())		// Skip inverse target attributes.
				if (plan.follow(className, complexAttribInfo.getName()))	// add or skip the complex attribute depending on the projection. 
				{
					if (complexAttribInfo.joinCollection())
						complexAttribInfo.setupAccessPlan(plan);

					PendingRef pendingRef = new PendingRef(object, complexAttribInfo, (options & JDXS.QFLAG_JOIN_OBJECTS_ONLY) != 0);
								
					// A primary-key reference whose source columns are all null points at nothing,
					// so it is skipped.
					if (pendingRef.refKey.isPrimaryKey() && pendingRef.allSourceNull())
						continue;

					Object referencedObject;

					if ((referencedObject = pendingRef.fetchFromCache(true)) == null)			// Need to read from the database?
					{	// If the referenced object is not in memory add it to the list of pending references.
						ClassInfo classNode = pendingRef.targetClass;
						QueryPlanNode rootClassNode;

						if ((rootClassNode = graphBuilder.getClassNode(classNode.getName())) == null)
							rootClassNode = graphBuilder.buildClassNode(databaseInfo, classNode.getName());

						// Collections are also listed in pendingJoins, so fetchObjects can build
						// the collection once all elements are read.
						rootClassNode.addEntry(pendingRef, complexAttribInfo.isCollection());
						
						if (complexAttribInfo.isCollection())
							pendingJoins.add(pendingRef);
					}
				}
		}
	}

// ---------------------------------- Walk Object Graphs -----------------------------------------------------	
 	
 	private void walkObjectGraph(Object object, Hashtable keyedInstancesTable)
		throws Exception
 	{
 		// see if this instance has been encountered before,
		 
		if (keyedInstancesTable == null)
			keyedInstancesTable = new Hashtable();
		else if (keyedInstancesTable.get(object) != null)
			return;
		
		// Marks the object as visited before recursing, so reference cycles terminate; lookups use
		// the objects' equals and hashCode.
		keyedInstancesTable.put(object, visitedMarker);

		String 		className;
		Class		cls;
		
		cls = object.getClass();
		className = cls.getName();
		
		// Walks array elements one by one; arrays of primitives hold no objects and are skipped.
		if (cls.isArray())
		{
			if (JXUtilities.isPrimitivePrime(cls.getComponentType())) // nothing to walk in arrays of primitives
				return;
				
			for (int i = 0, count = Array.getLength(object); i < count; ++i)
				walkObjectGraph(Array.get(object, i), keyedInstancesTable);	
			return;
		}

		// Lists, including the top-level results, are walked element by element.
		if (object instanceof List)
		{	List list = (List) object;
			for (int i = 0; i < list.size(); ++i)
				walkObjectGraph(list.get(i), keyedInstancesTable);	
			return;
		}
		
		// Objects of unmapped classes end this branch of the walk.
		ClassInfo classInfo = this.databaseInfo.getClassInfo(className);
		
		if (classInfo == null)		// not a mapped class
			return;
			
		// Objects are cached unless the query was made for deletion.
		if ((options & JDXS.QFLAG_FOR_DELETE) == 0L)
			classInfo.putInCache(object);

		if (debugLevel <= 1)
			JXUtilities.debugMessage(1, debugLevel,
				"in jdxPostQueryMethods, className = " + className);

		Method m;
		// Runs the class's post-query method with no arguments; any failure is rethrown with the
		// method and class names.
		if ((m = classInfo.getPostQueryMethod()) != null)
		{	try
			{ m.invoke(object, null);
			}
			catch (Exception ex)
			  {
				  throw new Exception("Error from the method " + m.getName() + " for class " + className + ": " +  ex.toString());
			  }
		}
				
		Enumeration 		  referencedAttribs;
		ComplexAttribInfo  complexAttribInfo;
		Object referencedObject;

    	/* Walk the objects referenced by complex attributes,
		   updating inverse relationships on the way */

		referencedAttribs = classInfo.getReferencedComplexAttribs();
		
		// For each followed reference, inverse relationships are updated first; iterator and
		// collection values are then turned into arrays for the recursive walk.
		while (referencedAttribs.hasMoreElements())
		{	complexAttribInfo = (ComplexAttribInfo)referencedAttribs.nextElement();
			if (plan.follow(className, complexAttribInfo.getName()))
			{
				if (complexAttribInfo.isInverseOwner())
					complexAttribInfo.updateInverseRelationships(object);
				
				if ((referencedObject = complexAttribInfo.getValue(object)) != null)
				{
					if (complexAttribInfo.getterImplementsIterator())
						referencedObject = JXUtilities.iteratorToArray((Iterator)referencedObject);
					else if (complexAttribInfo.isJavaCollection())
						referencedObject = complexAttribInfo.getArrayFromCollection(referencedObject);  // Convert any collection type to an array for easier processing.
						
					walkObjectGraph(referencedObject, keyedInstancesTable );
				}
			}
		}
		
	// --- for ByValue Attributes -----
	
		referencedAttribs = classInfo.getByValueReferencedComplexAttribs();
		
		// By-value references get the same treatment as ordinary references above.
		while (referencedAttribs.hasMoreElements())
		{	complexAttribInfo = (ComplexAttribInfo)referencedAttribs.nextElement();
		
			if (plan.follow(className, complexAttribInfo.getName()))
			{
				if (complexAttribInfo.isInverseOwner())
					complexAttribInfo.updateInverseRelationships(object);
				
				if ((referencedObject = complexAttribInfo.getValue(object)) != null)
				{
					if (complexAttribInfo.getterImplementsIterator())
						referencedObject = JXUtilities.iteratorToArray((Iterator)referencedObject);
					else if (complexAttribInfo.isJavaCollection())
						referencedObject = complexAttribInfo.getArrayFromCollection(referencedObject);  // Convert any collection type to an array for easier processing.

					walkObjectGraph(referencedObject, keyedInstancesTable );		
				}
			}
		}
	}
 }
