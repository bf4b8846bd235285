/*
 * Resolves a URIReference to Data. A null or empty URI yields the whole document of the Signature
 * node. "#id" yields that element's subtree, looked up first among the context's registered ids
 * and then among the document's own. Any other URI is resolved against the context's base URI and
 * opened as an octet stream. One shared instance serves all callers and keeps no state.
 */
package com.ibm.xml.crypto.dsig.dom;

import com.ibm.xml.crypto.dsig.dom.transform.TransformUtil;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;

import javax.xml.crypto.Data;
import javax.xml.crypto.OctetStreamData;
import javax.xml.crypto.URIDereferencer;
import javax.xml.crypto.URIReference;
import javax.xml.crypto.URIReferenceException;
import javax.xml.crypto.XMLCryptoContext;
import javax.xml.crypto.dom.DOMCryptoContext;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * The default URIDereferencer: same-document URIs (<code>""</code> and
 * <code>"#id"</code>) give node-sets without comments, any other URI the
 * octets read from it.
 */
class URIDereferencerImpl implements URIDereferencer
{
    private static final URIDereferencerImpl INSTANCE = new URIDereferencerImpl();

    static URIDereferencer getInstance() {
        return INSTANCE;
    }

    public Data dereference(URIReference reference, XMLCryptoContext context) throws URIReferenceException {
        String uri = reference.getURI();

        if (uri == null || uri.length() == 0 || uri.charAt(0) == '#') {
            // same-document: the document that holds the Signature
            Node signature = ((URIReferenceImpl)reference).getSignatureNode();
            if (signature == null) throw new URIReferenceException("No <ds:Signature> node is set.");
            Document doc = signature.getOwnerDocument();
            if (uri == null || uri.length() == 0) {
                return TransformUtil.toNodeSet(doc, false);
            }
            // Example: "#body" looks up the id "body".
            String id = uri.substring(1);
            Node element = null;
            // ids registered with the context first, then the ids the document knows
            if (context instanceof DOMCryptoContext) element = ((DOMCryptoContext)context).getElementById(id);
            if (element == null) element = doc.getElementById(id);
            if (element == null) throw new URIReferenceException("No element has the Id " + id);
            return TransformUtil.toNodeSet(element, false);
        }

        try {
            // With base URI file:/data/doc.xml, "part.bin" resolves to file:/data/part.bin. With
            // no base URI the reference must itself be absolute, because toURL rejects a relative
            // URI with IllegalArgumentException.
            URI resolved = context.getBaseURI() == null ? new URI(uri) : new URI(context.getBaseURI()).resolve(uri);
            URL url = resolved.toURL();
            // The stream is opened here and handed to the caller inside OctetStreamData, with the
            // URL as its URI and no MIME type.
            return new OctetStreamData(url.openStream(), url.toString(), null);
        } catch (IOException | IllegalArgumentException | URISyntaxException e) {
            throw new URIReferenceException(e);
        }
    }
}
