package com.zaltavo.jdx;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.TreeMap;

// A single object path from a source class to the target class
final class ReferencePath implements Cloneable // Make it clonable
{
    ReferencePath parent;
    Object source;
    ComplexAttribInfo complexAttrib;
    AttribInfo[] sourceAttribs;
    ReferenceKeyInfo refKey;
    ClassInfo targetClass;
    AttribInfo[] targetAttribs;
    boolean isCollection;
    boolean processed;
    boolean resolved;
    boolean joinView;
    boolean viaView;
    boolean joinPending;
    String tableName;
    List results;
    int count;
    int index;

    public ReferencePath( Object source, ComplexAttribInfo cai, boolean isTop) {
        this.parent = null;
        this.source = source;
        this.complexAttrib = cai;
        this.sourceAttribs = cai.getSourceAttribs();
        if( cai.joinCollection()) {
            this.refKey = complexAttrib.getJoinCollectionReferenceKeyInfo();
        }
        else {
            this.refKey = complexAttrib.getTargetKey();
        }
        this.targetClass = refKey.getClassInfo();
        this.targetAttribs = refKey.getSourceAttribs();
        this.viaView = false;
        // At top-level, the join objects of a join collection are kept pending.
        this.joinPending = (refKey instanceof JoinCollectionReferenceKeyInfo) && isTop;
        this.tableName = null;
        // Below top-level, a join collection goes through its element view.
        if( refKey instanceof JoinCollectionReferenceKeyInfo && !isTop) {
            this.viaView = true;
            this.tableName = targetClass.getTableName();
            // The target attributes are replaced before the target class, because they are read
            // from the join collection class.
            this.targetAttribs = (( JoinCollectionClassInfo)targetClass).getElementViewClassCollectionKeyAttribs( );
            this.targetClass = (( JoinCollectionClassInfo)targetClass).getElementViewClassInfo( );
        }        
        this.isCollection = complexAttrib.isCollection();
        this.processed = false;
        this.joinView = false;
        this.resolved = false;
        this.results = new ArrayList( );
        this.count = 0;
        this.index = 0;
    }

    public final ReferencePath getParent() {
        return parent;
    }
    
    // Make a shallow copy of this reference path that has this path as its parent:
    public final ReferencePath copy( ) throws CloneNotSupportedException { 
        // Object.clone is shallow, so the copy shares source, the attribute arrays and the results
        // list with this path. Collection matches made on any copy land in one list.
        ReferencePath newRP = (ReferencePath) clone( );
        newRP.parent = this;
        newRP.processed = false;
        newRP.resolved = false;
        // Count and index restart; attachEntry sets the count for the node the copy joins.
        newRP.count = 0; 
        newRP.index = 0;
        return newRP;
    }

    public final boolean isCollection() {
        return isCollection;
    }

    public final boolean isProcessed() {
        return processed;
    }
    
    public final void markProcessed() {
        processed = true;
    }
    public final boolean isResolved() {
        return resolved;
    }
    
    // Pull the resolution upward
    private void markResolvedUpward() {
        ReferencePath rp = this;
        // Marking every ancestor resolved keeps bindObject and loadNext from retrying the original
        // entry once a subclass copy has matched.
        while( true) {
            rp.resolved = true;
            if( rp.parent == null) break;
            rp = rp.parent;
        }
    }

    public final ClassInfo getTargetClassInfo()  {
        return targetClass;
    }
    
    public final boolean isSingleSource( ) {
        if( sourceAttribs.length == 1) return true;
        else return false;
    }
    
    public final AttribInfo getFirstSourceAttrib() {
        // Returns the first target attribute, whose column heads an IN clause, or null when there
        // are none.
        if( targetAttribs == null) return null;
        return targetAttribs[0];
    }
    
    // Return an "ID=X" equality predicate, where "X" is the value of ID attribute:
    public final String getPredicate( ) throws Exception { 
        return JDXRTUtil.getPredicate( tableName, source, sourceAttribs, targetAttribs);
    }
    
    // Return the value of source array's first (single) element:
    public final String getPredicateValue( ) throws Exception { 
        return JDXRTUtil.getPredicateValue( source, sourceAttribs[0]);
    }
    
