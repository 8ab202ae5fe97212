/*
 * Tracks, for one class in a graph built by ClassGraphBuilder, the pending references that are
 * waiting for objects of that class to be loaded. addEntry records entries and can copy them down
 * to child nodes. buildPredicate turns unprocessed entries into one SQL condition and marks them
 * processed. assignReferences matches each loaded object against processed entries and sets or
 * collects the reference. loadNextChild moves processed single-valued entries on to their next
 * child node, climbing through parent nodes.
 */
package com.zaltavo.jdx;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.TreeSet;
import java.util.Vector;

final class QueryPlanNode {
    ClassGraphBuilder index;

    ClassInfo classInfo;

    Hashtable cache;

    List entries;

    boolean isCollection;

    List<QueryPlanNode> children;

    int maxPredicateLength;

    boolean hasAttribs;

    Vector regularAttribs;

    Vector implicitAttribs;

    Vector complexAttribs;

    QueryPlanNode parent;

    int entryIndex;

    public QueryPlanNode(ClassGraphBuilder index, ClassInfo classInfo) {
        this.index = index;
        this.classInfo = classInfo;

        List attribs = (List) this.index.classMap.get(classInfo.getName());
        classifyAttribs(attribs);

        cache = new Hashtable();
        entries = new ArrayList();

        isCollection = classInfo instanceof CollectionClassInfo;
        children = new ArrayList<QueryPlanNode>();
        parent = null;

        entryIndex = 0;

        // Reserves 50 characters below the class's maximum predicate length; both size checks in
        // the predicate builders compare against this reduced value.
        maxPredicateLength = classInfo.getMaxPredicateLength() - 50;
    }

    /**
     * On a null or empty name list the three Vectors stay null and hasAttribs stays false, so
     * callers must test hasAttribs first; names the class cannot resolve are skipped and do not
     * set it.
     */
    private void classifyAttribs(List metaNames) {
        hasAttribs = false;

        if (metaNames == null || metaNames.size() == 0) {
            return;
        }

        regularAttribs = new Vector();
        implicitAttribs = new Vector();
        complexAttribs = new Vector();

        for (int i = 0; i < metaNames.size(); i++) {
            AttribInfo attribInfo =
                    classInfo.getRegularOrImplicitOrEmbeddedAttribInfo((String) metaNames.get(i));

            if (attribInfo == null) {
                // skip unavailable attributes
                continue;
            }

            hasAttribs = true;

            if (attribInfo instanceof ComplexAttribInfo) {
                complexAttribs.addElement(attribInfo);
            } else if (attribInfo instanceof ImplicitAttribInfo) {
                implicitAttribs.addElement(attribInfo);
            } else {
                regularAttribs.addElement(attribInfo);
            }
        }
    }

    /**
     * With expandChildren set, each child node gets its own copy from copyForChild, whose parent
     * is pd and whose flags and counts are reset. The recursion passes expandChildren on, so the
     * whole subtree receives entries.
     */
    public final void addEntry(PendingRef pd, boolean expandChildren)
            throws CloneNotSupportedException, Exception {
        pd.expectedCount = entryIndex;

        entries.add(pd);

        if (!expandChildren) {
            return;
        }

        // for collection class info, fetch its element.
        List<QueryPlanNode> childList = this.children;
        // A collection node expands into the children of its element class's node, which the graph
        // builder builds if it does not exist yet.
        if (this.isCollection) {
            CollectionClassInfo collectionClassInfo = (CollectionClassInfo) this.classInfo;

            ClassInfo elementClassInfo = collectionClassInfo.getElementClassInfo();

            QueryPlanNode elementNode = index.getClassNode(elementClassInfo.getName());

            if (elementNode == null) {
                elementNode = index.buildClassNode(elementClassInfo.getDatabaseInfo(), elementClassInfo.getName());
            }

            childList = elementNode.children;
        }

        for (QueryPlanNode cn : childList) {
            cn.addEntry(pd.copyForChild(), expandChildren);
        }
    }

    /**
     * Only entries that were already queried and are not yet done are matched, and each is checked
     * against the loaded object on its own.
     */
    public final void assignReferences(Object objectToAdd) throws Exception {
        for (Object eo : this.entries) {
            PendingRef pd = (PendingRef) eo;

            if (!pd.processed || pd.done) {
                continue;
            }

            Object referencedObject = objectToAdd;

            PendingRef currentPD = pd;

            // Compares each source value on the referencing object with the matching target value
            // on the loaded object; passing the last index means all pairs matched. With source
            // deptId=7 and a loaded key of 8, the loop breaks at j=0 and the entry stays pending.
            for (int j = 0; ; j++) {

                if (j >= currentPD.sourceAttribs.length) {
                    // A collection entry only collects the element and is not marked done, so
                    // later objects can add more; a single reference is set and marked done along
                    // with all its ancestor entries.
                    if (currentPD.isCollection) {
                        currentPD.values.add(currentPD.targetClass instanceof ProtobufHandler
                                ? ((ProtobufHandler) currentPD.targetClass).getInstanceFromBuilder(referencedObject)
                                : referencedObject);
                        break;
                    } else if (currentPD.targetClass instanceof ProtobufHandler) {
                        // Special processing for provider/user of non-default Protobuf serialization
                        Object realObject =
                                ((ProtobufHandler) currentPD.targetClass).getInstanceFromBuilder(referencedObject);
                        currentPD.attrib.setValue(currentPD.referencingObject, realObject);
                    } else {
                        // Standard marshalling of Java objects
                        currentPD.attrib.setValue(currentPD.referencingObject, referencedObject);
                    }

                    currentPD.markDone();
                    break; // move to the next pending reference in the entries list
                }

                Object sourceValue = currentPD.sourceAttribs[j].getValue(currentPD.referencingObject);
                Object targetValue = currentPD.targetAttribs[j].getValue(referencedObject);

                // A null source matches only a null target, and only on a nullable attribute; a
                // non-nullable attribute with a null value throws.
                if (sourceValue == null) {
                    if (!currentPD.sourceAttribs[j].getNullable()) {
                        throw new Exception("null value for source attribute "
                                + currentPD.sourceAttribs[j].getName()
                                + " of a referencing object of class "
                                + currentPD.referencingObject.getClass().getName()
                                + " for a target object of class " + currentPD.targetClass.getName());
                    }

                    if (targetValue != null) {
                        // Must ignore - can't match.
                        break;
                    }
                    // goto the next attributes - so no action here.
                } else if (!sourceValue.equals(targetValue)) {
                    // Must ignore - can't match
                    break;
                }
            }
        }
    }

