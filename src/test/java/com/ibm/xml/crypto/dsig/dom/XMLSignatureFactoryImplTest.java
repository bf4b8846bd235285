/*
 * Tests the provider end to end through the standard XMLSignatureFactory API. It covers signing
 * enveloped, by Id and by external URI, with given digests, with cached references, with HMAC and
 * with ECDSA, then round-trip validation and detection of changes. Results are checked against
 * independent JDK digests, MACs and signatures, and twice against the JDK's own DOM provider. The
 * helpers at the end build signatures with inclusive canonicalization and no KeyInfo, parse
 * namespace-aware, and serialize back to text for reparsing.
 */
package com.ibm.xml.crypto.dsig.dom;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.StringReader;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.Signature;
import java.util.Base64;
import java.util.List;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.xml.crypto.MarshalException;
import javax.xml.crypto.OctetStreamData;
import javax.xml.crypto.XMLStructure;
import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.DigestMethod;
import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.SignatureMethod;
import javax.xml.crypto.dsig.Transform;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureException;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMSignContext;
import javax.xml.crypto.dsig.dom.DOMValidateContext;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

class XMLSignatureFactoryImplTest
{
    // already canonical, so these are its canonical octets
    static final String DOC = "<doc><item id=\"i1\">text</item></doc>";

    /**
     * One RSA key pair serves all tests, made once when the class loads; validateContext always
     * validates with its public key.
     */
    static final KeyPair RSA = generate("RSA");

    /**
     * Bound to this provider explicitly; a plain getInstance("DOM") later gives the JDK's provider
     * for cross-checks.
     */
    final XMLSignatureFactory factory = XMLSignatureFactory.getInstance("DOM", new XMLDSigProvider());

    /**
     * JUnit gives each test a fresh directory, so files made by write never collide.
     */
    @TempDir
    File dir;

    @Test
    void signsEnveloped() throws Exception {
        Document doc = parse(DOC);
        XMLSignature sig = sign(doc, RSA.getPrivate(), SignatureMethod.RSA_SHA256, enveloped());

        // The enveloped transform removes the Signature again, so the digest covers exactly the
        // document's original octets.
        assertEquals(base64(sha256(DOC)), text(doc, "DigestValue"));
        Signature verifier = Signature.getInstance("SHA256withRSA");
        verifier.initVerify(RSA.getPublic());
        // Checked with the JDK's Signature over the canonical SignedInfo octets, independently of
        // this provider's verifying code.
        verifier.update(sig.getSignedInfo().getCanonicalizedData().readAllBytes());
        assertTrue(verifier.verify(Base64.getDecoder().decode(text(doc, "SignatureValue"))));
        // After signing, the key selector result gives back the signing key itself.
        assertSame(RSA.getPrivate(), sig.getKeySelectorResult().getKey());
    }

    @Test
    void dereferencesIdAndExternalURI() throws Exception {
        File file = write("external", "octets");
        Document doc = parse(DOC);
        DOMSignContext context = new DOMSignContext(RSA.getPrivate(), doc.getDocumentElement());
        // Registers item's id as an ID attribute so that the fragment #i1 can be resolved.
        context.setIdAttributeNS((Element)doc.getElementsByTagName("item").item(0), null, "id");
        List refs = List.of(reference("#i1"), reference(file.toURI().toString()));
        newSignature(SignatureMethod.RSA_SHA256, refs).sign(context);

        // The fragment is digested as the canonical form of the item element alone, while the file
        // URI yields the file's raw bytes.
        assertArrayEquals(sha256("<item id=\"i1\">text</item>"), ((Reference)refs.get(0)).getDigestValue());
        assertArrayEquals(sha256("octets"), ((Reference)refs.get(1)).getDigestValue());
        // An id that was never registered makes signing fail with XMLSignatureException.
        assertThrows(XMLSignatureException.class,
            () -> sign(parse(DOC), RSA.getPrivate(), SignatureMethod.RSA_SHA256, reference("#unknown")));
    }

    @Test
    void writesGivenDigestAndDigestsAppliedResult() throws Exception {
        DigestMethod sha256 = factory.newDigestMethod(DigestMethod.SHA256, null);
        // A Reference made with a digest value writes it as given, without dereferencing
        // urn:given.
        Reference given = factory.newReference("urn:given", sha256, null, null, null, new byte[] {1, 2, 3});
        // Here c14n is listed as already applied and the given octets are its result, so only
        // those octets are digested and urn:applied is never read.
        Reference applied = factory.newReference("urn:applied", sha256, List.of(c14n()),
            new OctetStreamData(new ByteArrayInputStream("result".getBytes())), null, null, null);
        Document doc = parse(DOC);
        sign(doc, RSA.getPrivate(), SignatureMethod.RSA_SHA256, given, applied);

        // The first DigestValue is the given three bytes in base64, not a computed digest.
        assertEquals("AQID", text(doc, "DigestValue"));
        assertArrayEquals(sha256("result"), applied.getDigestValue());
    }

