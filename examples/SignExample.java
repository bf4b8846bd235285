// Signs an XML file enveloped, or verifies a signed one, through the DOM provider:
//   java -cp target/classes examples/SignExample.java sign IN.xml OUT.xml
//   java -cp target/classes examples/SignExample.java verify FILE.xml
import com.ibm.xml.crypto.dsig.dom.XMLDSigProvider;

import java.io.File;
import java.security.Key;
import java.security.KeyException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Collections;
import java.util.Iterator;

import javax.xml.crypto.AlgorithmMethod;
import javax.xml.crypto.KeySelector;
import javax.xml.crypto.KeySelectorException;
import javax.xml.crypto.KeySelectorResult;
import javax.xml.crypto.XMLCryptoContext;
import javax.xml.crypto.XMLStructure;
import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.DigestMethod;
import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.SignatureMethod;
import javax.xml.crypto.dsig.SignedInfo;
import javax.xml.crypto.dsig.Transform;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMSignContext;
import javax.xml.crypto.dsig.dom.DOMValidateContext;
import javax.xml.crypto.dsig.keyinfo.KeyInfo;
import javax.xml.crypto.dsig.keyinfo.KeyInfoFactory;
import javax.xml.crypto.dsig.keyinfo.KeyValue;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

public class SignExample
{
    /**
     * args[0] is the mode, args[1] the input file in both modes, and args[2] the output file when
     * signing. Any mode other than "sign" runs verification.
     */
    public static void main(String[] args) throws Exception {
        // The provider instance is passed directly, so it need not be registered with Security.
        XMLSignatureFactory factory = XMLSignatureFactory.getInstance("DOM", new XMLDSigProvider());
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        // Needed because lookups by namespace and local name, here and in the provider's
        // unmarshalling, find nothing in a DOM built without namespaces.
        dbf.setNamespaceAware(true);
        Document doc = dbf.newDocumentBuilder().parse(new File(args[1]));

        if (args[0].equals("sign")) {
            // The empty URI covers the whole document, and the enveloped transform leaves the
            // Signature element out of the digest, since the element sits inside that document.
            Reference ref = factory.newReference("",
                factory.newDigestMethod(DigestMethod.SHA256, null),
                Collections.singletonList(factory.newTransform(Transform.ENVELOPED, (XMLStructure)null)),
                null, null);
            SignedInfo si = factory.newSignedInfo(
                factory.newCanonicalizationMethod(CanonicalizationMethod.INCLUSIVE, (XMLStructure)null),
                factory.newSignatureMethod(SignatureMethod.RSA_SHA256, null),
                Collections.singletonList(ref));
            // A new RSA key pair with the provider's default size is made on each run. Only the
            // public half leaves the program, inside KeyValue, so verification needs nothing else.
            KeyPair pair = KeyPairGenerator.getInstance("RSA").generateKeyPair();
            // KeyInfo comes from the JDK's own KeyInfoFactory
            KeyInfoFactory kif = KeyInfoFactory.getInstance("DOM");
            KeyInfo ki = kif.newKeyInfo(Collections.singletonList(kif.newKeyValue(pair.getPublic())));
            // Passing the root element as the parent places Signature as its last child. Signing
            // fills in the document in memory before it is written out.
            factory.newXMLSignature(si, ki).sign(new DOMSignContext(pair.getPrivate(), doc.getDocumentElement()));
            // written as it is, without reformatting
            TransformerFactory.newInstance().newTransformer()
                .transform(new DOMSource(doc), new StreamResult(new File(args[2])));
            System.out.println("signed: " + args[2]);
            // Returning here keeps the verify path from running on the signed document.
            return;
        }

        // Only the first Signature element is checked, wherever it lies in the document.
        NodeList nl = doc.getElementsByTagNameNS(XMLSignature.XMLNS, "Signature");
        if (nl.getLength() == 0) throw new Exception("No ds:Signature element in " + args[1]);
        // The context node is the Signature element that unmarshalXMLSignature reads, and the
        // selector supplies the key during validation.
        DOMValidateContext context = new DOMValidateContext(new KeyValueKeySelector(), nl.item(0));
        XMLSignature signature = factory.unmarshalXMLSignature(context);
        // The overall result is printed first, then the SignatureValue and each Reference
        // separately, so a failure shows which part did not match.
        System.out.println("signature valid: " + signature.validate(context));
        System.out.println("SignatureValue valid: " + signature.getSignatureValue().validate(context));
        Iterator refs = signature.getSignedInfo().getReferences().iterator();
        while (refs.hasNext()) {
            Reference ref = (Reference)refs.next();
            System.out.println("Reference URI=\"" + ref.getURI() + "\" valid: " + ref.validate(context));
        }
    }

    // Takes the public key from KeyInfo/KeyValue.
    static class KeyValueKeySelector extends KeySelector
    {
        /**
         * The purpose, algorithm and context are ignored. The first KeyValue in the KeyInfo
         * content is used, whatever its key type.
         */
        public KeySelectorResult select(KeyInfo keyInfo, KeySelector.Purpose purpose,
                                        AlgorithmMethod method, XMLCryptoContext context)
            throws KeySelectorException {
            if (keyInfo != null) {
                Iterator iter = keyInfo.getContent().iterator();
                while (iter.hasNext()) {
                    Object o = iter.next();
                    if (o instanceof KeyValue) {
                        try {
                            final Key key = ((KeyValue)o).getPublicKey();
                            // KeySelectorResult has the single method getKey, so a lambda
                            // returning the captured key serves as the result.
                            return () -> key;
                        } catch (KeyException e) {
                            throw new KeySelectorException(e);
                        }
                    }
                }
            }
            // Reached when KeyInfo is null or holds no KeyValue.
            throw new KeySelectorException("No KeyValue in KeyInfo.");
        }
    }
}
