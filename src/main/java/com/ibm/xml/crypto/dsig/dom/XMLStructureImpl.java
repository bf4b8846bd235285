/*
 * Gives every DOM-based signature structure one place to keep the AlgorithmFactory it was built
 * with, which subclasses read through the package-visible field, and answers every feature query
 * with false.
 */
package com.ibm.xml.crypto.dsig.dom;

import javax.xml.crypto.XMLStructure;

/**
 * Base of the DOM-based structures: keeps the <code>AlgorithmFactory</code>
 * that supplies their digesters and signature engines.
 */
abstract class XMLStructureImpl implements XMLStructure
{
    // the factory of the XMLSignatureFactory that created this structure
    AlgorithmFactory afactory;

    XMLStructureImpl(AlgorithmFactory afactory) {
        this.afactory = afactory;
    }

    public boolean isFeatureSupported(String feature) {
        if (feature == null) throw new NullPointerException("Feature is null.");
        // no optional feature is supported
        return false;
    }
}
