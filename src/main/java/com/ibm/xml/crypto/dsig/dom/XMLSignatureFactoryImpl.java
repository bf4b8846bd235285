/*
 * Creates the DOM signature structures this provider supports and passes its single
 * AlgorithmFactory to each, so they all share one pool of digesters and engines. Digest and
 * signature method URIs are checked against AlgorithmFactory's table at creation. Transforms are
 * limited to enveloped and the C14NTransform algorithms, and no algorithm takes parameters.
 * Objects, manifests and signature properties are refused with UnsupportedOperationException.
 * Unmarshalling hands the context's or structure's DOM node to Marshalling, which calls back into
 * the new... methods here to rebuild each part.
 */
package com.ibm.xml.crypto.dsig.dom;

import com.ibm.xml.crypto.dsig.dom.transform.C14NTransform;
import com.ibm.xml.crypto.dsig.dom.transform.EnvelopedTransform;
import com.ibm.xml.crypto.dsig.dom.transform.TransformBase;

import java.security.InvalidAlgorithmParameterException;
import java.security.NoSuchAlgorithmException;
import java.util.List;

import javax.xml.crypto.Data;
import javax.xml.crypto.MarshalException;
import javax.xml.crypto.URIDereferencer;
import javax.xml.crypto.XMLStructure;
import javax.xml.crypto.dom.DOMStructure;
import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.DigestMethod;
import javax.xml.crypto.dsig.Manifest;
import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.SignatureMethod;
import javax.xml.crypto.dsig.SignatureProperties;
import javax.xml.crypto.dsig.SignatureProperty;
import javax.xml.crypto.dsig.SignedInfo;
import javax.xml.crypto.dsig.Transform;
import javax.xml.crypto.dsig.XMLObject;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.XMLValidateContext;
import javax.xml.crypto.dsig.dom.DOMValidateContext;
import javax.xml.crypto.dsig.keyinfo.KeyInfo;
import javax.xml.crypto.dsig.spec.C14NMethodParameterSpec;
import javax.xml.crypto.dsig.spec.DigestMethodParameterSpec;
import javax.xml.crypto.dsig.spec.SignatureMethodParameterSpec;
import javax.xml.crypto.dsig.spec.TransformParameterSpec;

/**
 * The DOM XMLSignatureFactory. Everything it creates shares one
 * <code>AlgorithmFactory</code>. ds:Object content is not supported.
 */
public class XMLSignatureFactoryImpl extends XMLSignatureFactory
{
    /**
     * There is one pool per factory instance; structures from two factories do not share digesters
     * or engines.
     */
    private AlgorithmFactory afactory = new AlgorithmFactory();

    public XMLSignatureFactoryImpl() {
    }

    public XMLSignature newXMLSignature(SignedInfo si, KeyInfo ki) {
        return newXMLSignature(si, ki, null, null, null);
    }

    public XMLSignature newXMLSignature(SignedInfo si, KeyInfo ki, List objects, String id,
                                       String signatureValueId) {
        // Only a null or empty object list is accepted. The cast requires the SignedInfo to be a
        // SignedInfoImpl.
        if (objects != null && !objects.isEmpty()) throw new UnsupportedOperationException("ds:Object is not supported.");
        return new XMLSignatureImpl(afactory, (SignedInfoImpl)si, ki, id, signatureValueId);
    }

    public Reference newReference(String uri, DigestMethod dm) {
        return newReference(uri, dm, null, null, null);
    }

    public Reference newReference(String uri, DigestMethod dm, List transforms, String type, String id) {
        // Passes null for the applied transforms, the result data and the digest value.
        return new ReferenceImpl(afactory, uri, dm, null, null, transforms, type, id, null);
    }

    public Reference newReference(String uri, DigestMethod dm, List transforms, String type, String id,
                                  byte[] digestValue) {
        // Same as the form above, but with a digest value supplied by the caller.
        return new ReferenceImpl(afactory, uri, dm, null, null, transforms, type, id, digestValue);
    }

    public Reference newReference(String uri, DigestMethod dm, List appliedTransforms, Data result,
                                  List transforms, String type, String id) {
        // Takes transforms that were already applied and their result Data, with no digest value.
        return new ReferenceImpl(afactory, uri, dm, appliedTransforms, result, transforms, type, id, null);
    }

    public SignedInfo newSignedInfo(CanonicalizationMethod cm, SignatureMethod sm, List references) {
        return newSignedInfo(cm, sm, references, null);
    }

    public SignedInfo newSignedInfo(CanonicalizationMethod cm, SignatureMethod sm, List references, String id) {
        return new SignedInfoImpl(afactory, cm, sm, references, id);
    }

    public XMLObject newXMLObject(List content, String id, String mimeType, String encoding) {
        throw new UnsupportedOperationException("ds:Object is not supported.");
    }

