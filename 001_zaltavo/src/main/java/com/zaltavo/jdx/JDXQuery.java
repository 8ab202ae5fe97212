/*
 * Runs object queries for a mapped class against a relational database, turns each result row into
 * a Java object, and then loads the objects those rows reference. A query call resets per-query
 * state through beginQuery and queries the root class with queryClassObjects. Unless flag 0x4 is
 * set, it then queries each descendant class of the root. readObjects builds objects from rows,
 * and resolveReferencedAttribs attaches reference lookups to nodes of a ClassNodeRegistry.
 * collectResults queries those nodes until none has pending entries, assigns collection results,
 * and runs processPostQuery to cache objects and call their post-query methods. In streaming mode
 * (flag 0x10) the top-level result set stays open in fields, so queryFetch can continue it and
 * queryClose can release it.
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
 * Keeps the main connection for ordinary queries and, in streaming mode, a separate streaming
 * connection context. The fields objects, pendingRelations, maxObjects, objectsFetched and
 * maxReached are overwritten by every query, queryFetch, access or getAggregate call.
 */
public class JDXQuery {
	
	ConnectionContext connectionContext;     
	Connection 	connection;				// borrowed from connectionContext
	
	ConnectionContext streamingContext;     
	Connection 	streamingConnection;		// borrowed from streamingContext
	
	DatabaseInfo	databaseInfo;
	long			flags;	// bit vector indicating the result set type, etc. (0 is default)			  	 		
	
	List		objects;					// result from a query
	List<ReferencePath> pendingRelations;	// collection references whose results are assigned after the query
	Hashtable	joinObjectsCollections;		// tables of join objects (see getJoinObjectsHashtable)
	
	/**
	 * Marker value stored in the processed table of processPostQuery; only its presence matters.
	 */
	Integer one = new Integer(1);
	
	/**
	 * Supplies mapped class and table names, qualifying predicates, the starting object number,
	 * the object id, named query parameters and follow decisions. updatePlan replaces it.
	 */
	JDXPlan	plan;
	
	boolean streaming;	// true if streaming mode
	boolean fetchDone;	// set to true when all rows of the top-level query have been read
	boolean maxReached;	// set to true if we reched the maxiumun object limit
	
	String 		className;		// class for which a streaming query was initiated 
	String 		predicate;		// predicate passed for streaming query
	String		streamingClassName;	// class essentially currently being queried (might be descendant of className)
	
	/**
	 * Index into the descendant node list where the descendant loop resumes. query resets it to 0,
	 * and queryFetch continues from it, so descendants already queried are not queried again.
	 */
	int	 processedCount;	// no of descendant class nodes processed in queryClassObjects
	Statement streamingStatement;
	ResultSet streamingResultSet;
	
	/**
	 * -1 means no limit. Otherwise readObjects stops once objectsFetched reaches this value.
	 */
	long	maxObjects;		// max. no of objects passed to query
	long	objectsFetched;	// needed to compare against maxObjects
	
	int	debugLevel;

	public static final String copyRight = "(c)1997-2005 Example Vendor Co. All rights reserved";
	public static final String patentRight = "(c)1997-2005 Example Vendor Co. Patented Technology";
 	
	/**
	 * Tests bit 0x10 only; for example flags 0x14 gives true and 0x04 gives false.
	 */
	public static boolean streamingFlagSet(long flags){
		if((flags & 0x10L) != 0)	// streaming mode
			return(true);
		else
			return(false);
	}
	
	// Returns the join object table for the given parent key and attribute,
	// creating it if requested
	public static Hashtable getJoinObjectsHashtable(Hashtable joinObjectsCollections, 
			String parentKey, ComplexAttribInfo caInfo, boolean create){
		// The inner table is keyed by parentKey, "*" and the attribute name, so parent key "P1"
		// with attribute "items" gives "P1*items". Returns null when no outer table has been set,
		// even if create is true.
		String key;
		
		if(null == joinObjectsCollections)
			return(null);
		
		key = parentKey + "*" + caInfo.getName();
		Hashtable jct = (Hashtable) joinObjectsCollections.get(key);
		if((null == jct) && create){
			jct = new Hashtable();
			joinObjectsCollections.put(key, jct);
		}
		return(jct);
	}

	// Only constructor
	public JDXQuery(ConnectionContext jdxConnContext, int debugLevel) {
		// Streaming stays off and no streaming connection exists until setupPlan sees flag 0x10.
		this.connectionContext = jdxConnContext;
		this.connection = jdxConnContext.getConnection();	
		streamingContext = null;
		streamingConnection = null;
		this.databaseInfo = jdxConnContext.getDatabaseInfo();	
		flags = 0;
		plan = new JDXPlan(databaseInfo, debugLevel);
		joinObjectsCollections = null;
		
		streaming = false;
		fetchDone = false;
		maxReached = false;
		className = null;
		predicate = null;
		
		processedCount = 0;
		this.streamingStatement = null;
		this.streamingResultSet = null;
				
		maxObjects = 0;
		objectsFetched = 0;
		
		this.debugLevel = debugLevel;
	}
	
	@Override
	protected void finalize() throws SQLException {
		JXUtilities.debugMessage(0, debugLevel, "In finalize() of JDXQuery !");
		try{
			if(null != streamingStatement){
				streamingStatement.close();
				streamingStatement = null;
			}
		} finally {
			// Nulling streamingContext after release means a repeated call releases nothing, and
			// the next streaming plan obtains a fresh context.
			if((streamingContext != null) && (databaseInfo.dbType != 23)){
				databaseInfo.releaseAConnectionContext(streamingContext, 
						JDXSImpl.externalTxManager(this.flags));
				streamingContext = null;
			}
		}
	}
	
