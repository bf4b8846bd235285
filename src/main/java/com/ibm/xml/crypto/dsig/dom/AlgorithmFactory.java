/*
 * Translates XML Signature algorithm URIs into JCA names through a static table, and builds the
 * matching JCA objects: a MessageDigest for DigestMethod URIs, and for SignatureMethod URIs a
 * SignatureEngine that wraps either a Mac (Hmac names) or a Signature. Callers get an object, use
 * it, then hand it back with the matching release method. The released object goes into a per-URI
 * FIFO list in the instance's pool, and a later get for that URI returns it first. The pool is the
 * only shared state; take and give synchronize on the factory instance, so two threads never
 * change a list at once.
 */
package com.ibm.xml.crypto.dsig.dom;

import com.ibm.xml.crypto.spi.SignatureEngine;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.AlgorithmParameterSpec;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

import javax.crypto.Mac;
import javax.xml.crypto.dsig.DigestMethod;
import javax.xml.crypto.dsig.SignatureMethod;

/**
 * Maps XML Signature algorithm URIs to JCA, and keeps the digesters and
 * signature engines that their users release for the next user.
 */
class AlgorithmFactory
{
    // the most objects kept per algorithm; more released ones are dropped
    private static final int POOL_SIZE = 4;

    // algorithm URI -> JCA name. Digest names start with "SHA-", MAC names with "Hmac".
    // XML Signature carries DSA and ECDSA values as r||s, which the "inP1363Format" names give.
    private static final Map ALGORITHMS = new HashMap();
    static {
        String[] table = {
            DigestMethod.SHA1, "SHA-1",
            DigestMethod.SHA224, "SHA-224",
            DigestMethod.SHA256, "SHA-256",
            DigestMethod.SHA384, "SHA-384",
            DigestMethod.SHA512, "SHA-512",
            SignatureMethod.RSA_SHA1, "SHA1withRSA",
            SignatureMethod.RSA_SHA224, "SHA224withRSA",
            SignatureMethod.RSA_SHA256, "SHA256withRSA",
            SignatureMethod.RSA_SHA384, "SHA384withRSA",
            SignatureMethod.RSA_SHA512, "SHA512withRSA",
            SignatureMethod.DSA_SHA1, "SHA1withDSAinP1363Format",
            SignatureMethod.DSA_SHA256, "SHA256withDSAinP1363Format",
            SignatureMethod.ECDSA_SHA1, "SHA1withECDSAinP1363Format",
            SignatureMethod.ECDSA_SHA224, "SHA224withECDSAinP1363Format",
            SignatureMethod.ECDSA_SHA256, "SHA256withECDSAinP1363Format",
            SignatureMethod.ECDSA_SHA384, "SHA384withECDSAinP1363Format",
            SignatureMethod.ECDSA_SHA512, "SHA512withECDSAinP1363Format",
            SignatureMethod.HMAC_SHA1, "HmacSHA1",
            SignatureMethod.HMAC_SHA224, "HmacSHA224",
            SignatureMethod.HMAC_SHA256, "HmacSHA256",
            SignatureMethod.HMAC_SHA384, "HmacSHA384",
            SignatureMethod.HMAC_SHA512, "HmacSHA512",
        };
        // The table is flat pairs of a URI followed by its JCA name, so the loop steps by two and
        // relies on the even length to read table[i + 1].
        for (int i = 0; i < table.length; i += 2) {
            ALGORITHMS.put(table[i], table[i + 1]);
        }
    }

    // algorithm URI -> LinkedList of released MessageDigest or SignatureEngine objects
    private Map pool = new HashMap();

    /**
     * Returns the JCA name of a DigestMethod (<code>digest</code> true) or
     * SignatureMethod algorithm URI.
     *
     * @exception NoSuchAlgorithmException if the URI is not one of that kind
     */
    static String getJCAName(String uri, boolean digest) throws NoSuchAlgorithmException {
        // The kind is told from the name alone, because only digest names start with "SHA-". For
        // example, DigestMethod.SHA256 with digest true gives "SHA-256".
        // SignatureMethod.RSA_SHA256 with digest true finds "SHA256withRSA", whose prefix test
        // gives false, not true, so it throws. An unmapped or null URI also finds null and throws.
        String name = (String)ALGORITHMS.get(uri);
        if (name == null || name.startsWith("SHA-") != digest) {
            throw new NoSuchAlgorithmException("Unknown algorithm: " + uri);
        }
        return name;
    }

    /**
     * Returns a pooled digester when one was released for the URI, and otherwise a new one. The
     * spec is rejected before the pool is touched. A pooled digester is handed out as it was
     * released; nothing here resets it.
     */
    MessageDigest getMessageDigest(String uri, AlgorithmParameterSpec spec)
        throws NoSuchAlgorithmException, InvalidAlgorithmParameterException {
        // no supported DigestMethod takes parameters
        if (spec != null) throw new InvalidAlgorithmParameterException("No parameters allowed: " + uri);
        // The cast relies on the list for a digest URI holding only MessageDigests, that is, on
        // each kind being released through its own method.
        MessageDigest digester = (MessageDigest)take(uri);
        return digester != null ? digester : MessageDigest.getInstance(getJCAName(uri, true));
    }

