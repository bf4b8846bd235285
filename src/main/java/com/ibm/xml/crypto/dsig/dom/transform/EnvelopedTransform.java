/*
 * Filters a node-set in two steps. It first walks up from its ds:Transform element to the
 * enclosing ds:Signature. It then keeps only the nodes whose chain of parents never reaches that
 * Signature. The result depends on the element set through setElement, so the same instance gives
 * different output for different placements.
 */
package com.ibm.xml.crypto.dsig.dom.transform;

import com.ibm.xml.crypto.dsig.dom.NodeSetDataImpl;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.xml.crypto.Data;
import javax.xml.crypto.NodeSetData;
import javax.xml.crypto.XMLCryptoContext;
import javax.xml.crypto.dsig.Transform;
import javax.xml.crypto.dsig.TransformException;
import javax.xml.crypto.dsig.XMLSignature;

import org.w3c.dom.Attr;
import org.w3c.dom.Node;

/**
 * The enveloped signature transform: removes from a node-set the
 * <code>ds:Signature</code> element that holds this transform, with
 * everything inside it.
 */
public class EnvelopedTransform extends TransformBase
{
    public EnvelopedTransform() {
        super(Transform.ENVELOPED, null);
    }

    public Data transform(Data data, XMLCryptoContext context) throws TransformException {
        if (!(data instanceof NodeSetData)) throw new TransformException("The input is not a node-set.");
        // The element is needed to find the Signature, so the transform can only run after
        // setElement.
        if (getElement() == null) throw new TransformException("No <ds:Transform> element is set.");

        // the nearest <ds:Signature> above the <ds:Transform> element
        Node signature = getElement();
        // Matched by namespace URI and local name, so the DOM must be namespace-aware. If no
        // ancestor matches, signature ends as null, and the filter below keeps every node.
        while (signature != null && !("Signature".equals(signature.getLocalName()) &&
                                      XMLSignature.XMLNS.equals(signature.getNamespaceURI()))) {
            signature = signature.getParentNode();
        }

        List kept = new ArrayList();
        Iterator iter = ((NodeSetData)data).iterator();
        while (iter.hasNext()) {
            Node node = (Node)iter.next();
            // an attribute has no parent node; it is inside the Signature when its element is
            Node ancestor = node.getNodeType() == Node.ATTRIBUTE_NODE ? ((Attr)node).getOwnerElement() : node;
            while (ancestor != null && ancestor != signature) {
                ancestor = ancestor.getParentNode();
            }
            // Only a walk that runs off the top of the tree ends at null. For example, the
            // Signature element itself and its text children stop at signature and are dropped.
            if (ancestor == null) kept.add(node);
        }
        // The kept nodes stay in their input order.
        return new NodeSetDataImpl(new TransformUtil.ListIterator(kept));
    }
}