	/**
	 * Callers use this to end a streaming query explicitly; repeated calls do nothing further
	 * because finalize nulls what it has closed or released.
	 */
	public void queryClose() throws SQLException {
		finalize();
	}

	public boolean streamingMode(){
		return(streaming);
	}
	
	// Sets up the connection used by a streaming query.  For database type 23
	// the connection of our ConnectionContext is reused; otherwise a separate
	// connection context is obtained.
	
	public void setupStreamingConnection() throws SQLException{
		// Once set up, the streaming connection is shared by later streaming queries on this
		// instance until queryClose releases it.
		if(streamingContext != null){	// connection already created by earlier query
			return;
		}
		
		if(databaseInfo.dbType == 23){
			// Reuse the connection already in our ConnectionContext
			streamingContext 	= connectionContext;
			streamingConnection = connection;
			return;
		}
		
		// Use a separate context for the streaming connection
		streamingContext = databaseInfo.getAConnectionContext(
				connectionContext.getConnectionUrl(), connectionContext.getConnectionProperties());
		streamingConnection = streamingContext.getConnection();
		
		// The external transaction manager setting comes from the current flags, which setupPlan
		// stores before calling here.
		streamingContext.setExternalTxManager(JDXSImpl.externalTxManager(this.flags));
	}
	
	
	public void setupPlan(long flags, List accessPlan) throws Exception{
		// Must be stored before the streaming test and setupStreamingConnection, both of which
		// read this.flags.
		this.flags = flags;
		plan.setupPlan(flags, accessPlan);
		streaming = streamingFlagSet(this.flags); 
		
		if(streaming){
			setupStreamingConnection();
		}
	}
	
	public void updatePlan(long flags, List accessPlan) throws Exception{
		// Flags 0 with a null access plan keeps the current plan. Any other combination discards
		// the plan and builds a new one, so earlier plan settings do not carry over; even flags 0
		// with a non-null plan turns streaming off.
		if((0 == flags) && (null == accessPlan)){
			return;	// no change
		}
		
		plan = new JDXPlan(databaseInfo, debugLevel);
		setupPlan(flags, accessPlan);
	}
	
	public void setJoinObjectsCollections(Hashtable joinObjectsCollections){
		this.joinObjectsCollections = joinObjectsCollections;
	}
	
	public List query(String className, String predicate, long maxObjects) throws
		SQLException, Exception, InstantiationException, IllegalAccessException{
		ClassNodeRegistry registry;
		ClassNode rootNode;
		
		if (debugLevel <= 1)
			JXUtilities.debugMessage(1, debugLevel,"Enter JDXQuery:query className=" + 
				className + ", predicate=" + predicate + ", maxObjects=" + maxObjects);

		registry = beginQuery(maxObjects);  // sets up pendingRelations and objects datatstuructures
		this.className = className;
		this.predicate = predicate;
		rootNode = registry.buildNode(databaseInfo, className);
		// Only this top-level call has nested false, so only the root class query applies the
		// plan's starting object number.
		queryClassObjects(rootNode, predicate, true, false);	// top-level object query
		
		processedCount = 0;
		if(0 == (flags & 0x4L)){	// also query the descendant classes
			List classNodes = new ArrayList();
			ClassNode.collectDescendants(classNodes, rootNode);
			int size = classNodes.size();
			
			// The loop stops once maxReached is set, leaving processedCount at the first
			// descendant not yet queried.
			for(int i = processedCount; !maxReached && (i < size); i++){
				ClassNode classNode = (ClassNode) classNodes.get(i);
				queryClassObjects(classNode, predicate, true, true);
				processedCount++;
			}
		}
		
		// Pending reference queries run after all top-level rows are read, so the references of
		// every returned object are fetched together.
		return(collectResults(registry));
	}
	
	public List queryFetch(long maxObjects) throws
		SQLException, Exception, InstantiationException, IllegalAccessException{
		ClassNodeRegistry registry;
		ClassNode streamingNode, rootNode;
		
		if(!streaming)
			throw new Exception("In queryFetch: no query in progress");
		
		// Once the top-level result set is exhausted, each further call returns an empty list.
		if(fetchDone){ // all objects already returned
			return(new ArrayList());
		}
		
		// streamingClassName can differ from className
		registry = beginQuery(maxObjects);
		streamingNode = registry.buildNode(databaseInfo, streamingClassName);
		if(!streamingClassName.equals(className)){
			rootNode = registry.buildNode(databaseInfo, className);
		} else {
			rootNode = streamingNode;
		}
		
		// Continue reading the open streaming result set
		readObjects(streamingResultSet, streamingNode, streamingNode, true);
		// The streaming statement is closed and its session property removed only after every row
		// has been consumed.
		if(fetchDone){	// all rows of the streaming result set consumed
			streamingStatement.close();
			releaseClassStatement(streamingNode.classInfo);
			streamingStatement = null;
			streamingResultSet = null;
		}
		
		// query deeper
		if(0 == (flags & 0x4L)){
			List classNodes = new ArrayList();
			ClassNode.collectDescendants(classNodes, rootNode);
			int size = classNodes.size();
			for(int i = processedCount; !maxReached && (i < size); i++){
				ClassNode classNode = (ClassNode) classNodes.get(i);
				queryClassObjects(classNode, predicate, true, true);
				processedCount++;
			}
		}
		
		return(collectResults(registry));	
	}

