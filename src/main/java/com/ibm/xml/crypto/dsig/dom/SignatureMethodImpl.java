/*
 * Marks an AlgorithmMethodImpl as a SignatureMethod; the URI, equality and hashing all live in the
 * base class.
 */
package com.ibm.xml.crypto.dsig.dom;

import javax.xml.crypto.dsig.SignatureMethod;

/**
 * DOM-based implementation of SignatureMethod.
 */
class SignatureMethodImpl extends AlgorithmMethodImpl implements SignatureMethod
{
    SignatureMethodImpl(AlgorithmFactory afactory, String algorithm) {
        super(afactory, algorithm);
    }
}
