package com.ibm.xml.crypto.dsig.dom;

import com.ibm.xml.crypto.dsig.dom.transform.BinaryData;
import com.ibm.xml.crypto.dsig.dom.transform.TransformBase;
import com.ibm.xml.crypto.dsig.dom.transform.TransformUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import javax.xml.crypto.Data;
import javax.xml.crypto.NodeSetData;
import javax.xml.crypto.OctetStreamData;
import javax.xml.crypto.URIDereferencer;
import javax.xml.crypto.XMLCryptoContext;
import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.DigestMethod;
import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.Transform;
import javax.xml.crypto.dsig.TransformService;
import javax.xml.crypto.dsig.XMLSignContext;
import javax.xml.crypto.dsig.XMLSignatureException;
import javax.xml.crypto.dsig.XMLValidateContext;
import javax.xml.crypto.dsig.dom.DOMValidateContext;

import org.w3c.dom.Node;

/**
 * DOM-based implementation of Reference.
 */
class ReferenceImpl extends URIReferenceImpl implements Reference
{

    //
	// Context property to cache dereferenced data.
	//
    static String PROP_CACHEREFERENCE = "javax.xml.crypto.dsig.cacheReference";

    //
    // Fetch Buffer Size: 1K
    //
    private static final int FETCH_BUFFER_SIZE = 1024;

    // the DigestMethod
    private DigestMethod digestMethod;

    // the Transforms (must be application-specified)
    List transforms;

    // the number of transforms applied or specified by a user;
    // i.e., except them, automatically-specified transforms will be added
    //
    private int applied;
    // the pre-dereferenced data
    private Data appliedData;

    // the value of Id attribute; may be null
    private String id;

    // the stored DigestValue
    private byte[] digest;

    // the digest value calculated
    private byte[] calculated;

    // the <ds:DigestValue> node
    private Node digestValueNode;

    // the dereferenced data for digesting or caching;
    //  (List: NodeSet, byte[])
    private Object dereferencedData;

    // the array of octets actually digested
    private byte[] digestInput;

    /**
     * Creates a <code>ReferenceImpl</code> restoring all Transforms specified
     * by the user.
     *
     * @param uri URIReference URI attribute, must not be <code>null</code>
     * @param dm DigestMethod, must not be <code>null</code>
     * @param applied Transforms specified by the user,
     *  may be <code>null</code> when automatically-specified Transforms are
     *                 applied, for example when an enveloped signature is created
     * @param result specified result for the specified references
     * @param transforms automatically-specified Transforms,
     *  may be <code>null</code> when it is not required or applied
     *                        for example when decrypting a decryption-transform
     * @param type URIReference Type attribute, may be <code>null</code>
     * @param id <code>Id</code> attribute, may be <code>null</code>
     * @param digestValue precalculated DigestValue, may be <code>null</code>
     */
    ReferenceImpl(AlgorithmFactory afactory, String uri, DigestMethod dm, List applied, Data result,
                  List transforms, String type, String id, byte[] digestValue) {

        // The boolean passed here is required by the superclass constructor. Dereferencing uses
        // the URI and type stored there.
        super(afactory, uri, type, true);

        // check arguments
        if (dm == null) throw new NullPointerException("DigestMethod is null.");
        this.digestMethod = dm;

        // Both lists are empty or null, so a shared immutable empty list is used and nothing is
        // pre-applied.
        if ((applied == null || applied.size() == 0) &&
            (transforms == null || transforms.size() == 0)) {

            // This list cannot be added to. Callers only ever see it through an unmodifiable view.
            this.transforms = Collections.EMPTY_LIST;
            this.applied = 0;

        } else if (applied != null && applied.size() > 0) {

            if (transforms != null) {
                // Order matters: user-applied transforms come first, then automatic ones.
                // calculateDigestValue skips the first `applied` entries, so this prefix must hold
                // exactly the transforms already applied.
                this.transforms = new ArrayList(applied.size()+transforms.size());
                Iterator iter = applied.iterator();
                while (iter.hasNext()) {
                    Transform obj = (Transform)iter.next();
                    this.transforms.add(obj);
                }
                iter = transforms.iterator();
                while (iter.hasNext()) {
                    Transform obj = (Transform)iter.next();
                    this.transforms.add(obj);
                }
            } else {
                this.transforms = new ArrayList(applied.size());
                Iterator iter = applied.iterator();
                while (iter.hasNext()) {
                    Transform obj = (Transform)iter.next();
                    this.transforms.add(obj);
                }
            }

            // Index of the first transform still to run. With 2 applied and 1 automatic transform,
            // the list has 3 entries and only index 2 is run when digesting.
            this.applied = applied.size();

        } else { // no applied transforms

            this.transforms = new ArrayList(transforms.size());
            Iterator iter = transforms.iterator();
            while (iter.hasNext()) {
                Transform obj = (Transform)iter.next();
                this.transforms.add(obj);
            }


            // No transform has been applied yet, so every listed transform runs when digesting.
            this.applied = 0;
        }

        // set dereferenced data
        this.appliedData = null;
        // When set, this data replaces URI dereferencing as the input to the transforms that have
        // not yet run.
        if (result != null) this.appliedData = result;

        // set digest value
        if (digestValue != null) {
            // A supplied value is copied into `calculated`, not `digest`. sign() then writes it
            // without digesting anything, and validate() compares it without dereferencing.
            calculated = new byte[digestValue.length];
            System.arraycopy(digestValue, 0, calculated, 0, digestValue.length);
        }

        // set Id
        this.id = id;

        // init values
        this.digest = null;
        this.digestValueNode = null;
        this.dereferencedData = null;
        this.digestInput = null;
    }

