/*
 * Holds the common state and identity of the Reference transforms: the algorithm URI, the
 * parameters and the DOM element. Subclasses supply only the two-argument transform, and the
 * three-argument form builds on it. equals and hashCode compare the algorithm and parameters only.
 * So a transform built in code equals one read from XML with the same values.
 */
package com.ibm.xml.crypto.dsig.dom.transform;

import java.io.IOException;
import java.io.OutputStream;
import java.security.spec.AlgorithmParameterSpec;

import javax.xml.crypto.Data;
import javax.xml.crypto.OctetStreamData;
import javax.xml.crypto.XMLCryptoContext;
import javax.xml.crypto.dsig.Transform;
import javax.xml.crypto.dsig.TransformException;

import org.w3c.dom.Element;

/**
 * Base of every Transform of a Reference: the algorithm URI, its parameters
 * and the <code>ds:Transform</code> element it was written to or read from.
 */
public abstract class TransformBase implements Transform
{
    private String algorithm;

    private AlgorithmParameterSpec params;

    // the <ds:Transform> (or <ds:CanonicalizationMethod>) element; null until it is set
    private Element element;

    protected TransformBase(String algorithm, AlgorithmParameterSpec params) {
        this.algorithm = algorithm;
        this.params = params;
    }

    public String getAlgorithm() {
        return algorithm;
    }

    public AlgorithmParameterSpec getParameterSpec() {
        return params;
    }

    public Element getElement() {
        return element;
    }

    /**
     * Subclasses that read the element, such as the enveloped transform, fail until this has been
     * called.
     */
    public void setElement(Element element) {
        this.element = element;
    }

    public boolean isFeatureSupported(String feature) {
        if (feature == null) throw new NullPointerException("Feature is null.");
        return false;
    }

    /**
     * Writes an octet-stream result to <code>os</code> and returns
     * <code>null</code>; returns any other result as it is.
     */
    public Data transform(Data data, XMLCryptoContext context, OutputStream os) throws TransformException {
        if (os == null) throw new NullPointerException("OutputStream is null.");
        Data result = transform(data, context);
        // Node-set results cannot be written as octets, so they are passed back and nothing goes
        // to os.
        if (!(result instanceof OctetStreamData)) return result;
        try {
            ((OctetStreamData)result).getOctetStream().transferTo(os);
        } catch (IOException e) {
            throw new TransformException(e);
        }
        // Null tells the caller that the result went to the stream.
        return null;
    }

    public boolean equals(Object o) {
        if (!(o instanceof Transform)) return false;
        Transform other = (Transform)o;
        // Any Transform implementation can compare equal. The element is left out, so where the
        // transform was written or read from does not matter.
        return algorithm.equals(other.getAlgorithm()) &&
            (params == null ? other.getParameterSpec() == null : params.equals(other.getParameterSpec()));
    }

    public int hashCode() {
        // Starts from 17 and folds in each part with 31. With null params the result is 31 * 17 +
        // h, i.e. 527 + h for the algorithm's hash h. This matches equals, which also ignores
        // params only when they are null.
        int result = 31 * 17 + algorithm.hashCode();
        if (params != null) result = 31 * result + params.hashCode();
        return result;
    }
}