	public List access(Object source, String sourceAttrib, long maxObjects) throws
		SQLException, Exception, InstantiationException, IllegalAccessException{
		
		// Use the runtime class of the source, mapped through the plan
		String className = plan.getMappedName(source.getClass().getName());
		ClassInfo ci = databaseInfo.getClassInfo(className);
		if(null == ci){
			throw new Exception("In access: non-initialized class for JDX:" + className + 
			".  Please check the spelling and make sure that fully qualified class name is specified.  Or add this class in the OR-Mapping specification.");
		}
		
		AttribInfo ai = ci.getAnyAttribInfo(sourceAttrib);
		if(null == ai){
			throw new Exception("In access: unknown attribute '" + sourceAttrib + "' for class " + className);
		}
		
		if(!(ai instanceof ComplexAttribInfo)){
			throw new Exception("In access: non-complex attribute '" + sourceAttrib + "' for class " + className);
		}
		ComplexAttribInfo caInfo = (ComplexAttribInfo) ai;

		// return the cached target if there is one
		ReferencePath refPath = new ReferencePath(source, caInfo, false); 
		Object ret = refPath.lookupInCache(false);
		if(ret != null){
			ArrayList cached = new ArrayList();
			cached.add(ret);
			return(cached);
		}
		
		String predicate = refPath.getPredicate();
		ClassInfo targetClassInfo = refPath.getTargetClassInfo(); // collection or non-collection
		String targetClassName = targetClassInfo.getName();
		
		// For a collection attribute the element class is queried. The order-by string of the
		// collection's PrimaryKey reference key info, when present, is appended to the reference
		// predicate.
		if(targetClassInfo instanceof CollectionClassInfo){
			targetClassName = ((CollectionClassInfo) targetClassInfo).getElementClassInfo().getName();
			CollectionReferenceKeyInfo clsrki = 
				(CollectionReferenceKeyInfo) targetClassInfo.getReferenceKeyInfo(
						"PrimaryKey");
			if(null != clsrki){
				String orderby = clsrki.getOrderByString();
				if(null != orderby)
					predicate = predicate + orderby;
			}
		}	
		
		// Join collections need their access plan set in the plan before the query reads rows.
		if(caInfo.joinCollection()){
			caInfo.setupAccessPlan(plan);
		}
			
		// query calls beginQuery, so this replaces any result state left by an earlier call on
		// this instance.
		return(query(targetClassName, predicate, maxObjects));
	}
	
	public Object getAggregate(String className, String attribName, int aggregateType,
			String predicate) throws SQLException, Exception, InstantiationException, IllegalAccessException{
			ClassInfo classInfo;
			AttribInfo attrib;

			if(debugLevel <= 1)
				JXUtilities.debugMessage(1, debugLevel,"Enter JDXQuery:getAggregate " + 
				"className=" + className + "attribName=" + attribName + ", aggType=" + aggregateType +
				", predicate=" + predicate);
			// The predicate field is replaced only when a predicate is given, so a null keeps the
			// last query's predicate stored.
			if(null != predicate){
				this.predicate = predicate;
			}

			classInfo = databaseInfo.getClassInfo(className);
			if(null == classInfo){
				throw new Exception("In getAggregate: non-initialized class for JDX:" + className + 
				".  Please check the spelling and make sure that fully qualified class name is specified.  Or add this class in the OR-Mapping specification.");
			}

			attrib = classInfo.getAnyAttribInfo(attribName);
			if(null == attrib){
				throw new Exception("In getAggregate: unknown attribute '" + attribName + "' for class " + className);
			}

			if(attrib instanceof ComplexAttribInfo){
				throw new Exception("In getAggregate: non-primitive attribute '" + attribName + "' for class " + className);
			}

			// beginQuery(1) also resets objects and pendingRelations as a side effect; the node it
			// builds is needed only because buildSelectSql takes one. first is true, so the
			// predicate is translated for the class rather than taken from the node.
			String sql = buildSelectSql(
					classInfo,
					beginQuery(1).buildNode(databaseInfo, className),
					true, 	// first=true
					classInfo.getAggregateStatement(attrib, true, aggregateType), predicate, null);

			ResultSet rs;
			Object ret;
			Statement stmt;

			// Abstract classes, and classes for which no SQL was built, yield null instead of a
			// value.
			if(!classInfo.isAbstract() && (sql != null)){
				if (debugLevel <= 3)
					JXUtilities.debugMessage(3, debugLevel,"Current threadId=" + 
						Thread.currentThread().getName() + ": ConnectionId=" + connectionContext.getConnectionId() + 
						":  Doing query with " + sql);
				stmt = connection.createStatement();
				try{
				rs = stmt.executeQuery(sql);
				if(rs.next()){
					// Aggregate type 1 is read as an int count. Every other type is read through
					// the attribute so the value keeps the attribute's Java type.
					if(aggregateType == 1){	// count
						ret = new Integer(rs.getInt(1));
					} else {
						ret = attrib.getStandaloneSQLValue(rs, 1, debugLevel);
					}
					stmt.close(); // also closes rs according to JDBC API
					return(ret);
				}
				stmt.close();
				// A result set with no row is reported as a JDXException and not returned as null.
				throw new JDXException(
						"Aggregate query did not return any value for className=" + className + 
						"attribName=" + attribName + ", aggType=" + aggregateType);
				} finally {
					// Runs on every path, including when executeQuery or reading the value throws.
					stmt.close();
				}
				}

			return(null); // abstract class or no statement
	}
	
			
	/*--------- private methods ------------- */
	
	// Resets the per-query state and returns a fresh node registry
	private  ClassNodeRegistry beginQuery(long maxObjects){ 
		// joinObjectsCollections, the plan and the streaming fields are not reset here; only the
		// per-call result and limit state is.
		objects = new ArrayList();
		pendingRelations = new ArrayList();
		
		this.maxObjects = maxObjects;
		objectsFetched   = 0;
		maxReached       = false;
		
		// The registry is built from the plan's projected attributes table, so nodes select only
		// the projected columns when the plan lists any.
		return(new ClassNodeRegistry(plan.getProjectedAttributesTable()));
	}
	
