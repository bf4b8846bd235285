/*
 * Marks an AlgorithmMethodImpl as a DigestMethod; the URI, equality and hashing all live in the
 * base class.
 */
package com.ibm.xml.crypto.dsig.dom;

import javax.xml.crypto.dsig.DigestMethod;

/**
 * DOM-based implementation of DigestMethod.
 */
class DigestMethodImpl extends AlgorithmMethodImpl implements DigestMethod
{
    DigestMethodImpl(AlgorithmFactory afactory, String algorithm) {
        super(afactory, algorithm);
    }
}
