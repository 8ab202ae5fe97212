/*
 * Builds a tree of QueryPlanNode objects for a class and its subclasses, read from DatabaseInfo,
 * and caches every node by class name. buildClassNode recurses down the subclass links and reuses
 * cached nodes. findUnsatisfiedNode later scans that cache for a node that still has an
 * unprocessed PendingRef.
 */
package com.zaltavo.jdx;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;

final class ClassGraphBuilder 
{
	/**
	 * Class name to its QueryPlanNode. buildClassNode fills it; getClassNode and
	 * findUnsatisfiedNode read it.
	 */
	Hashtable		classCache;
	HashMap			classMap;
	
	public ClassGraphBuilder(HashMap cm)
	{
		classCache = new Hashtable();
		classMap = cm;
	}
	
	public final QueryPlanNode buildClassNode(DatabaseInfo dbInfo, String className) throws Exception
	{
		ClassInfo classInfo = dbInfo.getClassInfo(className);
		if (classInfo == null)
		{
			throw new Exception ("Non-initialized class for JDX:" + className + ".  Please check the spelling and make sure that fully qualified class name is specified.  Or add this class in the OR-Mapping specification.");
		}

		QueryPlanNode classNode = new QueryPlanNode(this, classInfo);
		// put into the cache before recursive calls below
		classCache.put(className, classNode);
		
		// link the subclasses as children of this node
		Enumeration subClasses = classInfo.getSubclasses();
		while (subClasses.hasMoreElements())
		{
			ClassInfo sClassInfo = (ClassInfo) subClasses.nextElement();
			String subClassName = sClassInfo.getName();
			
			QueryPlanNode cNode = getClassNode(subClassName);
			if (cNode == null)
			{
				// The recursion builds the whole subclass subtree. A subclass that is already
				// cached is linked again, not rebuilt.
				cNode = buildClassNode(dbInfo, subClassName);
			}
			
			cNode.parent = classNode;

			classNode.children.add(cNode);
			// entryIndex grows by one for each subclass linked under this node.
			classNode.entryIndex++;
		}
		
		return classNode;
	}
	
	public final QueryPlanNode getClassNode(String className)
	{
		return (QueryPlanNode)classCache.get(className);
	}
	
	public final QueryPlanNode findUnsatisfiedNode()
	{
		Enumeration nodes = classCache.elements();
		while (nodes.hasMoreElements())
		{
			QueryPlanNode node = (QueryPlanNode) nodes.nextElement();
			boolean allDone = true;
			
			Iterator entries = node.entries.iterator();
			while (entries.hasNext())
			{
				if (!((PendingRef) entries.next()).processed)
				{
					allDone = false;
					break;
				}
			}
			
			if (!allDone)
			{
				// This is the first such node in the Hashtable's enumeration order, which is not
				// insertion order. A null result means every entry of every cached node is
				// processed.
				return node;
			}
		}
		
		return null;
	}
}