    public DigestMethod getDigestMethod() {
        return digestMethod;
    }

    public String getId() {
        return id;
    }

    public List getTransforms() {
        return Collections.unmodifiableList(transforms);
    }


    /**
     * Sets the stored value for this Reference
     *
     * @param value the <code>value</code>
     */
    void setDigestValue(byte[] value) {
        // The array is kept as passed, not copied. Later changes by the caller show up here and in
        // equals/hashCode.
        this.digest = value;
    }

    /**
     * Indicates whether this Reference has a <code>DigestValue</code> value
     *
     * @return <code>true</code> if this Reference has a
     *  <code>DigestValue</code> value
     */
    public boolean isDigested() {
        return this.digest != null;
    }

    /**
     * Stores the location of the value node for this Reference
     *
     * @param node
     */
    void setDigestValueNode(Node node) {
        this.digestValueNode = node;
    }

    /**
     * Returns the stored value for this Reference
     *
     * @return the <code>value</code>
     */
    public byte[] getDigestValue() {
        if (digest == null) {
            return null;
        }
        // A copy is returned so callers cannot change the stored value.
        byte[] ret = new byte[digest.length];
        System.arraycopy(digest, 0, ret, 0, ret.length);
        return ret;
    }

    /**
     * Returns the calculated value for this Reference
     *
     * @return the <code>calculated</code>
     */
    public byte[] getCalculatedDigestValue() {
        if (calculated == null) {
            return null;
        }
        // A copy is returned so callers cannot change the calculated value.
        byte[] ret = new byte[calculated.length];
        System.arraycopy(calculated, 0, ret, 0, ret.length);
        return ret;
    }

    /**
     * Returns the <code>Data</code>/<code>NodeSetData</code>
     * which is obtained after dereferencing but <I>before</I> applying
     * the first Transform.
     *
     * @return <code>Data</code>/<code>NodeSetData</code> object
     */
    public Data getDereferencedData()
    {
        // This is only filled when the cacheReference property is true and the data was
        // dereferenced here rather than supplied to the constructor.
        if (dereferencedData == null) {
            return null;
        }
        // Each call wraps the cached bytes in a new stream, so it can be read repeatedly.
        if (dereferencedData instanceof byte[]) {
            InputStream is = new ByteArrayInputStream((byte[])dereferencedData);
            return new OctetStreamData(is);
        }
        // The cached list is unmodifiable. Each call gets a fresh iterator over it.
        return new NodeSetDataImpl(((List)dereferencedData).iterator());
    }

    /**
     * Returns a stream of the octets which were actually digested.
     * If digested data is a node-set, the encoding might be UTF-8.
     *
     * @return a stream of the octets which were actually digested,
     *          <code>null</code> if they were not kept
     */
    public InputStream getDigestInputStream()
    {
        // This stays null when the digest was computed by streaming, which happens when caching is
        // off and the data is not BinaryData.
        if (digestInput == null) {
            return null;
        }
        return new ByteArrayInputStream(digestInput);
    }

    /**
     * Generates and stores the calculated and actually digested value.
     *
     * @param scontext the <code>XMLSignContext</code> attributes being from
     *
     * @exception XMLSignatureException if the digesting fails
     */
    void sign(XMLSignContext scontext) throws XMLSignatureException {

        // check the supplied argument
        if (scontext == null) throw new NullPointerException("Null context");

        // check the existence of registered DigestValue position
        if (digestValueNode == null) {
            throw new XMLSignatureException("Internal Error: <ds:DigestValue> node is not registered.");
        }

        //remove all children of <ds:DigestValue>
        DOMUtil.removeAllChildren(digestValueNode);

        if (calculated != null) {
            // `digest` and `calculated` then share the same array.
            digest = calculated;
        } else {
            digest = calculateDigestValue(scontext);
        }
        Marshalling.insertBase64Binary(digestValueNode, digest);
    }

