package com.ibm.xml.crypto.dsig.dom;

import com.ibm.xml.crypto.dsig.dom.transform.BinaryData;
import com.ibm.xml.crypto.dsig.dom.transform.TransformUtil;
import com.ibm.xml.crypto.spi.SignatureEngine;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import javax.xml.crypto.Data;
import javax.xml.crypto.KeySelector;
import javax.xml.crypto.KeySelectorException;
import javax.xml.crypto.KeySelectorResult;
import javax.xml.crypto.NodeSetData;
import javax.xml.crypto.OctetStreamData;
import javax.xml.crypto.XMLCryptoContext;
import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.SignatureMethod;
import javax.xml.crypto.dsig.SignedInfo;
import javax.xml.crypto.dsig.XMLSignContext;
import javax.xml.crypto.dsig.XMLSignatureException;
import javax.xml.crypto.dsig.XMLValidateContext;
import javax.xml.crypto.dsig.keyinfo.KeyInfo;

import org.w3c.dom.Node;

/**
 * DOM-based implementation of SignedInfo.
 */
class SignedInfoImpl extends XMLStructureImpl implements SignedInfo
{
    // Fetch Buffer Size: 4K
    private static final int FETCH_BUFFER_SIZE = 4096;

    // the List of References
    List content;

    // the value of Id attribute; may be null
    private String id;

    // CanonicalizationMethod
    private CanonicalizationMethod c14nMethod;

    // SignatureMethod
    private SignatureMethod signatureMethod;

    // the canonicalized octets, cached after signing or validation
    private byte[] canonicalized;

    // KeyResult object as the result of KeySelector
    private KeySelectorResult keyResult;

    /**
     * After the first successful validate, the result is returned by later calls without selecting
     * a key or verifying again, even with a different context or signature value.
     */
    private boolean validated;
    private boolean cachedResult;

    // the Node object
    // null until it is set
    private Node node;

    /**
     * Creates a <code>SignedInfoImpl</code>.
     *
     * @param cm CanonicalizationMethod, must not be <code>null</code>
     * @param sm SignatureMethod, must not be <code>null</code>
     * @param references List of References, must not be <code>null</code>
     * @param id SignedInfo ID, may be <code>null</code>
     */
    SignedInfoImpl(AlgorithmFactory afactory, CanonicalizationMethod cm, SignatureMethod sm,
                   List references, String id) {

        super(afactory);

        // check arguments
        if (cm == null) throw new NullPointerException("CanonicalizationMethod must not be null.");
        this.c14nMethod = cm;

        if (sm == null) throw new NullPointerException("SignatureMethod must not be null.");
        this.signatureMethod = sm;

        if (references == null) throw new NullPointerException("Reference List must not be null.");
        // A SignedInfo needs at least one Reference.
        if (references.size() == 0) throw new IllegalArgumentException("Reference List is empty.");
        // The list is copied so that later changes to the caller's list are not seen. Each element
        // must be a Reference, or a ClassCastException is thrown.
        this.content = new ArrayList(references.size());
        Iterator iter = references.iterator();
        while (iter.hasNext()) {
            Reference obj = (Reference)iter.next();
            this.content.add(obj);
        }

        // set id
        this.id = id;

        canonicalized = null;
        node = null;
        keyResult = null;
        validated = false;
        cachedResult = false;
    }

    public String getId() {
        return id;
    }

    public List getReferences() {
        return Collections.unmodifiableList(content);
    }

    public CanonicalizationMethod getCanonicalizationMethod() {
        return c14nMethod;
    }

    public SignatureMethod getSignatureMethod() {
        return signatureMethod;
    }

    public InputStream getCanonicalizedData() {
        if (canonicalized == null) {
            return null;
        }
        return new ByteArrayInputStream(canonicalized);
    }

    KeySelectorResult getKeySelectorResult() {
        return keyResult;
    }

    void setSignatureNode(Node signatureNode) {
        for (int i = 0; i < content.size(); i++) {
            // Every Reference in the list must be a ReferenceImpl.
            ReferenceImpl ref = (ReferenceImpl)content.get(i);
            ref.setSignatureNode(signatureNode);
        }
    }

