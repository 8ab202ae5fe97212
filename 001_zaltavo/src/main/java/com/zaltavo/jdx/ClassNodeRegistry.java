/*
 * Builds ClassNode trees and indexes them by class name. buildNode creates a node for a class,
 * then recursively for each subclass, and links each subclass as a child with this node as its
 * parent. The mapping table is handed to every node through the registry. findNodeWithPending
 * scans all registered nodes and returns one that still has an unprocessed entry, or null once
 * every entry is processed.
 */
package com.zaltavo.jdx;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;

// List of class nodes:
final class ClassNodeRegistry {
    Hashtable classNodes;
    Hashtable mapping;
    
    public ClassNodeRegistry( Hashtable mapping) {
        classNodes = new Hashtable();
        this.mapping = mapping;
    }
    
	public final ClassNode buildNode( DatabaseInfo dbInfo, String className) throws Exception { 
		ClassInfo ci = dbInfo.getClassInfo( className);
		if( ci == null) throw new Exception( "Non-initialized class for JDX:" + className + ".  Please check the spelling and make sure that fully qualified class name is specified.  Or add this class in the OR-Mapping specification.");
	    ClassNode node = new ClassNode( this, ci);
	    // The node is registered before its subclasses are visited, so getNode finds it if it is
	    // reached again. An already registered subclass is reused rather than rebuilt, though its
	    // parent is reset to this node.
	    this.classNodes.put( className, node);
	    Enumeration en = ci.getSubclasses( );
	    while( en.hasMoreElements( )) {
	        ClassInfo kci = (ClassInfo) en.nextElement( );
	        String kidName = kci.getName();
	        ClassNode kid = this.getNode( kidName);
	        if( kid == null) kid = this.buildNode( dbInfo, kidName);
	        kid.parent = node;
	        node.children.add( kid);
	        node.childCount++;
	    }
	    return node;
	}
	
	public final ClassNode getNode( String key) {
		ClassNode node =  (ClassNode) classNodes.get( key);
		return node;
	}
	
	// Look for the presence of at least one unprocessed entry:
	public final ClassNode findNodeWithPending( ) {
		Enumeration en = classNodes.elements();
		while( en.hasMoreElements( )) {
			ClassNode node =(ClassNode) en.nextElement();
			Iterator iter = node.entries.iterator();
			// does not have any pending...
			boolean allProcessed = true;
			while( iter.hasNext()) {     
				ReferencePath entry =(ReferencePath) iter.next();
				if( entry.isProcessed()) 
				    continue;
				allProcessed = false;
				break;
			}
			if( !allProcessed) return node;
		}
		return null;
	}
}