    public boolean validate(XMLValidateContext vcontext) throws XMLSignatureException {


        // check the supplied argument
        if (vcontext == null) throw new NullPointerException("Null context");

        DOMValidateContext dvcontext = (DOMValidateContext)vcontext;
        // check the existence of <ds:DigestValue>
        if (digest == null) {
            // `digest` is the stored value set through setDigestValue. Validation needs it to
            // compare against.
            throw new XMLSignatureException("This Reference has no DigestValue.");
        }

        // The computed value is kept, so later calls compare without dereferencing again.
        if (calculated == null) {
            calculated = calculateDigestValue(vcontext);
        }

        // compare byte arrays
        return MessageDigest.isEqual(calculated, digest);
    }

    private byte[] calculateDigestValue(XMLCryptoContext context) throws XMLSignatureException {

        //
        // Property to cache the result
        //
        boolean cacheReference  = false;

        //
        // Property to check empty references
        //
        boolean  checkEmptyReference = false;

        // The property must be a Boolean if present. Any other type throws ClassCastException.
        Boolean  property  = (Boolean)context.getProperty(PROP_CACHEREFERENCE);
        if (property != null && property.booleanValue())
            cacheReference = true;

        property = (Boolean)context.getProperty("com.ibm.xml.crypto.dsig.checkEmptyReference");
        if (property != null && property.booleanValue())
            checkEmptyReference = true;

        // The built-in dereferencer is used when the context supplies none.
        URIDereferencer ud = context.getURIDereferencer();
        if (ud == null) {
            ud = URIDereferencerImpl.getInstance();
        }

        // required in order to get rid of unexpected nodes in case the input
        // is a sub-tree
        TransformContext tcontext = new TransformContext(afactory, transforms);
        // Transforms look up this context through the crypto context. It is removed in the finally
        // block so a later call does not see a stale one.
        context.put(TransformContext.class, tcontext);

        Data data;
        try {
            // pick up the specified Data
            if (appliedData != null) {
                // use the pre-dereferenced data
                data = appliedData;
            } else {
                data = ud.dereference(this, context);
                // if caching flagged, make a copy of the data before doing transforms
                if ( cacheReference ) {
                    // The stream is read fully into memory once. The same bytes are then returned
                    // by getDereferencedData and wrapped as BinaryData for the transforms.
                    if ( data instanceof OctetStreamData) {
                        InputStream is = ((OctetStreamData)data).getOctetStream();
                        try {
                            dereferencedData = fetchStream(is);
                        } finally {
                            // closed on a read failure too, before the catch below wraps it
                            is.close();
                        }
                        data = new BinaryData((byte[])dereferencedData);
                    } else  { //NodeSetData
                        // Any Data that is not an octet stream is assumed to be NodeSetData here.
                        // Another type fails the cast, and the catch below wraps that failure.
                        NodeSetData nodeset = (NodeSetData)data;
                        Iterator iter = nodeset.iterator();
                        List nodelist = new ArrayList();
                        while (iter.hasNext()) {
                            nodelist.add(iter.next());
                        }
                        // The transforms get their own iterator over the copied list, so consuming
                        // it does not exhaust the cached node-set.
                        data = new NodeSetDataImpl(new TransformUtil.ListIterator(nodelist));
                        dereferencedData = Collections.unmodifiableList(nodelist);
                    }
                }
            }

            // apply the transforms not yet applied
            for (int i = applied; i < transforms.size(); i++) {
                // must be application-specified
                TransformBase tr = (TransformBase)transforms.get(i);
                data = tr.transform(data, context);
            }

            // make compulsory c14n 1.0 for node-set
            if (!(data instanceof OctetStreamData)) {
                // A node-set cannot be digested directly, so it is serialized with inclusive C14N
                // 1.0 without comments.
                TransformService tr = TransformService.getInstance(CanonicalizationMethod.INCLUSIVE, "DOM");
                tr.init(null);
                data = tr.transform(data, context);
            }

        } catch (Exception e) {
            // Any failure, including cast errors, is reported as XMLSignatureException.
            throw new XMLSignatureException(e);
        } finally {
            // This runs whether or not the transforms succeeded.
            tcontext.mightCleanTree();
            context.put(TransformContext.class, null);
        }

        // digest
        MessageDigest digester = null;
        InputStream is = null;
        byte[] digest;
        int total = 0;
        try {
            digester = afactory.getMessageDigest(digestMethod.getAlgorithm(), digestMethod.getParameterSpec());
            // The digester may come from a factory pool, so any earlier state is cleared.
            digester.reset();

            digestInput = null;
            // BinaryData bytes are digested in one call and kept as the digest input.
            if ( data instanceof BinaryData ) {
                digestInput = ((BinaryData)data).getData();
                total = digestInput.length;
                digest = digester.digest(digestInput);
            } else if (  cacheReference ) {
                is = ((OctetStreamData)data).getOctetStream();
                // With caching on, the octets are buffered so getDigestInputStream can return
                // them.
                digestInput = fetchStream(is);
                total = digestInput.length;
                digest = digester.digest(digestInput);
            } else  {
                is = ((OctetStreamData)data).getOctetStream();

                // Otherwise the stream is digested in 1 KB chunks, so memory stays bounded and no
                // digest input is kept.
                byte[] buffer = new byte[FETCH_BUFFER_SIZE];
                int   readLength;
                while ((readLength=is.read(buffer)) != -1) {
                    digester.update(buffer, 0, readLength);
                    total += readLength;
                }

                digest = digester.digest();
            }

        } catch (java.security.GeneralSecurityException gse) {
            throw new XMLSignatureException(gse);
        } catch (java.io.IOException ioe) {
            throw new XMLSignatureException(ioe);
        } finally {
            // The digester is handed back to the factory on every path, including failures.
            if (digester != null) afactory.releaseMessageDigest(digestMethod.getAlgorithm(), digester);
            if (is != null) try {
                is.close();
            } catch (java.io.IOException ioe) {}
        }

        // check
        if (checkEmptyReference && (total <= 0)) {
            throw new XMLSignatureException("Transformed data is empty.");
        }

        return digest;
    }