	private List collectResults(ClassNodeRegistry registry) throws
		SQLException, Exception, InstantiationException, IllegalAccessException {
		// execute queries for all pending relation (results are associated with
		// entries in the pendingRelations array)
		for(ClassNode node = registry.findNodeWithPending(); node != null; node = registry.findNodeWithPending()){
			// first is false, so the predicate comes from the node's entries and the rows are
			// bound to the node instead of being added to the result.
			queryClassObjects(node, null, false, false);
		}
		
		JDXQuery jdxq = this;
		// Collection results are assigned only after every pending node has been queried, when all
		// their elements have been read.
		for (ReferencePath reference : pendingRelations) {
			reference.assignResults(jdxq.joinObjectsCollections);
		}
		// Post-query processing walks the whole result graph, including the referenced objects
		// loaded above.
		processPostQuery(objects, null);
		return(objects);
	}
	
	// Builds the SELECT statement for ci.  first is true for the top-level class;
	// otherwise the predicate is taken from node.  Returns null for abstract classes.
	private String buildSelectSql(ClassInfo ci, ClassNode node, 
			boolean first, String sql, String predicate, String orderby) throws Exception{
		String className = ci.getName();
		// A table name mapped in the plan replaces the class's table in the SELECT text.
		String tableName = plan.getMappedTableName(className); // obtain table name if any
		if(null != tableName){
			if (debugLevel == 0)
				JXUtilities.debugMessage(0, debugLevel,"Using table name " + tableName + " for class " + className);
			sql = JXUtilities.replaceSelectTableName(sql, tableName);
		}

		if(!first){	// This is a non-top-level object (i.e. object being navigated to).  Thus use the predicate stored within node
			predicate = node.buildQueryPredicate();
		} else {
			predicate = JDXRTUtil.translatePredicate(ci, predicate);
		}
		// impose a predicate based on the access plan request, if such a plan was passed
		String qualifyingPredicate = plan.getQualifyingPredicate(className);

		if(null != qualifyingPredicate){
			boolean nullPred = false;
			// The assignment also trims the predicate as a side effect.
			if((null == predicate) || ((predicate = predicate.trim()).length() <= 0)){
				nullPred = true;
			}

			if(nullPred){
				predicate = qualifyingPredicate;
			} else {
				predicate = predicate + " AND (" + qualifyingPredicate + ")";
			}
		}

		if(ci.isAbstract()){
			// Non-top-level nodes still get loadNext, the same call queryClassObjects makes after
			// reading a non-top-level node.
			if(!first){
				node.loadNext();
			}
			return(null);
		}

		boolean aggregated = false;
		boolean skipLeadingKeyword=false;

		// Aggregated classes start the WHERE clause with their discriminating clause, so the
		// caller predicate is joined with AND and put in parentheses. With clause D and predicate
		// "a = 1" the text becomes "... WHERE D AND (a = 1)".
		if(ci.isAggregated()){
			aggregated = true;
			sql += " WHERE ";
			sql += ci.getDiscriminatingClause();
		}

		if(null != predicate){
			predicate = predicate.trim();
			if(predicate.length() > 0){
				// A predicate that begins with ORDER BY, in any letter case, is appended with no
				// WHERE or AND keyword.
				if(predicate.regionMatches(true, 0, "ORDER BY", 0, 8)){
					skipLeadingKeyword = true;
				}

				sql = sql + " ";
				if(!skipLeadingKeyword){
					// Plain classes get WHERE; aggregated and virtual classes get AND.
					sql += (!aggregated && !ci.isVirtual())?"WHERE ":"AND ";
				}

				if(!skipLeadingKeyword && aggregated){
					sql += "(";
				}
				sql += predicate;

				if(!skipLeadingKeyword && aggregated){
					sql += ")";				 
				}
			}
		}

		// The order-by text is appended as given, with no separator added.
		if(null != orderby){
			sql += orderby;	
		}
		// Flag 0x40 puts FOR UPDATE at the very end, after any order-by.
		if(0 != (flags & 0x40L)){	// select for update
			sql += " FOR UPDATE ";
		}

		return(sql);
	}
	
