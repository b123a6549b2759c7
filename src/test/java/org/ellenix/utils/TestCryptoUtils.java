/*
 * Exercises the crypto helpers: symmetric encryption round trips, creating a self-signed 2048-bit
 * RSA certificate in a keystore that does not yet exist, producing an agent id, and filtering a
 * TLS cipher suite list.
 */
package org.ellenix.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.security.Key;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPublicKey;
import java.util.Arrays;

import org.junit.Test;

public class TestCryptoUtils {

	@Test
	public void testSymmetricKeyEncryptsAndDecrypts() {
		Key key = CryptoUtils.generateSymmetricKey();
		byte[] plain = "knowledge".getBytes();
		byte[] encrypted = CryptoUtils.encrypt(plain, key);
		assertFalse(new String(encrypted).contains("knowledge"));
		assertArrayEquals(plain, CryptoUtils.decrypt(encrypted, key));
		// Two encryptions of the same plaintext under one key must differ, so the output cannot be
		// a fixed function of key and plaintext.
		assertFalse(Arrays.equals(encrypted, CryptoUtils.encrypt(plain, key)));
	}

	@Test
	public void testAgentIdFromSelfSignedCertificateInFreshKeystore() throws Exception {
		File file = File.createTempFile("agent", ".keystore");
		// The temp file is deleted so that getKeyStore, pointed at its path through keystore.file,
		// has to create the keystore itself.
		file.delete();
		System.setProperty("keystore.file", file.getPath());
		KeyStore ks = SslConfig.getKeyStore();
		assertTrue(file.exists());
		assertFalse(CryptoUtils.isRsaCertificate(ks, "127.0.0.1"));

		X509Certificate cert = CryptoUtils.createRSACert(ks, SslConfig.getPassword(), "agent", "CN=127.0.0.1", "CN=127.0.0.1", "127.0.0.1");
		assertTrue(CryptoUtils.isRsaCertificate(ks, "127.0.0.1"));
		assertEquals(2048, ((RSAPublicKey) cert.getPublicKey()).getModulus().bitLength());
		// Expected form is "agent_" followed by 40 lowercase hex digits.
		assertTrue(CryptoUtils.generateAgentIdFromPubKey().matches("agent_[0-9a-f]{40}"));
		file.delete();
	}

	@Test
	public void testCipherSuiteFilterDropsWeakSuites() {
		String[] kept = CipherSuiteFilter.filterCipherSuites(new String[] {"TLS_RSA_WITH_NULL_SHA",
			"TLS_RSA_WITH_RC4_128_MD5", "TLS_DH_anon_WITH_AES_128_CBC_SHA", "TLS_AES_128_GCM_SHA256"});
		// Of the four suites, only the last survives the filter.
		assertArrayEquals(new String[] {"TLS_AES_128_GCM_SHA256"}, kept);
	}
}