    public Manifest newManifest(List references) {
        throw new UnsupportedOperationException("ds:Manifest is not supported.");
    }

    public Manifest newManifest(List references, String id) {
        throw new UnsupportedOperationException("ds:Manifest is not supported.");
    }

    public SignatureProperty newSignatureProperty(List content, String target, String id) {
        throw new UnsupportedOperationException("ds:SignatureProperty is not supported.");
    }

    public SignatureProperties newSignatureProperties(List properties, String id) {
        throw new UnsupportedOperationException("ds:SignatureProperties is not supported.");
    }

    public DigestMethod newDigestMethod(String algorithm, DigestMethodParameterSpec params)
        throws NoSuchAlgorithmException, InvalidAlgorithmParameterException {
        // Called only for its check. A URI missing from the table, or naming a signature
        // algorithm, throws NoSuchAlgorithmException before the parameters are looked at. Example:
        // DigestMethod.SHA512 passes, and SignatureMethod.RSA_SHA512 does not.
        AlgorithmFactory.getJCAName(algorithm, true);
        if (params != null) throw new InvalidAlgorithmParameterException("No parameters allowed: " + algorithm);
        return new DigestMethodImpl(afactory, algorithm);
    }

    public SignatureMethod newSignatureMethod(String algorithm, SignatureMethodParameterSpec params)
        throws NoSuchAlgorithmException, InvalidAlgorithmParameterException {
        // Same check with digest false, so digest URIs such as DigestMethod.SHA1 are refused here.
        AlgorithmFactory.getJCAName(algorithm, false);
        if (params != null) throw new InvalidAlgorithmParameterException("No parameters allowed: " + algorithm);
        return new SignatureMethodImpl(afactory, algorithm);
    }

    public Transform newTransform(String algorithm, TransformParameterSpec params)
        throws NoSuchAlgorithmException, InvalidAlgorithmParameterException {
        // Both public Transform forms share one private builder, and false lets the enveloped
        // transform through.
        return newTransform(algorithm, params, false);
    }

    public Transform newTransform(String algorithm, XMLStructure params)
        throws NoSuchAlgorithmException, InvalidAlgorithmParameterException {
        return newTransform(algorithm, params, false);
    }

    public CanonicalizationMethod newCanonicalizationMethod(String algorithm, C14NMethodParameterSpec params)
        throws NoSuchAlgorithmException, InvalidAlgorithmParameterException {
        // true keeps the enveloped transform out, so only C14NTransform algorithms come back. The
        // cast requires C14NTransform to be a CanonicalizationMethod.
        return (CanonicalizationMethod)newTransform(algorithm, params, true);
    }

    public CanonicalizationMethod newCanonicalizationMethod(String algorithm, XMLStructure params)
        throws NoSuchAlgorithmException, InvalidAlgorithmParameterException {
        return (CanonicalizationMethod)newTransform(algorithm, params, true);
    }

    // The enveloped transform (unless only canonicalization is asked for) or a C14NTransform.
    private TransformBase newTransform(String algorithm, Object params, boolean c14nOnly)
        throws NoSuchAlgorithmException, InvalidAlgorithmParameterException {
        TransformBase transform;
        // The algorithm is checked before the parameters. An unknown URI with parameters reports
        // NoSuchAlgorithmException, and a known one with any non-null parameters, of either
        // overload's type, reports InvalidAlgorithmParameterException.
        if (!c14nOnly && Transform.ENVELOPED.equals(algorithm)) {
            transform = new EnvelopedTransform();
        } else if (C14NTransform.ALGORITHMS.contains(algorithm)) {
            transform = new C14NTransform(algorithm);
        } else {
            throw new NoSuchAlgorithmException("Unknown algorithm: " + algorithm);
        }
        if (params != null) throw new InvalidAlgorithmParameterException("No parameters allowed: " + algorithm);
        return transform;
    }

    public XMLSignature unmarshalXMLSignature(XMLValidateContext context) throws MarshalException {
        // The cast requires a DOMValidateContext, and its node must be the Signature element
        // itself.
        return Marshalling.unmarshal(this, ((DOMValidateContext)context).getNode());
    }

    public XMLSignature unmarshalXMLSignature(XMLStructure xmlStructure) throws MarshalException {
        // The cast requires a DOMStructure, and its node must be the Signature element itself.
        return Marshalling.unmarshal(this, ((DOMStructure)xmlStructure).getNode());
    }

    public boolean isFeatureSupported(String feature) {
        // Null throws; every named feature is reported as unsupported.
        if (feature == null) throw new NullPointerException("Feature is null.");
        return false;
    }

    public URIDereferencer getURIDereferencer() {
        // Every factory gets the same stateless dereferencer.
        return URIDereferencerImpl.getInstance();
    }
}