	// Queries the objects for node.  first is true for a top-level query; nested is
	// true when querying a descendant class of the top-level class.
	// This routine returns if the classInfo is abstract.
	private void queryClassObjects(ClassNode node, String predicate, 
		boolean first, boolean nested) 
		throws SQLException, Exception, InstantiationException, IllegalAccessException{
	
		ClassInfo ci = node.classInfo;				
		ClassInfo elementClassInfo;
		ClassNodeRegistry registry;
		ClassNode enode;
		String className;
		String sql;
		PreparedStatement pstmt = null;
		boolean closeStmt = true;
		Integer startingObjectNumberInteger = null;
		ResultSet rs;

		CollectionReferenceKeyInfo collectionReferenceKeyInfo;
		String orderby = null;
		
		// For collection classes the element class is queried. The collection's order-by is used
		// only for non-top-level nodes, where rows are being navigated to.
		if((ci instanceof CollectionClassInfo) || (ci instanceof JoinCollectionClassInfo)){
			elementClassInfo = ((CollectionClassInfo) ci).getElementClassInfo();
			if(!first){	
				collectionReferenceKeyInfo = (CollectionReferenceKeyInfo)
				ci.getReferenceKeyInfo("PrimaryKey");
				if(null != collectionReferenceKeyInfo)
					orderby = collectionReferenceKeyInfo.getOrderByString();
			}
		} else {
			elementClassInfo = ci;
		}

		// Unless flag 0x100 is set, a virtual class's own order-by clause replaces any collection
		// order-by.
		if(0 == (flags & 0x100L)) {
			if(ci.isVirtual()){
				orderby = ci.getOrderbyClause();
			}
		}
		
		className = elementClassInfo.getName();
		
		registry = node.registry;
		enode = registry.getNode(className);	// enode for element class

		// A node with projected attributes selects only those columns. The column order, simple
		// then implicit then OCC then complex, must match what readObjects reads.
		if(enode.hasAttribs){
			sql = enode.classInfo.getSelectStatement(false, true, false,
					enode.simpleAttribs.elements(), 
					enode.implicitAttribs.elements(), 
					enode.classInfo.getOCCAttribs(), 
					enode.complexAttribs.elements());
		} else {
			sql = enode.classInfo.getBaseSelectStatement();
		}

		// lookup by the object id of the plan
		boolean join = (first && !streaming &&
				(flags & 0x200L) != 0);
		// named query of the plan
		boolean namedQuery = (first && !streaming && (flags & 0x400L) != 0);

		if(!join && !namedQuery){
			sql = buildSelectSql(elementClassInfo, node, first, sql, predicate, orderby);
			if(elementClassInfo.isAbstract() || (null == sql)){
				return;
			}
		}
		
		// null == startingObjectNumberInteger => starting object number is expected to be 1
		if(first && !nested){
			startingObjectNumberInteger = plan.getStartingObjectNumber();
			if(null != startingObjectNumberInteger){
				int startingObjectNumberInt = startingObjectNumberInteger.intValue();
				if(startingObjectNumberInt == 1){ // not needed
					startingObjectNumberInteger = null;
				} else {
					startingObjectNumberInteger = new Integer(startingObjectNumberInt-1); // absolute is 0 based
				}
			}
		}
		
		Statement stmt;
		// A top-level streaming query runs on the streaming connection, keeping its cursor apart
		// from the queries run on the main connection.
		if(first && streaming){
			stmt = JDXRTUtil.getProperStatementForSelect(streamingConnection, startingObjectNumberInteger);
		} else if(join) {
			ObjectId oid = plan.getObjectId();
			// A cached object is returned directly unless flag 0x1000 is set
			Object existingObject = elementClassInfo.getFromCache(oid);
			// A cached object is returned as the result, with its references queued as if it had
			// been read. Flag 0x1000 instead drops it from the cache and reads it again.
			if(existingObject != null){
				if(0 == (flags & 0x1000L)){
					objects.add(existingObject);
					if(0 == (flags & 0x20L)){
						resolveReferencedAttribs(existingObject, className, elementClassInfo.getReferencedComplexAttribs(), registry);
					}
					resolveReferencedAttribs(existingObject, className, elementClassInfo.getByValueReferencedComplexAttribs(), registry);
					return;
				} else {
					elementClassInfo.removeFromCache(oid);
				}
			}	
			// Reuse (or place a new one, if necessary) a new SQL prepared statement 
			pstmt = connectionContext.getSelectQuery(className);		
			if(pstmt == null){
				sql = ci.getParamerizedBaseSelectStatement();
				try{
					pstmt = connection.prepareStatement(sql);
				} catch (SQLException sqle){
					throw sqle;
				}
				connectionContext.putSelectQuery(className, pstmt);
			} else {
				if (debugLevel <= 3){
					sql = ci.getParamerizedBaseSelectStatement();
				}
			}
			// Key values are bound in the order of the class's primary key attributes, each
			// converted from its string form to the attribute's Java type.
			TreeMap primaryKeyTreeMap = oid.getKeyValues();
			AttribInfo[] ai = elementClassInfo.getPrimaryKeyAttribs();
			for(int i = 0; i < ai.length; i++){
				AttribInfo attrib = ai[i];
				JXUtilities.debugMessage(1, debugLevel,"in JDXQuery, setting value " + 
						primaryKeyTreeMap.get(attrib.getName())+ " for parameter " + attrib.getName());
				short type = attrib.getJDXJavaType();
				JDXRTUtil.setSQLValue(pstmt, i+1,   
						JDXRTUtil.getTypedWrapperValue((String) primaryKeyTreeMap.get(attrib.getName()), type),
						type,
						attrib.getColumnInfo(), debugLevel);
			}
			// The statement is owned by the connection context cache, so it must not be closed
			// here.
			closeStmt = false;
			stmt = pstmt;
		} else if(namedQuery) {
			Hashtable namedQueryParamsTable = plan.getNamedQueryParamsTable();
			String queryName = (String) namedQueryParamsTable.get("QName"); 
			// Named statements are cached under the class name followed by the query name.
			String key = className + queryName;
			pstmt = connectionContext.getNamedQuery(key);
			if(null == pstmt){
				sql = ci.getNamedQueryString(queryName);
				if(null == sql){
					throw new JDXException("No named query " + queryName + " found for class " + className);
				}
				try{
					pstmt = connection.prepareStatement(sql);
				} catch(SQLException sqe){
					throw sqe;
				}
				connectionContext.putNamedQuery(key, pstmt);
			} else if (debugLevel <= 3){
				sql = ci.getNamedQueryString(queryName);
				if(null == sql){
					throw new JDXException("No named query " + queryName + " found for class " + className);
				}
			}
			List params = (List) namedQueryParamsTable.get("paramaVals");
			int plength = 0;
			
			if(null != params){
				plength = params.size();
			}

			int nparams = ci.getNamedQueryNumParams(queryName);
			// The number of supplied values must equal the number the named query declares; a
			// missing list counts as zero.
			if(nparams != plength){
				throw new JDXException("Parameter mismatch for the named query " + queryName + " for class " + className +
						".  Required " + nparams + ", supplied " + plength);
			}
			if(null != params){
				for(int i = 0; i < plength; i++){
					pstmt.setObject(i+1, params.get(i));
				}
			}
			closeStmt = false;
			stmt = pstmt;
		} else {
			stmt = JDXRTUtil.getProperStatementForSelect(connection, startingObjectNumberInteger);
		}
		
		try{
		// The row limit applies only to top-level, non-streaming queries with a limit. It includes
		// the skipped rows: maxObjects 10 with a start of 5 gives setMaxRows(15).
		if(first && !streaming){
			if(-1 != maxObjects){
				int maxObjectsInt = (int) maxObjects;
				if(null != startingObjectNumberInteger){
					maxObjectsInt += startingObjectNumberInteger.intValue()+1; // absolute() is 0 based
				}
				stmt.setMaxRows(maxObjectsInt);
			}
		}
		
		if (debugLevel <= 3)
			JXUtilities.debugMessage(3, debugLevel,"Current threadId=" + 
				Thread.currentThread().getName() + ": ConnectionId=" + connectionContext.getConnectionId() + 
				":  Doing query with " + sql);
		// A prepared statement already holds its SQL, so only a plain statement is given the text.
		if(pstmt != null){
			rs = pstmt.executeQuery();
		} else {
			rs = stmt.executeQuery(sql);
		}
		if(first && (null != startingObjectNumberInteger)){
			if (debugLevel <= 3)
				JXUtilities.debugMessage(3, debugLevel,"Current threadId=" + 
					Thread.currentThread().getName() + " Starting object position is  " + (startingObjectNumberInteger.intValue()+1));
			rs.absolute(startingObjectNumberInteger.intValue());
		}
		
		// Record the cursor name for this class, if the driver supports it
		try {
			String cursorName = rs.getCursorName();
			if(null != cursorName){
				connectionContext.putSessionProperty(elementClassInfo.getName(), rs.getCursorName());
			}
		} catch (SQLException sqle){
		}
		
		// The streaming statement and result set are kept in fields so queryFetch can read on, and
		// closeStmt is cleared so the statement outlives this call.
		if(first && streaming){
			streamingClassName = className;
			this.streamingStatement = stmt;
			this.streamingResultSet = rs;
			fetchDone = false;
			closeStmt = false;	// close after all rows conusmed
		}
		
		readObjects(rs, node, enode, first);
		
		// The result set stays open only for a top-level streaming query that still has unread
		// rows.
		if(!first || !streaming || fetchDone){
			rs.close();
		}
		
		if(!first){
			node.loadNext();
		}
		// Clears the bound values so the cached statement starts empty on its next use.
		if(pstmt != null){
			pstmt.clearParameters();
		}
		if(closeStmt){
			stmt.close();     
			releaseClassStatement(elementClassInfo);
		} else if(first && streaming && fetchDone) {	// streaming done before connection closure
			stmt.close();     
			releaseClassStatement(elementClassInfo);
			streamingStatement = null;
			streamingResultSet = null;
		}
		JXUtilities.debugMessage(1, debugLevel,"Retruning from objectQuery ");
		} catch (Exception e){
			// On failure only a statement this call owns is closed; cached prepared statements
			// stay open for reuse.
			if(closeStmt){
				try{
					stmt.close();
				} catch (SQLException sqle){
				}
			}
			throw e;
		}
	}
	