    public final boolean allSourceNull( ) throws Exception
    {
        for( int i = 0; i < sourceAttribs.length; i++) {
            Object value = this.sourceAttribs[i].getValue( source);
            if( value != null) return false;
        }
        return true;
    }
    
    public final boolean targetIsPrimaryKey() 
    { 
        return refKey.isPrimaryKey();
    }
    
    // Try to match the given object to this path. 
    // If it matches and this is a collection path, remember the target object in the results list
    // so that it can be assigned to the source object's attribute when query processing finishes.
    // Else, set the source's attribute to this object and mark this path resolved.
    public final void matchTarget( Object obj) throws Exception { 
        // attempt to match source attribs with target object attribs to determine if matched
        for( int i = 0; i < sourceAttribs.length; i++) {
            Object srcVal = sourceAttribs[i].getValue( source);
            Object tgtVal = targetAttribs[i].getValue( obj);
            if( srcVal == null) {
                // A null source value is only allowed for nullable source attributes:
                if( !sourceAttribs[i].getNullable()) {
                    throw new Exception( "null value for source attribute " + sourceAttribs[i].getName() + 
                            " of a referencing object of class " + source.getClass().getName() + 
                            " for a target object of class " + targetClass.getName());
                }
                if( tgtVal != null) {
                    return; // Match failed
                }
                // else srcVal == tgtVal == null: Seems to be a match so far!
            }
            else if( !srcVal.equals( tgtVal)) {
                return; // Match failed so far
            }
        } // first For
        // Here, all source values matched the target values.
        if( this.isCollection) {
            this.results.add( obj);
        }
        else {
            this.complexAttrib.setValue( source, obj);
            // Pull the resolution upward to its ancestors:
            markResolvedUpward();
        }
    }
    
    public final void assignResults(Hashtable joinCollectionHash) throws Exception {
        // Pending join objects are stored by source object in the join table rather than assigned
        // to the attribute.
        if( joinPending && joinCollectionHash != null) {
            // Here results is simply a list of join objects.
            String srcClassName = source.getClass().getName();
            Hashtable joinCollectionAttribs = JDXQuery.getJoinObjectsHashtable( joinCollectionHash, srcClassName, complexAttrib, true);
            joinCollectionAttribs.put( source, results);
            return;
        }
        
        // Build the required collection object:
        Object collObj;

        if( complexAttrib.isArray()) {
            // Create an array of the attribute's component type and fill it with the results:
            Object[] temp = ( Object[]) Array.newInstance( complexAttrib.getComponentType(), results.size( ));
            collObj = results.toArray( temp);
        }
        else {
            collObj = complexAttrib.createCollectionObject( results);
        }
        // Assign the collection object to the collection attribute:
        complexAttrib.setValue( source, collObj);
    }

    // Try to resolve via cache look up and return cached target object if found:
    public final Object lookupInCache(boolean assign) throws Exception { 
        if( isCollection) return null;

        if( !targetClass.cacheConfigured()) return null;
        // A TreeMap orders the key by attribute name, so the ObjectId does not depend on the order
        // in which attributes are declared.
        TreeMap primaryKey = new TreeMap( );
        for( int i = 0; i < sourceAttribs.length; i++) {
            Object srcVal = sourceAttribs[i].getValue( source);
            AttribInfo ai = targetAttribs[i];
            primaryKey.put( ai.getName(), srcVal);
        }
        ObjectId oid = new ObjectId( targetClass.getName(), primaryKey);
        Object o = targetClass.getFromCache( oid);
        if( o != null) {
            // Resolved is set even when assign is false; the caller then makes the assignment.
            this.resolved = true;
	        if( assign) this.complexAttrib.setValue( source, o);
        }
        return o;
    }
    
    // Return true if all children of this node are processed:
    public final boolean isExhausted() {
        // count is the number of subclass nodes at attach time, so a class with no subclasses is
        // exhausted at once.
        if(this.index >= this.count) return true;
        return false;
    }
    
    public final int getIndex() {
        return this.index;
    }
    public final void setIndex(int index) {
        this.index = index;
    }
    public final void setCount(int count) {
        this.count = count;
    }
}