    /**
     * Each processed, unfinished single-valued entry hands one copy to the child node at index
     * fetchedCount and counts it, until fetchedCount reaches expectedCount. An entry at its count
     * passes the turn to its parent entry in the parent node, stopping at the root. expectedCount
     * must not exceed the node's number of children.
     */
    public final void loadNextChild() throws CloneNotSupportedException, Exception {
        for (Object nodeObj : entries) {
            PendingRef pd = (PendingRef) nodeObj;

            if (!pd.processed || pd.done) {
                continue;
            }

            if (pd.isCollection) {
                // pending references to collections are skipped here
                continue;
            }

            PendingRef currentPD = pd;
            QueryPlanNode currentClassNode = this;

            while (currentPD != null) {
                boolean currentParentAtMax = currentPD.fetchedCount >= currentPD.expectedCount;

                if (!currentParentAtMax) {
                    int fetchIndex = currentPD.fetchedCount;
                    QueryPlanNode child = currentClassNode.children.get(fetchIndex);
                    fetchIndex++;
                    currentPD.fetchedCount = fetchIndex;

                    child.addEntry(currentPD.copyForChild(), false);
                    break;
                }

                if (currentClassNode.parent == null) {
                    break;
                }

                currentClassNode = currentClassNode.parent;
                currentPD = currentPD.parent;
            }
        }
    }

    /**
     * ORs each unprocessed entry's own predicate inside one pair of parentheses and marks that
     * entry processed; returns null if no entry was left.
     */
    private String buildOrPredicate() throws Exception {
        StringBuffer pred = new StringBuffer("(");
        boolean added = false;
        int count = 0;

        for (Object eo : entries) {
            PendingRef pd = (PendingRef) eo;

            if (pd.processed) {
                continue;
            }

            if (added) {
                pred.append(" OR ");
            }

            added = true;

            pred.append(pd.buildPredicate());

            pd.processed = true;
            count++;

            // heuristic to restrict the query predicate size.
            if (count > 9 && pred.length() > maxPredicateLength) {
                break;
            }
        }

        if (!added) {
            return null;
        }

        pred.append(")");
        return pred.toString();
    }

    /**
     * The first entry decides the form for all, so every entry must use the same number of source
     * attributes: one gives an IN list on the target column, several give an OR of per-entry
     * predicates. Returns null when nothing is left.
     */
    public final String buildPredicate() throws Exception {
        String pred = null;

        if (entries.size() > 0) {
            PendingRef pd = (PendingRef) entries.get(0);

            boolean isSimpleReference = (pd.sourceAttribs.length == 1);

            if (isSimpleReference) {
                // a single-attribute reference is fetched with an IN list

                QueryPlanNode currentClassNode = this;

                AttribInfo currentTargetAttribute =
                        pd.targetAttribs == null ? null : pd.targetAttribs[0];

                if (currentTargetAttribute != null) {
                    int count = 0;
                    boolean added = false;

                    StringBuffer condition = new StringBuffer();

                    TreeSet valueSet = new TreeSet();

                    String currentTargetAttributeColumnName =
                            currentTargetAttribute.getColumnName();

                    condition.append(currentTargetAttributeColumnName + " IN (");

                    for (Object eo : currentClassNode.entries) {
                        pd = (PendingRef) eo;

                        if (pd.processed) {
                            continue;
                        }

                        String s = JDXRTUtil.getPredicateValue(pd.referencingObject,
                                pd.sourceAttribs[0]);

                        // Values are compared by their predicate text. A repeated value is marked
                        // processed without being listed again, and assignReferences still matches
                        // it against the object loaded for the first occurrence.
                        if (!valueSet.add(s)) {
                            pd.processed = true;
                            continue;
                        }

                        if (added) {
                            condition.append(", ");
                        }

                        added = true;

                        condition.append(s);
                        count++;

                        // heuristic to restrict the query predicate size.
                        if (count > 9 && condition.length() > maxPredicateLength) {
                            // The entry that crosses the limit is already listed, so it is marked
                            // processed too.
                            pd.processed = true;
                            break;
                        }

                        pd.processed = true;
                    }

                    if (added) {
                        condition.append(")");
                        pred = condition.toString();
                    } else {
                        pred = null;
                    }
                } else {
                    pred = buildOrPredicate();
                }
            } else {
                pred = buildOrPredicate();
            }
        }

        return pred;
    }

    /**
     * Appends every descendant of node in depth-first pre-order, excluding node itself; children B
     * (with child C) and D give B, C, D.
     */
    public static void collectChildren(List<QueryPlanNode> children, QueryPlanNode node) {
        List<QueryPlanNode> nodeList = node.children;

        int size = nodeList.size();

        for (int i = 0; i < size; i++) {
            QueryPlanNode child = nodeList.get(i);

            children.add(child);

            collectChildren(children, child);
        }
    }
}