	/**
	 * Removes the cursor-name session property recorded for the class when its query ran.
	 */
	private void releaseClassStatement(ClassInfo ci){
		String className = ci.getName();
		connectionContext.removeSessionProperty(className);		
	}

	// Iterates over rows of the ResultSet, creates the objects and enqueues the
	// queries for their references.  first is false for pending queries, whose
	// objects are bound to the node instead of being added to the result.
	private void readObjects(ResultSet rs, ClassNode node, ClassNode enode, boolean first) throws 
		SQLException, Exception, InstantiationException, IllegalAccessException{
		Object newObject = null;
		String tclassName;
		ClassInfo ownerClassInfo, tClassInfo;
		Class  cls;
		ClassNodeRegistry registry;
		int column;
		boolean continueFlag=true;	// used in streaming mode
		
		ownerClassInfo = node.classInfo;
		cls = ownerClassInfo.getJavaClass();
		
		tClassInfo = enode.classInfo;
		tclassName = tClassInfo.getName();

		ObjectWithFlag oflag;

		registry = node.registry;
		
		ResultSetMetaData rsmd = rs.getMetaData();
		rsmd.getColumnCount();
		
		while(rs.next()){		// read objects
			// if in one of the continue modes, object should already be created
			if(first && (flags & 0x1000L) != 0){
				if( ((newObject = plan.getExistingObject()) == null) ||
					!newObject.getClass().equals(cls)){
					throw new JDXException("Passed existing object is either null or not an instance of the expected class " + tclassName);
				}
			} else if (ownerClassInfo instanceof VirtualClassInfo){
				newObject = new JDXVirtualClassImpl(tclassName);
			} else {
				// newInstance needs an accessible no-argument constructor.
				newObject = cls.newInstance();
			}  
			
			// Inline complex attributes are instantiated before any column is read into the
			// object.
			if(tClassInfo.hasInlineAttribs()){
				instantiateAutoComplex(newObject, 
						(enode.classInfo).getInlineComplexAttribs());
			}
			if(enode.hasAttribs){
				setSimpleAttribs(newObject, enode.simpleAttribs.elements(), 1, rs, rsmd);
			} else {
				setSimpleAttribs(newObject, enode.classInfo.getAttribs(), 1, rs, rsmd);
			}
			// Columns follow the select order: simple, implicit, OCC, then embedded. With 3
			// simple, 2 implicit and 1 OCC attribute, implicit columns start at 4, OCC is 6 and
			// embedded columns start at 7.
			column = 1 + tClassInfo.getNumSimpleAttribs();
			if(enode.hasAttribs){
				setSimpleAttribs(newObject, enode.implicitAttribs.elements(), column, rs, rsmd);
			} else {
				setSimpleAttribs(newObject, enode.classInfo.getImplicitAttribs(), column, rs, rsmd);
			} 
			column += tClassInfo.getNumImplicitAttribs();
			setSimpleAttribs(newObject, (enode.classInfo).getOCCAttribs(), column, rs, rsmd);
			column += tClassInfo.getNumOCCAttribs();
			if(enode.hasAttribs){
				setEmbeddedAttribs(newObject, tclassName, enode.complexAttribs.elements(), column, rs, rsmd);
			} else {
				setEmbeddedAttribs(newObject, tclassName, (enode.classInfo).getEmbeddedComplexAttribs(), column, rs, rsmd);
			}
			// object already read for the same primary key, if any
			Object cachedObject = null;
			// Unless flag 0x80 is set, rows are matched by primary key string in the node's lookup
			// table. A repeat key yields the first object, except on collection nodes, where each
			// row keeps its own object.
			if(0 == (flags & 0x80L)){
				String primaryKey;
				primaryKey = JDXRTUtil.getPrimaryKeyString(node.classInfo, newObject);
				oflag = (ObjectWithFlag) node.lookupTable.get(primaryKey);
				if(oflag != null){
					cachedObject = node.collectionClass ? null : oflag.value;
				} else {
					oflag = new ObjectWithFlag(newObject, first);
					node.lookupTable.put(primaryKey, oflag);
				}
				if(null != cachedObject){
					newObject = cachedObject;
				}
			}

			// Non-top-level objects are bound to the node for later assignment to their parents;
			// top-level objects enter the result only the first time their key appears.
			if(!first){
				node.bindObject(newObject);	// must defer these until they are assigned to parent objects
			} else if(null == cachedObject){
				objects.add(newObject);
			}
	 
			// A repeated object is not resolved again and does not count toward maxObjects.
			if(cachedObject != null){
				continue;
			}
			
			// Flag 0x20 stops referenced attributes from being followed, but by-value references
			// are always resolved.
			if(0 == (flags & 0x20L)){	// references are followed
				resolveReferencedAttribs(newObject, tclassName, tClassInfo.getReferencedComplexAttribs(), registry);
			}
			
			resolveReferencedAttribs(newObject, tclassName, tClassInfo.getByValueReferencedComplexAttribs(), registry);
			if(first){
				objectsFetched++;
				
				// Reaching the limit sets maxReached, which also stops the descendant loops in
				// query and queryFetch.
				if((maxObjects != -1) && (objectsFetched >= maxObjects)){
					maxReached = true;
					continueFlag = false;
					break;
				}
			}
		}
		
		if(first) {
			// A non-streaming query is always done. A streaming query is done only when the loop
			// ended because the rows ran out, not because of the limit.
			if(!streaming ||  /* all rows have been been fetched */ continueFlag){ 
				fetchDone = true;
			}
		}
	}
	
