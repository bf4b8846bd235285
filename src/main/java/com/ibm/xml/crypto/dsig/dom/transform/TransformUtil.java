/*
 * Builds node-sets by a depth-first walk of the DOM into a list, and exposes that list as
 * NodeSetData through ListIterator.
 */
package com.ibm.xml.crypto.dsig.dom.transform;

import com.ibm.xml.crypto.dsig.dom.NodeSetDataImpl;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.xml.crypto.NodeSetData;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * Node-set helpers.
 */
public class TransformUtil
{
    /**
     * Returns the node-set of a node and everything under it, in document
     * order: each element followed by its attributes (namespace declarations
     * included), then its children.
     *
     * @param withComments <code>false</code> to leave comment nodes out
     */
    public static NodeSetData toNodeSet(Node node, boolean withComments) {
        List nodes = new ArrayList();
        collect(node, withComments, nodes);
        return new NodeSetDataImpl(new ListIterator(nodes));
    }

    private static void collect(Node node, boolean withComments, List nodes) {
        // Skipping a comment also skips anything under it, which for DOM comments is nothing.
        if (node.getNodeType() == Node.COMMENT_NODE && !withComments) return;
        nodes.add(node);
        // Only elements have an attribute map; for text, comments and documents it is null, and
        // the loop is skipped. For <a x='1'><b/></a> the order is a, x, b.
        NamedNodeMap attributes = node.getAttributes();
        for (int i = 0; attributes != null && i < attributes.getLength(); i++) {
            nodes.add(attributes.item(i));
        }
        for (Node child = node.getFirstChild(); child != null; child = child.getNextSibling()) {
            collect(child, withComments, nodes);
        }
    }

    /**
     * An iterator over a list.
     */
    public static class ListIterator implements Iterator
    {
        private Iterator iter;

        public ListIterator(List list) {
            this.iter = list.iterator();
        }

        public boolean hasNext() {
            return iter.hasNext();
        }

        public Object next() {
            return iter.next();
        }
    }
}
