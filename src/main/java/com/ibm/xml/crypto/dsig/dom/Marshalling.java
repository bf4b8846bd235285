package com.ibm.xml.crypto.dsig.dom;

import com.ibm.xml.crypto.dsig.dom.transform.TransformBase;

import java.util.Base64;
import java.util.Iterator;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dom.DOMStructure;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.dom.DOMSignContext;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Writes the <code>ds:Signature</code> element.
 */
class Marshalling
{
    /**
     * Appends the Base64 text of <code>value</code> to <code>node</code>.
     */
    static void insertBase64Binary(Node node, byte[] value) {
        node.appendChild(node.getOwnerDocument().createTextNode(Base64.getEncoder().encodeToString(value)));
    }

    /**
     * Writes the Signature element of <code>signature</code> into the
     * context's parent and hands its nodes to the structures that sign.
     *
     * @return the empty <code>ds:SignatureValue</code> element
     */
    static Element marshal(XMLSignatureImpl signature, DOMSignContext context) throws MarshalException {
        Node parent = context.getParent();
        Document doc = parent instanceof Document ? (Document)parent : parent.getOwnerDocument();
        String prefix = context.getNamespacePrefix(XMLSignature.XMLNS, null);
        boolean noPrefix = prefix == null || prefix.length() == 0;

        Element sig = doc.createElementNS(XMLSignature.XMLNS, noPrefix ? "Signature" : prefix + ":Signature");
        // An explicit declaration, so that canonicalization sees the namespace while signing just
        // as it does once the document is written and read back.
        sig.setAttributeNS("http://www.w3.org/2000/xmlns/", noPrefix ? "xmlns" : "xmlns:" + prefix,
                           XMLSignature.XMLNS);
        setAttribute(sig, "Id", signature.getId());
        parent.insertBefore(sig, context.getNextSibling());

        SignedInfoImpl si = (SignedInfoImpl)signature.getSignedInfo();
        Element siElem = append(sig, "SignedInfo", "Id", si.getId());
        append(siElem, "CanonicalizationMethod", "Algorithm", si.getCanonicalizationMethod().getAlgorithm());
        append(siElem, "SignatureMethod", "Algorithm", si.getSignatureMethod().getAlgorithm());
        Iterator refs = si.getReferences().iterator();
        while (refs.hasNext()) {
            ReferenceImpl ref = (ReferenceImpl)refs.next();
            Element refElem = append(siElem, "Reference", "URI", ref.getURI());
            setAttribute(refElem, "Type", ref.getType());
            setAttribute(refElem, "Id", ref.getId());
            if (!ref.getTransforms().isEmpty()) {
                Element transforms = append(refElem, "Transforms", null, null);
                Iterator iter = ref.getTransforms().iterator();
                while (iter.hasNext()) {
                    TransformBase tr = (TransformBase)iter.next();
                    tr.setElement(append(transforms, "Transform", "Algorithm", tr.getAlgorithm()));
                }
            }
            append(refElem, "DigestMethod", "Algorithm", ref.getDigestMethod().getAlgorithm());
            ref.setDigestValueNode(append(refElem, "DigestValue", null, null));
        }
        si.setNode(siElem);
        si.setSignatureNode(sig);

        Element value = append(sig, "SignatureValue", "Id", signature.getSignatureValue().getId());
        if (signature.getKeyInfo() != null) {
            signature.getKeyInfo().marshal(new DOMStructure(sig), context);
        }
        return value;
    }

    // Appends a ds: element named with the prefix of its parent, with the attribute when its value
    // is not null.
    private static Element append(Element parent, String name, String attribute, String value) {
        String prefix = parent.getPrefix();
        Element e = parent.getOwnerDocument().createElementNS(XMLSignature.XMLNS,
                                                              prefix == null ? name : prefix + ":" + name);
        setAttribute(e, attribute, value);
        parent.appendChild(e);
        return e;
    }

    private static void setAttribute(Element e, String name, String value) {
        if (value != null) e.setAttributeNS(null, name, value);
    }
}