	/**
	 * Creates each auto-instantiated attribute value by loading the target class by name, creating
	 * it with its no-argument constructor, and setting it on newObject.
	 */
	private static void instantiateAutoComplex(Object newObject, Enumeration enfields) 
	throws Exception{
		Class cls;
		while(enfields.hasMoreElements()){
			ComplexAttribInfo caInfo;
			Object val;

			caInfo = (ComplexAttribInfo) enfields.nextElement();
			if(caInfo.autoInstantiate()){
				cls = Class.forName(caInfo.getTargetClassName());
				val = cls.newInstance();
				caInfo.setValue(newObject, val);
			}
		}
	}
	
	// starting column is passed via column
	private void setSimpleAttribs(Object newObject, Enumeration enfields, int column, ResultSet rs, ResultSetMetaData rsmd) 
	throws Exception {
		AttribInfo attrib;
		
		int col = column;
		while(enfields.hasMoreElements()){	// simple attributes
			attrib = (AttribInfo) enfields.nextElement();
			if (debugLevel == 0){
				JXUtilities.debugMessage(0, debugLevel,"Considering column " + rsmd.getColumnName(col));
			}
			attrib.getSQLValue(rs, col, newObject, debugLevel);
			col++;
		}
	}	
		
	// starting column is passed via column
	private void setEmbeddedAttribs(Object newObject, String ownerClassName, Enumeration enfields, int column, ResultSet rs, ResultSetMetaData rsmd) 
	throws Exception {
		// Every attribute advances the column, including inverse targets that are skipped, so
		// column positions stay aligned with the select list.
		ComplexAttribInfo caInfo;
		Object value;
		
		int col = column;
		
		while(enfields.hasMoreElements()){	// embedded objects
			caInfo = (ComplexAttribInfo) enfields.nextElement();
			if (debugLevel == 0){
				JXUtilities.debugMessage(0, debugLevel,"Considering column " + rsmd.getColumnName(col));
			}
			if(!caInfo.isInverseTarget()){
				if(plan.follow(ownerClassName, caInfo.getName())){
					value = JDXRTUtil.getEmbeddedValue(rs, col, caInfo, debugLevel);
				} else {
					value = null;
				}
				// The value is set only when the driver reports the last read column as not NULL,
				// so a NULL column leaves the field unchanged.
				if(!rs.wasNull()){	// was not null
					caInfo.setValue(newObject, value);
				}
			}
			col++;
		}
	}	
	
