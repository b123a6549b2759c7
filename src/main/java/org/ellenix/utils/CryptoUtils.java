package org.ellenix.utils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.ellenix.config.DssosGlobals;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The Class CryptoUtils.
 */
public final class CryptoUtils {
	private static final Logger LOGGER = LoggerFactory.getLogger(CryptoUtils.class);

	public static final String CIPHER_MODE = "AES";
	private static final String CIPHER_TRANSFORMATION = "AES/GCM/NoPadding";
	private static final int GCM_IV_BYTES = 12;
	private static final int GCM_TAG_BITS = 128;
	private static final int HASH_TO_HEX_BASE = 256;
	private static final int HASH_TO_HEX_MASK = 255;
	private static final int HEX_RADIX = 16;

	private static Provider provider = new BouncyCastleProvider();

	static {
		// register the BouncyCastle provider
		Security.addProvider(provider);
	}

	private static Pattern cnPattern = Pattern.compile("(?i)(cn=)([^,]*)");

	/**
	 * Instantiates a new crypto utils.
	 */
	private CryptoUtils() {

	}

	/**
	 * Translates a hex-String to a byte-Array
	 *
	 * @param s a hex-String
	 * @return a byte-Array created by the hex-String
	 */
	public static byte[] hexStringtoByteArray(final String s) {

		final int len = s.length();
		final byte[] data = new byte[len / 2];
		for (int i = 0; i < len; i += 2) {
			data[i / 2] = (byte) ((Character.digit(s.charAt(i), HEX_RADIX) << 4) + Character
					.digit(s.charAt(i + 1), HEX_RADIX));
		}
		return data;

	}

	/**
	 * Generates a symmetric key.
	 *
	 * @return SecretKeySpec for this key
	 */
	public static SecretKeySpec generateSymmetricKey() {

		SecretKeySpec keySpec = null;
		try {
			final KeyGenerator generator = KeyGenerator.getInstance(CIPHER_MODE);
			generator.init(new SecureRandom());
			final SecretKey key = generator.generateKey();
			final byte[] raw = key.getEncoded();
			keySpec = new SecretKeySpec(raw, CIPHER_MODE);
		} catch (final NoSuchAlgorithmException e) {
			LOGGER.warn("Invalid KeyGenerator algorithm, cannot create SymKey: {}", e.getMessage(),
					e);
		}
		return keySpec;
	}

	/**
	 * Encrypts the message with the given key in GCM mode.
	 *
	 * @param message : The message to encrypt
	 * @param key : The key used for encrypting
	 * @return a fresh random IV followed by the message encrypted with the key
	 */
	public static byte[] encrypt(final byte[] message, final Key key) {
		if (message == null || key == null) {
			return null;
		}
		byte[] raw = null;

		try {
			final byte[] iv = new byte[GCM_IV_BYTES];
			new SecureRandom().nextBytes(iv);
			final Cipher cipher = Cipher.getInstance(CIPHER_TRANSFORMATION);
			cipher.init(Cipher.ENCRYPT_MODE, key, new GCMParameterSpec(GCM_TAG_BITS, iv));
			final byte[] sealed = cipher.doFinal(message);
			raw = Arrays.copyOf(iv, iv.length + sealed.length);
			System.arraycopy(sealed, 0, raw, iv.length, sealed.length);

		} catch (final Exception e) {
			LOGGER.debug(e.getMessage());
			return null;
		}
		return raw;
	}

