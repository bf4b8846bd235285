/*
 * Holds the algorithm URI for the digest and signature method classes, always reports no
 * parameters, and compares objects by exact runtime class plus URI.
 */
package com.ibm.xml.crypto.dsig.dom;

import java.security.spec.AlgorithmParameterSpec;

import javax.xml.crypto.AlgorithmMethod;

/**
 * Base of DigestMethodImpl and SignatureMethodImpl: an algorithm URI that
 * <code>AlgorithmFactory</code> knows. The factory refuses parameters, so
 * there are none.
 */
abstract class AlgorithmMethodImpl extends XMLStructureImpl implements AlgorithmMethod
{
    private String algorithm;

    AlgorithmMethodImpl(AlgorithmFactory afactory, String algorithm) {
        super(afactory);
        this.algorithm = algorithm;
    }

    public String getAlgorithm() {
        return algorithm;
    }

    public AlgorithmParameterSpec getParameterSpec() {
        return null;
    }

    public boolean equals(Object o) {
        // a DigestMethod never equals a SignatureMethod
        return o != null && o.getClass() == getClass() && algorithm.equals(((AlgorithmMethod)o).getAlgorithm());
    }

    /**
     * Consistent with equals: equal objects share the same URI and therefore the same hash code.
     */
    public int hashCode() {
        return algorithm.hashCode();
    }
}