	// Enqueues pending queries for relationships from newObject known via enfields
	private void resolveReferencedAttribs(Object newObject, String ownerClassName, Enumeration enfields, ClassNodeRegistry registry)
	throws Exception {
		// Queues a lookup for each followed relationship instead of querying at once, so each node
		// can be queried once for many objects in collectResults.
		ComplexAttribInfo caInfo;

		while(enfields.hasMoreElements()){	// relationship attributes
			caInfo = (ComplexAttribInfo) enfields.nextElement();	
			if (debugLevel == 0){
				JXUtilities.debugMessage(0, debugLevel,"Considering referenced complex attrib " + caInfo.getName());
			}
			if(caInfo.isInverseTarget()){
				continue;
			}

			if(plan.follow(ownerClassName, caInfo.getName())){
				if(caInfo.joinCollection()){
					caInfo.setupAccessPlan(plan);
				}
				ReferencePath refPath = new ReferencePath(newObject, caInfo, (0 != (flags & 0x100L)));
				// No lookup is queued when the reference targets the primary key and every source
				// value is null, since no target can match.
				if(!refPath.targetIsPrimaryKey() || !refPath.allSourceNull()){
					// A target found in the cache needs no query.
					Object refObject = refPath.lookupInCache(true);
					if(refObject != null){
						continue;
					}
					
					ClassInfo targetClassInfo = refPath.getTargetClassInfo();
					ClassNode tnode = registry.getNode(targetClassInfo.getName());
					if (tnode == null) {
						tnode = registry.buildNode(databaseInfo, targetClassInfo.getName());
					}
					// Non-collection references are resolved through the node alone. Collection
					// references are also kept in pendingRelations so collectResults can assign
					// their element lists.
					tnode.attachEntry(refPath, caInfo.isCollection());
					if(caInfo.isCollection()){
						pendingRelations.add(refPath);
					}
				}
			}
		}
	}
	
	// Caches the queried objects, runs their post-query methods and walks
	// the followed references
	private void processPostQuery(Object objects, Hashtable processed) 
	throws Exception {
		// The processed table, keyed by equals and hashCode, keeps the recursion from handling an
		// object twice and from looping on cyclic references.
		if(processed == null){
			processed = new Hashtable(); 
		} else {
			if(processed.get(objects) != null){
				return;
			}
		}
		
		processed.put(objects, one);
		Class cls;
		String className;
		cls = objects.getClass();
		className = cls.getName();

		// Arrays are walked element by element; arrays whose component type JXUtilities reports as
		// primitive are skipped.
		if(cls.isArray()){
			Class ctype = cls.getComponentType();
			if(JXUtilities.isPrimitivePrime(ctype)){
				return;
			}
			int length = Array.getLength(objects);
			for(int i = 0; i < length; i++){
				processPostQuery(Array.get(objects, i), processed);
			}
			return;
		} 

		if(objects instanceof List){
			List list = (List) objects;
			for(int i = 0; i < list.size(); i++){
				processPostQuery(list.get(i), processed);
			}
			return;
		} 
		
		ClassInfo ownerClassInfo = 
			databaseInfo.getClassInfo(className);

		// Objects whose class has no mapping in this database are left untouched, along with
		// everything they reference.
		if(ownerClassInfo == null){
			return;	// not an valid object for JDX from this database
		}

		// Unless flag 0x800 is set, every mapped object reached is put in its class cache, which
		// later join lookups and access calls consult.
		if(0 == (flags & 0x800L)){
			ownerClassInfo.putInCache(objects);	
		}
		
		if(debugLevel <= 1)
			JXUtilities.debugMessage(1, debugLevel,"in jdxPostQueryMethods, className = " + className);
		Method method;
		if((method = ownerClassInfo.getPostQueryMethod()) != null){
			try{
				// The post-query method is called with no arguments, and any exception is rethrown
				// as an Exception naming the method and class.
				method.invoke(objects, null);
			} catch (Exception e) {
				throw new Exception("Error from the method " + method.getName() + " for class " + className + ": " + e.toString());
			}
		}

		ComplexAttribInfo caInfo;					
		Object refObject;
		// Only followed relationships are walked. Inverse owners update their inverse side first,
		// and iterator or collection values are turned into arrays so the array branch handles
		// their elements.
		Enumeration enfields = ownerClassInfo.getReferencedComplexAttribs();
		while(enfields.hasMoreElements()){	// relationship complexAtrribss
			caInfo = (ComplexAttribInfo) enfields.nextElement();
			if(!plan.follow(className, caInfo.getName())){
				continue;
			}
			if(caInfo.isInverseOwner()){
				caInfo.updateInverseRelationships(objects);
			}
			refObject = caInfo.getValue(objects);
			if(refObject != null){
				if(caInfo.getterImplementsIterator()){
					refObject = JXUtilities.iteratorToArray((Iterator) refObject);
				} else if(caInfo.isJavaCollection()){
					refObject = caInfo.getArrayFromCollection(refObject);
				}
				processPostQuery(refObject, processed);	
			}
		}
		
		// By-value references are walked the same way, after the referenced attributes.
		enfields = ownerClassInfo.getByValueReferencedComplexAttribs();
		while(enfields.hasMoreElements()){	// relationship complexAtrribss
			caInfo = (ComplexAttribInfo) enfields.nextElement();
			if(!plan.follow(className, caInfo.getName())){
				continue;
			}
			if(caInfo.isInverseOwner()){
				caInfo.updateInverseRelationships(objects);
			}
			refObject = caInfo.getValue(objects);
			if(refObject != null){
				if(caInfo.getterImplementsIterator()){
					refObject = JXUtilities.iteratorToArray((Iterator) refObject);
				} else if(caInfo.isJavaCollection()){
					refObject = caInfo.getArrayFromCollection(refObject);
				}
				processPostQuery(refObject, processed);	
			}
		}
	}
	
}
