/*
 * Carries the AlgorithmFactory and transform list for one run of transforms, stored in the crypto
 * context under TransformContext.class. The fields are package-visible and read directly, and the
 * cleanup hook does nothing.
 */
package com.ibm.xml.crypto.dsig.dom;

import java.util.List;

/**
 * The context of one run of transforms, put into the
 * <code>XMLCryptoContext</code> under <code>TransformContext.class</code>
 * so that the transforms can find it.
 */
class TransformContext
{
    // the factory of the structure that runs the transforms
    AlgorithmFactory afactory;

    // the transforms of the run; null when there are none
    List transforms;

    TransformContext(AlgorithmFactory afactory, List transforms) {
        this.afactory = afactory;
        this.transforms = transforms;
    }

    /**
     * Removes what the transforms left in the input tree after the run.
     */
    void mightCleanTree() {
        // Nothing to remove: every transform of this provider builds new node-sets or octets and
        // leaves the input tree as it found it.
    }
}
