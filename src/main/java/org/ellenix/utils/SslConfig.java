package org.ellenix.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.KeyStoreException;

import org.ellenix.config.DssosGlobals;

/**
 * The agent's keystore: the file named by the setting "keystore.file", opened with
 * "keystore.password", and created empty when it is missing.
 */
public final class SslConfig {

	private static KeyStore keyStore;

	private SslConfig() {
	}

	/**
	 * @return the password of the keystore and of its keys
	 */
	public static String getPassword() {
		return DssosGlobals.getProperty("keystore.password", "changeit");
	}

	/**
	 * @return the loaded keystore
	 * @throws KeyStoreException
	 *             if the keystore cannot be read
	 * @throws IOException
	 *             if the file cannot be read
	 */
	public static synchronized KeyStore getKeyStore() throws KeyStoreException, IOException {
		if (keyStore == null) {
			final KeyStore ks = KeyStore.getInstance(KeyStore.getDefaultType());
			final File file = getFile();
			try {
				if (file.exists()) {
					try (InputStream in = new FileInputStream(file)) {
						ks.load(in, getPassword().toCharArray());
					}
				} else {
					ks.load(null, null);
				}
			} catch (GeneralSecurityException e) {
				throw new KeyStoreException("Cannot load keystore " + file + ": " + e.getMessage(), e);
			}
			keyStore = ks;
			if (!file.exists()) {
				save();
			}
		}
		return keyStore;
	}

	/**
	 * Writes the keystore to its file.
	 *
	 * @throws KeyStoreException
	 *             if the keystore cannot be written
	 * @throws IOException
	 *             if the file cannot be written
	 */
	public static synchronized void save() throws KeyStoreException, IOException {
		final File file = getFile();
		if (file.getAbsoluteFile().getParentFile() != null) {
			file.getAbsoluteFile().getParentFile().mkdirs();
		}
		try (OutputStream out = new FileOutputStream(file)) {
			getKeyStore().store(out, getPassword().toCharArray());
		} catch (GeneralSecurityException e) {
			throw new KeyStoreException("Cannot save keystore " + file + ": " + e.getMessage(), e);
		}
	}

	private static File getFile() {
		return new File(DssosGlobals.getProperty("keystore.file", "agent.keystore"));
	}
}
