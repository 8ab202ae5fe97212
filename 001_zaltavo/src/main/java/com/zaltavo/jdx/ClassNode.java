package com.zaltavo.jdx;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.TreeSet;
import java.util.Vector;

// A class node used in query processing:
final class ClassNode {
    ClassNodeRegistry registry;
    ClassInfo classInfo;
    Hashtable lookupTable;
    List entries;
    boolean collectionClass;
    List<ClassNode> children;
    int maxWhereLength;
    
    boolean hasAttribs;        // Whether this class has any attributes to retrieve.
    Vector simpleAttribs;      // List of simple attribs with at least one object for which values need to be filled in.
    Vector implicitAttribs;    // List of implicit attribs with at least one object for which values need to be filled in.
    Vector complexAttribs;     // List of complex attribs with at least one object for which values need to be filled in.
    
    ClassNode parent;
    int childCount;
    
    public ClassNode( ClassNodeRegistry registry, ClassInfo ci) {
        this.registry = registry;
        this.classInfo = ci;
        // Attribute names come from the registry mapping by class name. A missing or empty list
        // leaves hasAttribs false and the three vectors null.
        initAttribs((List) registry.mapping.get(ci.getName()));
        lookupTable = new Hashtable();
        entries = new ArrayList();
        // When a node represents a collection, descendants are from the elements:
        collectionClass = (ci instanceof CollectionClassInfo);
        children = new ArrayList<ClassNode>();
        parent = null;
        childCount  = 0;
        // For example, a maximum predicate length of 4000 gives 3950. A result of zero or less
        // cuts every clause at its tenth entry.
        maxWhereLength = ci.getMaxPredicateLength( ) - 50; // Keep buffer for keywords/connectors etc.
    }
    
    // Sort the named attributes of this class into simple, implicit and complex ones:
    private void initAttribs( List attribs) {
        this.hasAttribs = false;
        
        if( attribs == null || attribs.size( ) == 0) return;
        
        simpleAttribs = new Vector();
        implicitAttribs = new Vector();
        complexAttribs = new Vector(); 
        
        for( int i = 0; i < attribs.size(); i++) {
            String attribName = (String) attribs.get(i);
            AttribInfo ai = classInfo.getRegularOrImplicitOrEmbeddedAttribInfo( attribName);
            if( ai != null) {
                hasAttribs = true;
                if( ai instanceof ComplexAttribInfo)
                    complexAttribs.addElement( ai);
                else if( ai instanceof ImplicitAttribInfo)
                    implicitAttribs.addElement( ai);
                else
                    simpleAttribs.addElement( ai);
            }
        }
    }
    
    // Attach an entry to this (sub)tree:
    public final void attachEntry(ReferencePath entry, boolean cascade) throws CloneNotSupportedException, Exception 
    {    
        ClassInfo classInfo;
        // The count is the number of subclass nodes, so isExhausted on this entry turns true once
        // loadNext has tried each subclass.
        entry.setCount( childCount);
        entries.add( entry);
        
        if( !cascade) return;
        
        List children = this.children;
            
        if( collectionClass) {
            // For collection class nodes, the attachment is to be done to the
            // descendants of the element class node:
            classInfo = ((CollectionClassInfo) this.classInfo).getElementClassInfo( );
            ClassNode node = (ClassNode) this.registry.getNode( classInfo.getName());
            if( node == null) {
                // The element class node may not exist yet. Building it registers it along with
                // its whole subclass tree.
                node = this.registry.buildNode( classInfo.getDatabaseInfo( ), classInfo.getName());
            }
            children = node.children;
        }
        
        Iterator iter = children.iterator( );
        while( iter.hasNext()) {
            ClassNode n = (ClassNode) iter.next();
            // Each child gets its own copy whose parent is this entry, so a copy that resolves
            // marks this entry resolved too.
            n.attachEntry( entry.copy( ), cascade);
        }
    }

    // Try to match the given object against the processed but unresolved entries:
    public final void bindObject( Object obj) throws Exception {
        Iterator iter = entries.iterator( );
        while( iter.hasNext( )) {
            ReferencePath entry = (ReferencePath) iter.next();
            // Only processed but unresolved entries are candidates: 
            if( !entry.isProcessed() || entry.isResolved()) continue;
            // Collection entries are never marked resolved, so they keep collecting every matching
            // object.
            entry.matchTarget( obj);
        }
    }