    void setNode(Node newNode) {
        this.node = newNode;
    }

    byte[] sign(XMLSignContext scontext, KeyInfo ki) throws XMLSignatureException {

        // get a key
        KeySelector selector = scontext.getKeySelector();
        try {
            // The context must supply a KeySelector. The result is kept for getKeySelectorResult.
            keyResult = selector.select(ki,
                                        KeySelector.Purpose.SIGN,
                                        signatureMethod,
                                        scontext);
        } catch (KeySelectorException kse) {
            throw new XMLSignatureException(kse);
        }
        Key key = keyResult.getKey();

        // This is always true, so the canonicalized octets are always kept for
        // getCanonicalizedData.
        boolean saveCanonicalized = true;
        ByteArrayOutputStream baos = null;

        // canonicalize
        OctetStreamData data = canonicalize(scontext);

        SignatureEngine signer = null;
        InputStream is =null;
        byte[] result;
        try {
            // initialize signer
            signer = afactory.getSignatureEngine(signatureMethod.getAlgorithm());
            signer.setParameter(signatureMethod.getParameterSpec());
            signer.initSign(key);

            // update-and-sign
            if (data instanceof BinaryData ) {
                // The BinaryData bytes are used and cached directly, without copying.
                canonicalized = ((BinaryData)data).getData();
                signer.update(canonicalized);
            } else {
                is = data.getOctetStream();
                // create a cache for caching result of canonicalization
                if ( saveCanonicalized) baos = new ByteArrayOutputStream();

                // actually update-and-sign
                byte[] buffer = new byte[FETCH_BUFFER_SIZE];
                int   readLength;
                while ((readLength=is.read(buffer)) != -1) {
                    signer.update(buffer, 0, readLength);
                    // Each 4 KB chunk is also copied to the buffer so the full canonical form is
                    // available afterwards.
                    if (baos != null) baos.write(buffer, 0, readLength);
                }

                if ( baos != null) {
                    baos.close();
                    canonicalized = baos.toByteArray();
                }
            }
            // Only after the whole canonical form has been fed to the engine.
            result =  signer.sign();

        } catch (java.security.GeneralSecurityException gse) {
            throw new XMLSignatureException(gse);
        } catch (java.io.IOException ioe) {
            throw new XMLSignatureException(ioe);
        } finally {
            if (signer != null) afactory.releaseSignatureEngine(signer);
            if (is != null) try{
                is.close();
            } catch (IOException ioe) {}
        }

        return result;
    }

    boolean validate(XMLValidateContext vcontext,
                     KeyInfo ki, byte[] signatureValue) throws XMLSignatureException
    {
        // Returns the cached outcome of the first completed verification.
        if ( validated )
            return cachedResult;

        // get a key
        KeySelector selector = vcontext.getKeySelector();
        try {
            keyResult = selector.select(ki,
                                        KeySelector.Purpose.VERIFY,
                                        signatureMethod,
                                        vcontext);
        } catch (KeySelectorException kse) {
            throw new XMLSignatureException(kse);
        }
        Key key = keyResult.getKey();

        boolean saveCanonicalized = true;
        ByteArrayOutputStream baos = null;

        // canonicalize
        OctetStreamData data = canonicalize(vcontext);

        SignatureEngine signer = null;
        InputStream is = null;

        try {
            // initialize signer
            signer = afactory.getSignatureEngine(signatureMethod.getAlgorithm());
            signer.setParameter(signatureMethod.getParameterSpec());
            // Verification uses the same canonicalization and engine setup as sign.
            signer.initVerify(key);

            // update-and-verify
            if (data instanceof BinaryData ) {
                canonicalized = ((BinaryData)data).getData();
                signer.update(canonicalized);
            } else {
                is = data.getOctetStream();
                // create a cache for caching result of canonicalization
                if ( saveCanonicalized) baos = new ByteArrayOutputStream();

                // actually update-and-verify
                byte[] buffer = new byte[FETCH_BUFFER_SIZE];
                int   readLength;
                while ((readLength=is.read(buffer)) != -1) {
                    signer.update(buffer, 0, readLength);
                    if (baos != null) baos.write(buffer, 0, readLength);
                }

                if ( baos != null) {
                    baos.close();
                    canonicalized = baos.toByteArray();
                }
            }
            // `validated` is set only after verify returns. If an exception is thrown, a later
            // call tries again.
            cachedResult =  signer.verify(signatureValue);
            validated = true;
        } catch (java.security.GeneralSecurityException gse) {
            // After a GeneralSecurityException the engine is not returned to the factory, unlike
            // the IOException path.
            signer = null;
            throw new XMLSignatureException(gse);
        } catch (java.io.IOException ioe) {
            throw new XMLSignatureException(ioe);
        } finally {
            if (signer != null) afactory.releaseSignatureEngine(signer);
            if (is != null) try{
                is.close();
            } catch (IOException ioe) {}
        }

        return cachedResult;
    }

