/*
 * Serves the four canonicalization algorithms by handing each transform to the JDK's DOM
 * TransformService for the same URI. This class itself only carries the algorithm name and the
 * element. No parameters are kept; the base is always given null.
 */
package com.ibm.xml.crypto.dsig.dom.transform;

import java.security.GeneralSecurityException;
import java.util.Arrays;
import java.util.List;

import javax.xml.crypto.Data;
import javax.xml.crypto.XMLCryptoContext;
import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.TransformException;
import javax.xml.crypto.dsig.TransformService;

/**
 * Canonical XML 1.0 and Exclusive Canonical XML, with or without comments,
 * as a CanonicalizationMethod and as a Reference transform. The JDK's
 * canonicalizer for the algorithm does the work.
 */
public class C14NTransform extends TransformBase implements CanonicalizationMethod
{
    // the algorithms this class serves
    public static final List ALGORITHMS = Arrays.asList(new String[] {
        INCLUSIVE, INCLUSIVE_WITH_COMMENTS, EXCLUSIVE, EXCLUSIVE_WITH_COMMENTS });

    public C14NTransform(String algorithm) {
        super(algorithm, null);
    }

    public Data transform(Data data, XMLCryptoContext context) throws TransformException {
        try {
            TransformService c14n = TransformService.getInstance(getAlgorithm(), "DOM");
            // Initialised with null parameters; each call obtains a fresh service, so no state
            // passes from one transform to the next.
            c14n.init(null);
            return c14n.transform(data, context);
        } catch (GeneralSecurityException e) {
            // An unavailable algorithm or refused initialisation surfaces as a TransformException.
            throw new TransformException(e);
        }
    }
}
