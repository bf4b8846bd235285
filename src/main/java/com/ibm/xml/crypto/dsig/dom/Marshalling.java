/*
 * Converts between XMLSignatureImpl and its ds:Signature DOM form. marshal builds the element tree
 * into the sign context's parent and attaches the Transform, DigestValue, SignedInfo and Signature
 * elements to the objects that use them. It then returns the still-empty SignatureValue element,
 * which insertBase64Binary can fill with Base64 text. unmarshal walks a Signature element in a
 * fixed child order: SignedInfo, CanonicalizationMethod, SignatureMethod, References,
 * SignatureValue, then an optional KeyInfo. It rebuilds each part through the factory's new...
 * methods and wraps algorithm, Base64, URI and argument failures in MarshalException. The private
 * helpers skip text and comment nodes, so whitespace between elements is accepted.
 */
package com.ibm.xml.crypto.dsig.dom;

import com.ibm.xml.crypto.dsig.dom.transform.TransformBase;

import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Iterator;
import java.util.List;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dom.DOMStructure;
import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMSignContext;
import javax.xml.crypto.dsig.keyinfo.KeyInfo;
import javax.xml.crypto.dsig.keyinfo.KeyInfoFactory;
import javax.xml.crypto.dsig.spec.C14NMethodParameterSpec;
import javax.xml.crypto.dsig.spec.TransformParameterSpec;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Writes the <code>ds:Signature</code> element and reads it back.
 */
class Marshalling
{
    /**
     * Appends the Base64 text of <code>value</code> to <code>node</code>.
     */
    static void insertBase64Binary(Node node, byte[] value) {
        // The basic encoder writes one unbroken line with padding, which the MIME decoder in
        // getBase64Binary also reads.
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
        // The parent may be the Document itself, whose owner document is null, so in that case the
        // document is taken directly.
        Document doc = parent instanceof Document ? (Document)parent : parent.getOwnerDocument();
        // The prefix comes from the context for the ds namespace, with null as the default. A null
        // or empty prefix gives an unprefixed Signature under a default namespace declaration.
        String prefix = context.getNamespacePrefix(XMLSignature.XMLNS, null);
        boolean noPrefix = prefix == null || prefix.length() == 0;

        Element sig = doc.createElementNS(XMLSignature.XMLNS, noPrefix ? "Signature" : prefix + ":Signature");
        // An explicit declaration, so that canonicalization sees the namespace while signing just
        // as it does once the document is written and read back.
        sig.setAttributeNS("http://www.w3.org/2000/xmlns/", noPrefix ? "xmlns" : "xmlns:" + prefix,
                           XMLSignature.XMLNS);
        setAttribute(sig, "Id", signature.getId());
        // A null next sibling makes insertBefore append, so Signature becomes the parent's last
        // child unless the context names a sibling to precede.
        parent.insertBefore(sig, context.getNextSibling());

        SignedInfoImpl si = (SignedInfoImpl)signature.getSignedInfo();
        Element siElem = append(sig, "SignedInfo", "Id", si.getId());
        append(siElem, "CanonicalizationMethod", "Algorithm", si.getCanonicalizationMethod().getAlgorithm());
        append(siElem, "SignatureMethod", "Algorithm", si.getSignatureMethod().getAlgorithm());
        Iterator refs = si.getReferences().iterator();
        while (refs.hasNext()) {
            ReferenceImpl ref = (ReferenceImpl)refs.next();
            // A null URI leaves out the URI attribute, because setAttribute skips null values; the
            // same applies to Type and Id.
            Element refElem = append(siElem, "Reference", "URI", ref.getURI());
            setAttribute(refElem, "Type", ref.getType());
            setAttribute(refElem, "Id", ref.getId());
            // An empty transform list writes no Transforms element, which matches unmarshal
            // treating Transforms as optional.
            if (!ref.getTransforms().isEmpty()) {
                Element transforms = append(refElem, "Transforms", null, null);
                Iterator iter = ref.getTransforms().iterator();
                while (iter.hasNext()) {
                    TransformBase tr = (TransformBase)iter.next();
                    // Each TransformBase receives its own Transform element, in list order.
                    tr.setElement(append(transforms, "Transform", "Algorithm", tr.getAlgorithm()));
                }
            }
            append(refElem, "DigestMethod", "Algorithm", ref.getDigestMethod().getAlgorithm());
            // The DigestValue element is appended empty and handed to the reference; nothing here
            // writes its text.
            ref.setDigestValueNode(append(refElem, "DigestValue", null, null));
        }
        // SignedInfo receives both its own element and the enclosing Signature element, the same
        // pair that unmarshal sets.
        si.setNode(siElem);
        si.setSignatureNode(sig);

        // SignatureValue follows SignedInfo and is returned empty. KeyInfo, when present, is
        // marshalled after it, so the order matches what unmarshal reads.
        Element value = append(sig, "SignatureValue", "Id", signature.getSignatureValue().getId());
        if (signature.getKeyInfo() != null) {
            signature.getKeyInfo().marshal(new DOMStructure(sig), context);
        }
        return value;
    }

