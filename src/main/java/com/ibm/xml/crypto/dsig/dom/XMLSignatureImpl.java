/*
 * Holds the parts of one XML signature (SignedInfo, an optional KeyInfo, the Id and the
 * SignatureValue) and runs signing and validation over them. Signing first marshals the structure
 * into the DOM. Then every Reference computes its digest, and SignedInfo is signed. The resulting
 * bytes are written into the element that the marshalling returned. Validation checks the
 * SignatureValue against SignedInfo and then every Reference, and combines the results. The inner
 * SignatureValueImpl reads the outer signedInfo and keyInfo, so signing and validating hand
 * SignedInfo the same key information.
 */
package com.ibm.xml.crypto.dsig.dom;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import javax.xml.crypto.KeySelectorResult;
import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dsig.SignedInfo;
import javax.xml.crypto.dsig.XMLSignContext;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureException;
import javax.xml.crypto.dsig.XMLValidateContext;
import javax.xml.crypto.dsig.dom.DOMSignContext;
import javax.xml.crypto.dsig.keyinfo.KeyInfo;

import org.w3c.dom.Element;

/**
 * DOM-based implementation of XMLSignature, without ds:Object content.
 */
class XMLSignatureImpl extends XMLStructureImpl implements XMLSignature
{
    private SignedInfoImpl signedInfo;

    // may be null
    private KeyInfo keyInfo;

    // the Id attribute; may be null
    private String id;

    private SignatureValueImpl signatureValue;

    XMLSignatureImpl(AlgorithmFactory afactory, SignedInfoImpl signedInfo, KeyInfo keyInfo,
                     String id, String signatureValueId) {
        super(afactory);
        this.signedInfo = signedInfo;
        this.keyInfo = keyInfo;
        this.id = id;
        // The SignatureValue starts without bytes; sign or setSignatureValue fills it.
        this.signatureValue = new SignatureValueImpl(signatureValueId);
    }

    public String getId() {
        return id;
    }

    public KeyInfo getKeyInfo() {
        return keyInfo;
    }

    public SignedInfo getSignedInfo() {
        return signedInfo;
    }

    public List getObjects() {
        // No ds:Object content is kept, so the list is always empty and the same immutable
        // instance.
        return Collections.EMPTY_LIST;
    }

    public SignatureValue getSignatureValue() {
        return signatureValue;
    }

    public KeySelectorResult getKeySelectorResult() {
        // Taken from SignedInfo rather than kept here; the tests show it gives the signing key
        // after sign and the validating key after validate.
        return signedInfo.getKeySelectorResult();
    }

    void setSignatureValue(byte[] value) {
        // Stores the array itself without copying; only getValue hands out copies.
        signatureValue.value = value;
    }

    public void sign(XMLSignContext context) throws MarshalException, XMLSignatureException {
        // a DOMSignContext only; ClassCastException otherwise
        DOMSignContext dcontext = (DOMSignContext)context;
        // Marshalling must come first: it builds the DOM elements that the References and
        // SignedInfo are then computed over. It returns the element that receives the signature
        // bytes at the end.
        Element valueElement = Marshalling.marshal(this, dcontext);
        // the DigestValues are part of SignedInfo, so they come first
        Iterator refs = signedInfo.getReferences().iterator();
        while (refs.hasNext()) {
            ((ReferenceImpl)refs.next()).sign(dcontext);
        }
        // The bytes are stored before being written, so getSignatureValue().getValue() matches
        // what the element holds.
        setSignatureValue(signedInfo.sign(dcontext, keyInfo));
        Marshalling.insertBase64Binary(valueElement, signatureValue.value);
    }

    public boolean validate(XMLValidateContext context) throws XMLSignatureException {
        if (context == null) throw new NullPointerException("Null context");
        boolean valid = signatureValue.validate(context);
        // every Reference is validated, so that each one's status can be asked afterwards
        Iterator refs = signedInfo.getReferences().iterator();
        while (refs.hasNext()) {
            valid &= ((ReferenceImpl)refs.next()).validate(context);
        }
        return valid;
    }

    /**
     * The SignatureValue of this signature.
     */
    private class SignatureValueImpl extends XMLStructureImpl implements SignatureValue
    {
        // the Id attribute; may be null
        private String id;

        // null until signed or read
        private byte[] value;

        SignatureValueImpl(String id) {
            super(XMLSignatureImpl.this.afactory);
            this.id = id;
        }

        public String getId() {
            return id;
        }

        public byte[] getValue() {
            // A copy, so a caller changing the returned array does not change the stored value.
            return value == null ? null : (byte[])value.clone();
        }

        public boolean validate(XMLValidateContext context) throws XMLSignatureException {
            if (context == null) throw new NullPointerException("Null context");
            // Checks the stored bytes against SignedInfo with the outer KeyInfo. A changed
            // DigestValue alters SignedInfo and fails here, while changed referenced content does
            // not.
            return signedInfo.validate(context, keyInfo, value);
        }
    }
}