    // For each processed but unresolved non-collection entry, attach a copy of it
    // to the next untried subclass node, moving up to the parent node when the
    // subclasses of a node are exhausted:
    public final void loadNext() throws CloneNotSupportedException, Exception {
        Iterator iter = entries.iterator( );
        while( iter.hasNext( )) {
            ReferencePath primary = (ReferencePath) iter.next();
            // Only processed but unresolved entries are candidates: 
            if( !primary.isProcessed() || primary.isResolved()) continue;
            if( primary.isCollection()) {
                continue;
            }
            
            // This is a non-collection path.
            ReferencePath entry = primary;
            ClassNode node = this;
            // The copy chain mirrors the node chain: an entry attached at a child has the entry at
            // the parent node as its parent, so stepping up both together keeps them in step.
            while( entry != null) {
                if( !entry.isExhausted()) {
                    // Proceed with the next node:
                    int childIndex = entry.getIndex();
                    ClassNode childNode = (ClassNode) node.children.get( childIndex);
                    // The index moves before the attach, so the next call tries the following
                    // subclass.
                    entry.setIndex( ++childIndex);
                    // Attach a fresh copy of entry at the child node:
                    ReferencePath newEntry = entry.copy( );
                    childNode.attachEntry( newEntry, false);
                    // Only one subclass copy per entry is attached per call.
                    break;
                }
                else if( node.parent != null) {
                    ClassNode parentNode = node.parent;
                    entry = entry.getParent();
                    node = parentNode;
                }
                else break;
            }
            
        }
    }
    
    // Build a "WHERE" clause that ORs the predicates of the unprocessed entries:
    private String buildPredicate( ) throws Exception {
        StringBuffer sb = new StringBuffer("(");
        boolean found = false;
        // Keep track of how many entries contributed so far:
        int count = 0;
        Iterator iter = entries.iterator( );
        while( iter.hasNext( )) {
            ReferencePath entry = (ReferencePath) iter.next();
            // Ignore processed entries: 
            if( entry.isProcessed()) continue;
            // OK, found a candidate entry to process.
            if( found) sb.append(" OR "); // Not 1st one
            found = true;
            String str = entry.getPredicate( );
            sb.append( str);
            entry.markProcessed();   // Note that we have processed it
            count++;
            // If too many, stop:
            if( count > 9 && sb.length() > maxWhereLength) break; // too long, stop!
        } // while
      
        if( !found) return null; // Not found any
        sb.append(")");
        return sb.toString( );
    }
    
    // Build and return a "WHERE" clause for an IN query of the form: X IN (Id1, Id2, ...)
    public final String buildQueryPredicate( ) throws Exception {
        
        String predicate = null;
        
        if( entries.size( ) > 0) {
            ReferencePath firstEntry = (ReferencePath) entries.get( 0);
            
            if( !firstEntry.isSingleSource()) {
                predicate = buildPredicate( );
            }
            else {
                AttribInfo ai = firstEntry.getFirstSourceAttrib();
                if( ai != null) {
                    StringBuffer sb = new StringBuffer();
                    boolean found = false;
                    int idCount = 0;
                    // Maintain a table of keys encountered:
                    TreeSet keys = new TreeSet();
                    // The column comes from the first entry only, so every entry gathered here
                    // must share it.
                    sb.append( ai.getColumnName() + " IN (");
                    
                    Iterator iter = entries.iterator( );
                    while( iter.hasNext( )) {
                        ReferencePath entry = (ReferencePath) iter.next();
                        // Ignore processed entries: 
                        if( entry.isProcessed()) continue;
                        // OK, found a candidate entry to process.
                        String id = entry.getPredicateValue( );
                        // Ignore it if it is already there.
                        if( !keys.add( id)) {
                            entry.markProcessed();
                            continue;
                        }
                        if( found) sb.append(", "); // Not 1st one
                        found = true;
                        sb.append( id);
                        // Count
                        idCount++;
                        // If too many, stop:
                        if( idCount > 9 && sb.length() > this.maxWhereLength) {
                            // Same cutoff as in buildPredicate; this entry is already in the list.
                            entry.markProcessed();
                            break; // too long, stop!
                        }
                        entry.markProcessed();
                    }
                    if( !found) predicate = null; // Not found any
                    else {
                        sb.append(")");
                        predicate = sb.toString( );
                    }
                }
                else {
                    predicate = buildPredicate( );
                }
            }

        }
        return predicate;
    }
    
    //Utility method to get all descendants of a given node:
    public static void collectDescendants(List<ClassNode> path, ClassNode node ) {
        // Depth-first and pre-order. It appends descendants only, not the node itself.
        List<ClassNode> children = node.children;
        int n = children.size();
        for( int i = 0; i < n; i++) {
            ClassNode kid = children.get( i);
            path.add( kid);
            collectDescendants( path, kid);
        }
    }

}
