/*
 * Defines the calls an engine for one SignatureMethod URI must provide: set parameters, initialise
 * with a key for signing or verifying, feed octets, then sign or verify. The whole-array update
 * forwards to the ranged one, so subclasses implement only that one.
 */
package com.ibm.xml.crypto.spi;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.SignatureException;
import java.security.spec.AlgorithmParameterSpec;

/**
 * Signs or verifies octets for one XML Signature SignatureMethod algorithm.
 */
public abstract class SignatureEngine
{
    // the SignatureMethod algorithm URI; engines are pooled under it
    private String algorithm;

    protected SignatureEngine(String algorithm) {
        this.algorithm = algorithm;
    }

    public String getAlgorithm() {
        return algorithm;
    }

    public abstract void setParameter(AlgorithmParameterSpec spec) throws InvalidAlgorithmParameterException;

    public abstract void initSign(Key key) throws InvalidKeyException;

    public abstract void initVerify(Key key) throws InvalidKeyException;

    public void update(byte[] data) throws SignatureException {
        // A null array fails here on data.length with a NullPointerException.
        update(data, 0, data.length);
    }

    public abstract void update(byte[] data, int offset, int length) throws SignatureException;

    public abstract byte[] sign() throws SignatureException;

    public abstract boolean verify(byte[] signatureValue) throws SignatureException;
}
