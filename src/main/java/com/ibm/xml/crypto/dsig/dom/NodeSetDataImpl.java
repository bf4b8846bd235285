/*
 * Wraps a DOM node iterator as NodeSetData. iterator() returns that same iterator every time, so a
 * second read continues where the first stopped.
 */
package com.ibm.xml.crypto.dsig.dom;

import java.util.Iterator;

import javax.xml.crypto.NodeSetData;

/**
 * A node-set over an iterator of DOM nodes. The iterator is handed out as it
 * is, so the node-set can be read once.
 */
public class NodeSetDataImpl implements NodeSetData
{
    private Iterator nodes;

    public NodeSetDataImpl(Iterator nodes) {
        this.nodes = nodes;
    }

    public Iterator iterator() {
        return nodes;
    }
}