    @Test
    void cachesReferenceAndRefusesEmptyOne() throws Exception {
        // The doubled space and single quotes make the raw and canonical octets differ.
        Reference ref = factory.newReference(write("a.xml", "<a  b='1'/>").toURI().toString(),
            factory.newDigestMethod(DigestMethod.SHA256, null), List.of(c14n()), null, null);
        Document doc = parse(DOC);
        DOMSignContext context = new DOMSignContext(RSA.getPrivate(), doc.getDocumentElement());
        // Caching keeps the dereferenced data and the digest input so they can be read after
        // signing.
        context.setProperty("javax.xml.crypto.dsig.cacheReference", Boolean.TRUE);
        newSignature(SignatureMethod.RSA_SHA256, List.of(ref)).sign(context);

        // The dereferenced data is the file unchanged, while the digest input below is its
        // inclusive canonical form.
        assertEquals("<a  b='1'/>", new String(((OctetStreamData)ref.getDereferencedData()).getOctetStream().readAllBytes()));
        assertEquals("<a b=\"1\"></a>", new String(ref.getDigestInputStream().readAllBytes()));

        DOMSignContext checking = new DOMSignContext(RSA.getPrivate(), parse(DOC).getDocumentElement());
        // With this property set, a Reference whose dereferenced data is empty makes signing fail.
        checking.setProperty("com.ibm.xml.crypto.dsig.checkEmptyReference", Boolean.TRUE);
        XMLSignature empty = newSignature(SignatureMethod.RSA_SHA256, List.of(reference(write("empty", "").toURI().toString())));
        assertThrows(XMLSignatureException.class, () -> empty.sign(checking));
    }

    @Test
    void signsWithHmacSha256() throws Exception {
        Key key = new SecretKeySpec("secret".getBytes(), "HmacSHA256");
        XMLSignature sig = sign(parse(DOC), key, SignatureMethod.HMAC_SHA256, enveloped());

        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(key);
        // The HMAC signature value is the plain MAC of the canonical SignedInfo octets.
        assertArrayEquals(mac.doFinal(sig.getSignedInfo().getCanonicalizedData().readAllBytes()),
                          sig.getSignatureValue().getValue());
    }

    @Test
    void roundTripValidates() throws Exception {
        Document doc = parse(DOC);
        XMLSignature signed = sign(doc, RSA.getPrivate(), SignatureMethod.RSA_SHA256, enveloped());
        // Serializing and reparsing makes validation run on a fresh DOM, not the one the signer
        // built.
        DOMValidateContext context = validateContext(serialize(doc));
        XMLSignature read = factory.unmarshalXMLSignature(context);

        assertTrue(read.validate(context));
        // SignedInfo, its hash and its References' hash match between signer and parser, so
        // equality is by content, not by DOM element.
        assertEquals(signed.getSignedInfo(), read.getSignedInfo());
        assertEquals(signed.getSignedInfo().hashCode(), read.getSignedInfo().hashCode());
        assertEquals(signed.getSignedInfo().getReferences().hashCode(), read.getSignedInfo().getReferences().hashCode());
        assertNotNull(read.getSignedInfo().getCanonicalizedData());
        // The key used for validation is reported as the selected key.
        assertEquals(RSA.getPublic(), read.getKeySelectorResult().getKey());

        // the JDK's own provider agrees
        context = validateContext(serialize(doc));
        assertTrue(XMLSignatureFactory.getInstance("DOM").unmarshalXMLSignature(context).validate(context));
    }

    @Test
    void validationFindsChanges() throws Exception {
        Document doc = parse(DOC);
        sign(doc, RSA.getPrivate(), SignatureMethod.RSA_SHA256, enveloped());
        String xml = serialize(doc);

        // Changing the signed text breaks only the Reference digest. SignedInfo is untouched, so
        // the signature value still verifies, but the whole signature fails.
        DOMValidateContext context = validateContext(xml.replace(">text<", ">changed<"));
        XMLSignature sig = factory.unmarshalXMLSignature(context);
        assertFalse(((Reference)sig.getSignedInfo().getReferences().get(0)).validate(context));
        assertTrue(sig.getSignatureValue().validate(context));
        assertFalse(sig.validate(context));

        // Replacing a DigestValue changes SignedInfo itself, so the signature over it no longer
        // verifies.
        context = validateContext(xml.replaceAll("<DigestValue>[^<]*<", "<DigestValue>AAAA<"));
        assertFalse(factory.unmarshalXMLSignature(context).getSignatureValue().validate(context));
    }

