/*
 * Registers XMLSignatureFactoryImpl as this provider's "DOM" XMLSignatureFactory, so getInstance
 * with this provider builds that class through its public no-argument constructor.
 */
package com.ibm.xml.crypto.dsig.dom;

import java.security.Provider;

/**
 * The provider of the DOM XMLSignatureFactory: load it with
 * <code>XMLSignatureFactory.getInstance("DOM", new XMLDSigProvider())</code>.
 */
public class XMLDSigProvider extends Provider
{
    public XMLDSigProvider() {
        // a name other than the JDK's "XMLDSig"
        super("XMLDSigDOM", "1.0", "DOM-based XML Digital Signature (XMLSignatureFactory.DOM)");
        put("XMLSignatureFactory.DOM", XMLSignatureFactoryImpl.class.getName());
    }
}