    private OctetStreamData canonicalize(XMLCryptoContext context) throws XMLSignatureException {

        // The DOM node must be registered through setNode before signing or validating.
        if ( node == null)
            throw new XMLSignatureException("This SignedInfo is not signed yet.");

        // SignedInfo has no transforms of its own, so the context carries none.
        TransformContext tcontext  = new TransformContext(afactory, null);
        context.put(TransformContext.class, tcontext);

        Data data;
        try {
            // convert the SignedInfo subtree to a node-set
            NodeSetData nodes = TransformUtil.toNodeSet(node, true);

            // The whole SignedInfo subtree is canonicalized with the configured
            // CanonicalizationMethod.
            data = c14nMethod.transform(nodes, context);

            // sign and validate read the result as a stream, so any other result type is rejected.
            // Because this is inside the try block, the exception is wrapped again by the catch
            // below.
            if (! (data instanceof OctetStreamData) ) {
                throw new XMLSignatureException("Internal Error: The result of c14n must be OctetStreamData");
            }
        } catch (Exception  e) {
            throw new XMLSignatureException(e);
        } finally {
            // The context entry is removed on both success and failure.
            context.put(TransformContext.class, null);
        }

        return (OctetStreamData)data;
    }

	/**
     * Compares the specified object with this <code>SignedInfo</code>
     * for equality.  Returns <code>true</code> if the specified
     * object is a <code>SignedInfo</code> and the objects'
     * corresponding ID attribute, CanonicalizationMethod,
     * SignatureMethod and Reference List are equal.
     * <p>
     * This implementation first checks if the specified object is this
     * <code>SignedInfo</code> object. If so, it returns <code>true</code>.
     * Then, it checks if the specified object is a <code>SignedInfo</code>.
     * If not, it returns <code>false</code>.
     *
     * @param o the object to be compared with this
     *    <code>SignedInfo</code> for equality
     * @return <code>true</code> if the specified object is equal to this
     *    <code>SignedInfo</code>, otherwise <code>false</code>
     */
	public boolean equals(Object o) {
		// check for reference to this object
		if (this == o)
			return true;

		// check if other is a SignedInfo
		if (!(o instanceof SignedInfo))
			return false;
		SignedInfo osi = (SignedInfo) o;

        boolean idEqual = (id == null ?
                           osi.getId() == null : id.equals(osi.getId()));
        boolean c14nMethodEqual =
                c14nMethod.equals(osi.getCanonicalizationMethod());
        boolean signatureMethodEqual =
                signatureMethod.equals(osi.getSignatureMethod());
        // Compares the References element by element using their equals.
        boolean referencesEqual =
                content.equals(osi.getReferences());

		return (idEqual &&
				c14nMethodEqual &&
				signatureMethodEqual &&
				referencesEqual);
	}

	/**
	 * Returns the hash code for this <code>SignedInfo</code>.
	 * <p>
	 * This implementation calculates the hash code by combining the
	 * hash codes of the objects that comprise the
	 * <code>SignedInfo</code>.
	 *
	 * @return a hash code value for this <code>SignedInfo</code>
	 */
	public int hashCode() {
		int result = 17;

        if (id != null) {
            result = 31 * result + id.hashCode();
        }
        result = 31 * result + c14nMethod.hashCode();
        result = 31 * result + signatureMethod.hashCode();
        // Combines the hash of every Reference in order.
        result = 31 * result + content.hashCode();

		return result;
	}

}
