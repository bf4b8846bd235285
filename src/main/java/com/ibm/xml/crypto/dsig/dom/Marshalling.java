package com.ibm.xml.crypto.dsig.dom;

import java.util.Base64;

import org.w3c.dom.Node;

/**
 * Writes parts of the <code>ds:Signature</code> element.
 */
class Marshalling
{
    /**
     * Appends the Base64 text of <code>value</code> to <code>node</code>.
     */
    static void insertBase64Binary(Node node, byte[] value) {
        node.appendChild(node.getOwnerDocument().createTextNode(Base64.getEncoder().encodeToString(value)));
    }
}
