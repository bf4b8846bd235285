/*
 * Empties a DOM node by removing its first child until none remains.
 */
package com.ibm.xml.crypto.dsig.dom;

import org.w3c.dom.Node;

/**
 * DOM helpers.
 */
class DOMUtil
{
    static void removeAllChildren(Node node) {
        while (node.getFirstChild() != null) {
            node.removeChild(node.getFirstChild());
        }
    }
}