    @Test
    void errorPaths() throws Exception {
        // A Reference that was never signed has no DigestValue to compare, so validating it throws
        // rather than returning false.
        Reference unsigned = factory.newReference("", factory.newDigestMethod(DigestMethod.SHA256, null));
        XMLSignatureException e = assertThrows(XMLSignatureException.class,
            () -> unsigned.validate(new DOMValidateContext(RSA.getPublic(), parse(DOC))));
        assertTrue(e.getMessage().contains("no DigestValue"));

        Document doc = parse(DOC);
        sign(doc, RSA.getPrivate(), SignatureMethod.RSA_SHA256, enveloped());
        // Without its SignatureValue element the Signature cannot be read, and unmarshalling
        // fails.
        DOMValidateContext context = validateContext(serialize(doc).replaceAll("<SignatureValue>.*</SignatureValue>", ""));
        assertThrows(MarshalException.class, () -> factory.unmarshalXMLSignature(context));

        // a digest is no signature method, and no algorithm takes parameters
        assertThrows(NoSuchAlgorithmException.class, () -> factory.newSignatureMethod(DigestMethod.SHA256, null));
        assertThrows(NoSuchAlgorithmException.class, () -> factory.newCanonicalizationMethod(Transform.ENVELOPED, (XMLStructure)null));
    }

    @Test
    void ecdsaValueIsRConcatenatedWithS() throws Exception {
        KeyPair ec = generate("EC");
        Document doc = parse(DOC);
        // ECDSA values must be the fixed-length r followed by s rather than a DER sequence.
        XMLSignature sig = sign(doc, ec.getPrivate(), SignatureMethod.ECDSA_SHA256, enveloped());
        // r and s of P-256 take 32 bytes each
        assertEquals(64, sig.getSignatureValue().getValue().length);
        // The JDK provider accepting the value confirms that it reads the same raw format.
        DOMValidateContext context = new DOMValidateContext(ec.getPublic(), doc.getElementsByTagNameNS(XMLSignature.XMLNS, "Signature").item(0));
        assertTrue(XMLSignatureFactory.getInstance("DOM").unmarshalXMLSignature(context).validate(context));
    }

    // Signs the document enveloped, with the signature as the last child of its root.
    XMLSignature sign(Document doc, Key key, String signatureMethod, Reference... refs) throws Exception {
        XMLSignature sig = newSignature(signatureMethod, List.of(refs));
        sig.sign(new DOMSignContext(key, doc.getDocumentElement()));
        return sig;
    }

    XMLSignature newSignature(String signatureMethod, List refs) throws Exception {
        // Inclusive canonicalization for SignedInfo and no KeyInfo, so the validating key must
        // come from the context.
        return factory.newXMLSignature(factory.newSignedInfo(c14n(),
            factory.newSignatureMethod(signatureMethod, null), refs), null);
    }

    Reference enveloped() throws Exception {
        // The empty URI selects the whole document; the enveloped transform then drops the
        // Signature from it.
        return factory.newReference("", factory.newDigestMethod(DigestMethod.SHA256, null),
            List.of(factory.newTransform(Transform.ENVELOPED, (XMLStructure)null)), null, null);
    }

    Reference reference(String uri) throws Exception {
        return factory.newReference(uri, factory.newDigestMethod(DigestMethod.SHA256, null));
    }

    CanonicalizationMethod c14n() throws Exception {
        return factory.newCanonicalizationMethod(CanonicalizationMethod.INCLUSIVE, (XMLStructure)null);
    }

    File write(String name, String content) throws Exception {
        return Files.writeString(new File(dir, name).toPath(), content).toFile();
    }

    static DOMValidateContext validateContext(String xml) throws Exception {
        // Validation is rooted at the first ds:Signature with the RSA public key as the fixed key,
        // so this suits only RSA-signed documents.
        Node sig = parse(xml).getElementsByTagNameNS(XMLSignature.XMLNS, "Signature").item(0);
        return new DOMValidateContext(RSA.getPublic(), sig);
    }

    static Document parse(String xml) throws Exception {
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        // Namespace awareness is required: the provider and these helpers match elements by
        // namespace URI and local name, which a non-aware parser leaves null.
        dbf.setNamespaceAware(true);
        return dbf.newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
    }

    static String serialize(Document doc) throws Exception {
        StringWriter out = new StringWriter();
        TransformerFactory.newInstance().newTransformer().transform(new DOMSource(doc), new StreamResult(out));
        return out.toString();
    }

    static String text(Document doc, String name) {
        // Reads the first element of that name in the signature namespace; a missing one throws
        // NullPointerException.
        return doc.getElementsByTagNameNS(XMLSignature.XMLNS, name).item(0).getTextContent();
    }

    static byte[] sha256(String s) throws Exception {
        // Encodes as UTF-8, the encoding of canonical XML octets, so the hashes compare with the
        // provider's digests.
        return MessageDigest.getInstance("SHA-256").digest(s.getBytes(StandardCharsets.UTF_8));
    }

    static String base64(byte[] b) {
        return Base64.getEncoder().encodeToString(b);
    }

    static KeyPair generate(String algorithm) {
        try {
            return KeyPairGenerator.getInstance(algorithm).generateKeyPair();
        } catch (NoSuchAlgorithmException e) {
            // A checked exception cannot leave the static initializer of RSA, so it is rethrown
            // unchecked.
            throw new IllegalStateException(e);
        }
    }
}