	/**
	 * Does the same as encrypt, only decrypting.
	 *
	 * @param message : The message to decrypt
	 * @param key : The key used for decrypting
	 * @return The message decrypted with the key
	 */
	public static byte[] decrypt(final byte[] message, final Key key) {

		if (key == null || message == null) {
			return null;
		}

		try {
			final Cipher cipher = Cipher.getInstance(CIPHER_TRANSFORMATION);
			cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(GCM_TAG_BITS, message, 0, GCM_IV_BYTES));
			return cipher.doFinal(message, GCM_IV_BYTES, message.length - GCM_IV_BYTES);

		} catch (final Exception e) {
			LOGGER.debug(e.getMessage());
			return null;
		}
	}

	/**
	 * Create self signed X.509 Certificate, signed that with SHA1WITHRSAENCRYPTION algorithm and
	 * store that as keyEntry in a KeyStore.
	 *
	 * @param ksKeys : KeyStore to store the alias within
	 * @param keyPassword: The password for the key entry
	 * @param alias : The id/alias for the key
	 * @param issuerDN : Domain where the key is used
	 * @param subjectDN : Subject
	 * @return The generated certificate
	 * @throws GeneralSecurityException the general security exception
	 * @throws IOException Signals that an I/O exception has occurred.
	 */
	public static X509Certificate createRSACert(final KeyStore ksKeys, final String keyPassword,
			final String alias, final String issuerDN, final String subjectDN, final String domain)
					throws GeneralSecurityException, IOException {

		final KeyPair keyPair = generateKeyPair("RSA", 2048);
		final X509Certificate cert = createX509V3Certificate(keyPair, 60, issuerDN, subjectDN,
				domain, "SHA1WITHRSAENCRYPTION");

		// add the key to the store
		ksKeys.setKeyEntry(alias, keyPair.getPrivate(), keyPassword.toCharArray(),
				new X509Certificate[] {cert});

		return cert;

	}

	/**
	 * Generate RSA key pair.
	 *
	 * @param algorithm the algorithm (typically RSA)
	 * @param keysize Key size (1024, 2048, 4096)
	 * @return KeyPair: public and private key
	 * @throws GeneralSecurityException the general security exception
	 */
	private static KeyPair generateKeyPair(final String algorithm, final int keysize)
			throws GeneralSecurityException {

		KeyPairGenerator kpg;
		if (provider == null) {
			kpg = KeyPairGenerator.getInstance(algorithm);
		} else {
			kpg = KeyPairGenerator.getInstance(algorithm, provider);
		}
		kpg.initialize(keysize, new SecureRandom());
		return kpg.generateKeyPair();
	}

	/**
	 * Generate an agent Id based on the certificate of public/private key-pair for a RSA
	 *
	 * The SHA1 hash of the public key is used. The value of this hash is converted to an ID. This
	 * requires a public/private key-pair for RSA to be available.
	 *
	 * @return agentId (prefix followed by 40 hex characters)
	 * @throws KeyStoreException the key store exception
	 * @throws IOException Signals that an I/O exception has occurred.
	 */
	public static String generateAgentIdFromPubKey() throws KeyStoreException, IOException {

		final String name = DssosGlobals.getProperty("domain.name", "127.0.0.1").toLowerCase();

		final String prefix = "agent_";

		final Enumeration<String> aliases = SslConfig.getKeyStore().aliases();
		while (aliases.hasMoreElements()) {
			final String alias = aliases.nextElement();
			final X509Certificate cert = (X509Certificate) SslConfig.getKeyStore().getCertificate(
					alias);

			for (final String peerp : getPeerIdentities(cert)) {
				if (peerp.endsWith(name)) {
					final byte[] pubKey = cert.getPublicKey().getEncoded();

					MessageDigest md;
					try {
						md = MessageDigest.getInstance("SHA");
					} catch (final NoSuchAlgorithmException e) {
						LOGGER.info("No SHA algorithm to calculate agent ID from pubKey", e);
						return null;
					}
					md.update(pubKey);
					final byte[] digest = md.digest();

					final StringBuilder sb = new StringBuilder();
					sb.append(prefix);

					for (int i = 0; i < digest.length; i++) {
						// "& HASH_TO_HEX_MASK" is needed to convert from signed to unsigned int
						// in Java
						// the substring leaves out the leading "1"
						sb.append(Integer.toString((digest[i] & HASH_TO_HEX_MASK)
								+ HASH_TO_HEX_BASE, HEX_RADIX).substring(1));
					}
					return sb.toString();
				}
			}

		}

		return "";

	}

	/**
	 * Create an X509 Version 3 certificate.
	 *
	 * @param kp datatype KeyPair
	 * @param months Validity of certificate in months
	 * @param issuerDN The domain where this is used IETF RFC 2253 X.500 style
	 * @param subjectDN IETF RFC 2253 X.500 style
	 * @param domain : domain where you use the KeyPair
	 * @param signAlgorithm: Signature algorithm "SHA1WithRSA", "SHA512WithDSA", etc.
	 * @return an X509Certificate
	 * @throws GeneralSecurityException : lots of checks are done in this library!
	 * @throws IOException Signals that an I/O exception has occurred.
	 */
	private static synchronized X509Certificate createX509V3Certificate(final KeyPair kp,
			final int months, final String issuerDN, final String subjectDN, final String domain,
			final String signAlgorithm) throws GeneralSecurityException, IOException {

		final PublicKey pubKey = kp.getPublic();
		final PrivateKey privKey = kp.getPrivate();
		final ASN1InputStream asn1In = new ASN1InputStream(new ByteArrayInputStream(
				pubKey.getEncoded()));

		final ASN1Sequence pubkeySeq = (ASN1Sequence) asn1In.readObject();

		final SubjectPublicKeyInfo spki = new SubjectPublicKeyInfo(pubkeySeq);
		final byte[] serNo = new byte[8];

		final SecureRandom random = SecureRandom.getInstance("SHA1PRNG");
		// seed with the current timestamp
		random.setSeed(new Date().getTime());
		random.nextBytes(serNo);
		final BigInteger serial = (new BigInteger(serNo)).abs();

		final X509v3CertificateBuilder certBuilder = new X509v3CertificateBuilder(
				new X500Name(issuerDN), serial, new Date(System.currentTimeMillis()), new Date(
						System.currentTimeMillis() + (months * 30 * 24 * 60 * 60 * 1000L)),
						new X500Name(subjectDN), spki);

		try {
			final ContentSigner sigGen = new JcaContentSignerBuilder(signAlgorithm).setProvider("BC")
					.build(privKey);

			final X509Certificate cert = new JcaX509CertificateConverter().setProvider("BC")
					.getCertificate(certBuilder.build(sigGen));
			cert.checkValidity(new Date());
			cert.verify(pubKey);
			return cert;
		} catch (final OperatorCreationException e) {
			throw new GeneralSecurityException("Cannot create X509 certificate: " + e.getMessage(),
					e);
		} finally {
			asn1In.close();
		}

	}

	/**
	 * Checks the KeyStore for a RSA certificate, if it is for that then true.
	 *
	 * @param ksKeys the KeyStore to check
	 * @param domain : the domain the certificate must belong to, or "*" for any domain
	 * @return true if a RSA certificate for the domain was found
	 * @throws KeyStoreException the key store exception
	 */
	public static boolean isRsaCertificate(final KeyStore ksKeys, final String domain)
			throws KeyStoreException {

		final Enumeration<String> aliases = ksKeys.aliases();
		while (aliases.hasMoreElements()) {
			final X509Certificate c = (X509Certificate) ksKeys.getCertificate(aliases.nextElement());

			if ("*".equals(domain)) {
				if ((c.getPublicKey().getAlgorithm()).equals("RSA")) {
					return true;
				}
			}

			else {

				for (final String peerp : getPeerIdentities(c)) {
					if (peerp.endsWith(domain) && (c.getPublicKey().getAlgorithm()).equals("RSA")) {
						return true;
					}
				}

			}
		}

		return false;
	}

	/**
	 * Dumps an X.509 Subject as Principal and extracts the CN portion.
	 *
	 * @param x509Certificate a X.509 Certificate
	 * @return The list of CNs
	 */
	public static List<String> getPeerIdentities(final X509Certificate x509Certificate) {

		final String name = x509Certificate.getSubjectDN().getName();
		final Matcher matcher = cnPattern.matcher(name);
		final List<String> names = new ArrayList<>();

		while (matcher.find()) {
			names.add(matcher.group(2));
		}

		return names;
	}

}