    /**
     * Reads a <code>ds:Signature</code> element back, through the
     * <code>new...</code> methods of <code>factory</code>.
     */
    static XMLSignatureImpl unmarshal(XMLSignatureFactory factory, Node node) throws MarshalException {
        try {
            // only the node itself may be the Signature, not a sibling after it
            Element sig = require(node instanceof Element ? node : null, "Signature");
            // require skips non-element nodes, so whitespace before SignedInfo is accepted, but
            // the first element must be SignedInfo. Each step below keeps the same fixed order.
            Element si = require(sig.getFirstChild(), "SignedInfo");
            Element cm = require(si.getFirstChild(), "CanonicalizationMethod");
            Element sm = require(cm.getNextSibling(), "SignatureMethod");

            List refs = new ArrayList();
            // Every element after SignatureMethod, up to the end of SignedInfo, must be a
            // Reference. element returns null past the last one, which ends the loop.
            for (Element r = element(sm.getNextSibling()); r != null; r = element(r.getNextSibling())) {
                require(r, "Reference");
                Element child = element(r.getFirstChild());
                List transforms = new ArrayList();
                // Transforms is optional. When the first child element is something else, that
                // same element is checked as DigestMethod instead.
                if (is(child, "Transforms")) {
                    for (Element t = element(child.getFirstChild()); t != null; t = element(t.getNextSibling())) {
                        // Each Transform is built from its Algorithm attribute with no parameters,
                        // then keeps its element.
                        TransformBase tr = (TransformBase)factory.newTransform(
                            getAttribute(require(t, "Transform"), "Algorithm"), (TransformParameterSpec)null);
                        tr.setElement(t);
                        transforms.add(tr);
                    }
                    child = element(child.getNextSibling());
                }
                Element dm = require(child, "DigestMethod");
                // The reference is rebuilt from its URI, Type and Id attributes and its
                // DigestMethod, which the factory checks. DigestValue must be the next element
                // after DigestMethod, and its decoded bytes are set on the reference.
                Reference ref = factory.newReference(getAttribute(r, "URI"),
                    factory.newDigestMethod(getAttribute(dm, "Algorithm"), null),
                    transforms, getAttribute(r, "Type"), getAttribute(r, "Id"));
                ((ReferenceImpl)ref).setDigestValue(getBase64Binary(require(dm.getNextSibling(), "DigestValue")));
                refs.add(ref);
            }

            // Built after the loop so that newSignedInfo gets the full reference list. An unknown
            // canonicalization or signature URI throws NoSuchAlgorithmException, which the catch
            // below converts.
            SignedInfoImpl signedInfo = (SignedInfoImpl)factory.newSignedInfo(
                factory.newCanonicalizationMethod(getAttribute(cm, "Algorithm"), (C14NMethodParameterSpec)null),
                factory.newSignatureMethod(getAttribute(sm, "Algorithm"), null),
                refs, getAttribute(si, "Id"));
            signedInfo.setNode(si);
            signedInfo.setSignatureNode(sig);

            // SignatureValue is looked for after SignedInfo, its sibling, not after the last
            // Reference, which is SignedInfo's child.
            Element value = require(si.getNextSibling(), "SignatureValue");
            Element ki = element(value.getNextSibling());
            KeyInfo keyInfo = null;
            // KeyInfo is optional. Any other element in that position is passed over, and the
            // signature then gets no KeyInfo.
            if (is(ki, "KeyInfo")) {
                keyInfo = KeyInfoFactory.getInstance("DOM").unmarshalKeyInfo(new DOMStructure(ki));
            }
            // The objects argument is null because ds:Object is not read. The Id attributes of
            // Signature and SignatureValue are carried over.
            XMLSignatureImpl signature = (XMLSignatureImpl)factory.newXMLSignature(signedInfo, keyInfo, null,
                getAttribute(sig, "Id"), getAttribute(value, "Id"));
            // The decoded bytes are set on the signature object as its signature value.
            signature.setSignatureValue(getBase64Binary(value));
            return signature;
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            // an unknown algorithm, bad Base64, a bad URI or no Reference
            throw new MarshalException(e);
        }
    }

    // Appends a ds: element named with the prefix of its parent, with the attribute when its value
    // is not null.
    private static Element append(Element parent, String name, String attribute, String value) {
        // Children take their parent's prefix, so the whole tree uses the prefix chosen for
        // Signature. A null prefix gives unprefixed names in the default namespace declared on
        // Signature.
        String prefix = parent.getPrefix();
        Element e = parent.getOwnerDocument().createElementNS(XMLSignature.XMLNS,
                                                              prefix == null ? name : prefix + ":" + name);
        setAttribute(e, attribute, value);
        parent.appendChild(e);
        return e;
    }

    private static void setAttribute(Element e, String name, String value) {
        // Sets an attribute with no namespace. A null value leaves the attribute out rather than
        // writing an empty one.
        if (value != null) e.setAttributeNS(null, name, value);
    }

    // an absent attribute is null, not ""
    private static String getAttribute(Element e, String name) {
        Attr attr = e.getAttributeNodeNS(null, name);
        return attr == null ? null : attr.getValue();
    }

    // MIME, so that the line breaks other signers write are passed over
    private static byte[] getBase64Binary(Element e) {
        return Base64.getMimeDecoder().decode(e.getTextContent());
    }

    // the first element at or after n, or null
    private static Element element(Node n) {
        while (n != null && n.getNodeType() != Node.ELEMENT_NODE) n = n.getNextSibling();
        return (Element)n;
    }

    /**
     * Matches by local name and the ds namespace URI, so any prefix is accepted. A null element
     * never matches, and neither do elements from a parser that is not namespace aware, whose
     * local name is null.
     */
    private static boolean is(Element e, String name) {
        return e != null && name.equals(e.getLocalName()) && XMLSignature.XMLNS.equals(e.getNamespaceURI());
    }

    // the first element at or after n, which must be the ds: element of that name
    private static Element require(Node n, String name) throws MarshalException {
        Element e = element(n);
        if (!is(e, name)) throw new MarshalException("<ds:" + name + "> expected.");
        return e;
    }
}