    /**
     * The caller must pass the URI the digester was obtained with, because that URI picks the list
     * a later getMessageDigest draws from.
     */
    void releaseMessageDigest(String uri, MessageDigest digester) {
        give(uri, digester);
    }

    /**
     * A pooled engine is returned first. Otherwise the URI must name a signature algorithm, and
     * the "Hmac" prefix chooses MacEngine, while every other name chooses SignatureBasedEngine.
     * Example: SignatureMethod.HMAC_SHA256 maps to "HmacSHA256" and gives a MacEngine over
     * Mac.getInstance("HmacSHA256").
     */
    SignatureEngine getSignatureEngine(String uri) throws NoSuchAlgorithmException {
        SignatureEngine engine = (SignatureEngine)take(uri);
        if (engine != null) return engine;
        String name = getJCAName(uri, false);
        if (name.startsWith("Hmac")) return new MacEngine(uri, Mac.getInstance(name));
        return new SignatureBasedEngine(uri, Signature.getInstance(name));
    }

    /**
     * The pool key is taken from engine.getAlgorithm(), not from a URI the caller supplies.
     */
    void releaseSignatureEngine(SignatureEngine engine) {
        give(engine.getAlgorithm(), engine);
    }

    /**
     * Removes and returns the oldest released object for the URI. Returns null when none was ever
     * released or all have been taken again.
     */
    private synchronized Object take(String uri) {
        LinkedList list = (LinkedList)pool.get(uri);
        return (list == null || list.isEmpty()) ? null : list.removeFirst();
    }

    /**
     * Creates the URI's list on its first release. Once the list holds POOL_SIZE objects, further
     * releases are not kept. Example: with 4 SHA-256 digesters pooled, a fifth release is dropped
     * and the list stays at 4.
     */
    private synchronized void give(String uri, Object obj) {
        LinkedList list = (LinkedList)pool.get(uri);
        if (list == null) {
            list = new LinkedList();
            pool.put(uri, list);
        }
        if (list.size() < POOL_SIZE) list.add(obj);
    }

    /**
     * RSA, DSA and ECDSA over <code>java.security.Signature</code>.
     */
    private static class SignatureBasedEngine extends SignatureEngine
    {
        private Signature signature;

        SignatureBasedEngine(String uri, Signature signature) {
            super(uri);
            this.signature = signature;
        }

        /**
         * A null spec leaves the Signature untouched, so callers may pass a method's parameters
         * without checking for null first.
         */
        public void setParameter(AlgorithmParameterSpec spec) throws InvalidAlgorithmParameterException {
            if (spec != null) signature.setParameter(spec);
        }

        /**
         * Signature.initSign needs a PrivateKey, so any other key type, such as a SecretKey, is
         * refused here before the JCA call.
         */
        public void initSign(Key key) throws InvalidKeyException {
            if (!(key instanceof PrivateKey)) throw new InvalidKeyException("Not a private key.");
            signature.initSign((PrivateKey)key);
        }

        public void initVerify(Key key) throws InvalidKeyException {
            if (!(key instanceof PublicKey)) throw new InvalidKeyException("Not a public key.");
            signature.initVerify((PublicKey)key);
        }

        public void update(byte[] data, int offset, int length) throws SignatureException {
            signature.update(data, offset, length);
        }

        public byte[] sign() throws SignatureException {
            return signature.sign();
        }

        public boolean verify(byte[] signatureValue) throws SignatureException {
            return signature.verify(signatureValue);
        }
    }

    /**
     * HMAC over <code>javax.crypto.Mac</code>: the signature value is the MAC.
     */
    private static class MacEngine extends SignatureEngine
    {
        private Mac mac;

        MacEngine(String uri, Mac mac) {
            super(uri);
            this.mac = mac;
        }

        public void setParameter(AlgorithmParameterSpec spec) throws InvalidAlgorithmParameterException {
            if (spec != null) throw new InvalidAlgorithmParameterException("No parameters allowed.");
        }

        /**
         * Any Key goes to Mac.init, which decides what it accepts. Signing and verifying
         * initialize the same way, because an HMAC is recomputed in both directions.
         */
        public void initSign(Key key) throws InvalidKeyException {
            mac.init(key);
        }

        public void initVerify(Key key) throws InvalidKeyException {
            mac.init(key);
        }

        public void update(byte[] data, int offset, int length) {
            mac.update(data, offset, length);
        }

        public byte[] sign() {
            // doFinal also resets the Mac, so the engine can take new update calls under the same
            // key.
            return mac.doFinal();
        }

        public boolean verify(byte[] signatureValue) {
            // Recomputes the MAC over the bytes fed through update and compares the whole arrays,
            // so a value of a different length is unequal.
            return MessageDigest.isEqual(mac.doFinal(), signatureValue);
        }
    }
}