    /**
     * Reads until end of stream. The stream is not closed here; the caller closes it.
     */
    private static byte[] fetchStream(InputStream is) throws IOException
    {
        byte[] buffer = new byte[FETCH_BUFFER_SIZE];
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        int readLength;

        while ((readLength=is.read(buffer)) != -1) {
            baos.write(buffer, 0, readLength);
        }
        baos.close();
        return baos.toByteArray();
    }

	/**
     * Compares the specified object with this <code>Reference</code>
     * for equality.  Returns <code>true</code> if the specified
     * object is a <code>Reference</code> and the objects'
     * corresponding URI attribute, transforms, digest method
     * algorithm, type, id, and digest value are equal.
     * <p>
     * This implementation first checks if the specified object is this
     * <code>Reference</code> object. If so, it returns
     * <code>true</code>. Then, it checks if the specified object is a
     * <code>Reference</code>. If not, it returns <code>false</code>.
     *
     * @param o the object to be compared with this
     *    <code>Reference</code> for equality
     * @return <code>true</code> if the specified object is equal to this
     *    <code>Reference</code>, otherwise <code>false</code>
     */
    public boolean equals(Object o) {
		// check for reference to this object
		if (this == o)
			return true;

		// check if other is a Reference
		if (!(o instanceof Reference))
			return false;
		Reference oref = (Reference) o;

        boolean digestMethodEqual =
			digestMethod.equals(oref.getDigestMethod());
		boolean idsEqual = (id == null ?
							oref.getId() == null : id.equals(oref.getId()));
		boolean urisEqual = (getURI() == null ?
							 oref.getURI() == null : getURI().equals(oref.getURI()));
		boolean typesEqual = (getType() == null ?
							  oref.getType() == null : getType().equals(oref.getType()));
		// Includes automatic transforms, not just the user-applied ones.
		boolean transformsEqual = transforms.equals(oref.getTransforms());
		// Uses the stored DigestValue, not the calculated one. Both null counts as equal.
		boolean digestValuesEqual = Arrays.equals(digest, oref.getDigestValue());

		return (digestMethodEqual &&
				idsEqual &&
				urisEqual &&
				typesEqual &&
				transformsEqual &&
				digestValuesEqual);
	}

	/**
	 * Returns the hash code for this <code>Reference</code>.
	 * <p>
	 * This implementation calculates the hash code by combining the
	 * hash codes of the objects that comprise the <code>Reference</code>.
	 *
	 * @return a hash code value for this <code>Reference</code>
	 */
	public int hashCode() {
		// Null fields are skipped. `digest` is set after construction by sign or setDigestValue,
		// so the hash changes at that point.
		int result = 17;

		if (id != null) {
			result = 31 * result + id.hashCode();
		}
		if (getURI() != null) {
			result = 31 * result + getURI().hashCode();
		}
		if (getType() != null) {
			result = 31 * result + getType().hashCode();
		}
		if (digest != null) {
			result = 31 * result + Arrays.hashCode(digest);
		}

        result = 31 * result + digestMethod.hashCode();
        result = 31 * result + transforms.hashCode();

		return result;
	}

}
