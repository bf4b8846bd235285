/*
 * Holds a reference's URI and Type attributes and the Signature node that same-document URIs are
 * resolved against. The URI is checked once at construction when asked, and the Signature node is
 * set afterwards.
 */
package com.ibm.xml.crypto.dsig.dom;

import java.net.URI;
import java.net.URISyntaxException;

import javax.xml.crypto.URIReference;

import org.w3c.dom.Node;

/**
 * DOM-based implementation of URIReference; keeps the ds:Signature node that
 * same-document URIs are dereferenced against.
 */
class URIReferenceImpl extends XMLStructureImpl implements URIReference
{
    // the URI attribute; may be null
    private String uri;

    // the Type attribute; may be null
    private String type;

    // the <ds:Signature> node; null until it is set
    private Node signatureNode;

    /**
     * @param checkURI <code>true</code> to reject a non-null URI that is not
     *  RFC 2396 compliant with an <code>IllegalArgumentException</code>
     */
    URIReferenceImpl(AlgorithmFactory afactory, String uri, String type, boolean checkURI) {
        super(afactory);
        // Only the syntax is checked: "a b" fails on the space and becomes an
        // IllegalArgumentException, while "" and "#id" parse fine. A null URI skips the check.
        if (checkURI && uri != null) {
            try {
                new URI(uri);
            } catch (URISyntaxException e) {
                throw new IllegalArgumentException(e.getMessage());
            }
        }
        this.uri = uri;
        this.type = type;
    }

    public String getURI() {
        return uri;
    }

    public String getType() {
        return type;
    }

    void setSignatureNode(Node signatureNode) {
        this.signatureNode = signatureNode;
    }

    Node getSignatureNode() {
        return signatureNode;
    }
}
