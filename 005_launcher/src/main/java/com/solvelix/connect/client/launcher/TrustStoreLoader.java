package com.solvelix.connect.client.launcher;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.security.KeyStore;

import lombok.SneakyThrows;

import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;

/**
 * This class loads and saves the user-defined truststore, which is a keystore that contains trusted SSL certs.
 */
public class TrustStoreLoader {

	private static Logger logger = Logger.getLogger(TrustStoreLoader.class);
	/**
	 * Relative path, so it resolves against the working directory the launcher was started from.
	 */
	private static String trustStorePath = "data/truststore.jks";

	/**
	 * Load the user-defined truststore from disk, creating a blank one if it cannot be loaded.
	 * 
	 * @return the loaded truststore
	 */
	@SneakyThrows
	static KeyStore loadTrustStore() {
		KeyStore keyStore = null;
		FileInputStream in = null;

		// Create an empty truststore
		keyStore = KeyStore.getInstance(KeyStore.getDefaultType());

		try {
			// Try loading the user-defined truststore
			in = new FileInputStream(new File(trustStorePath));
			// The truststore is read and written with an empty password; the same value must be
			// used in saveTrustStore or the saved file will not load.
			keyStore.load(in, "".toCharArray());
		} catch (Exception e) {
			// Any failure, including a corrupt or unreadable file, ends up here, and the existing
			// file is then overwritten with an empty truststore.
			logger.error("User-defined truststore not found, creating...", e);
			// Load a blank keystore
			keyStore.load(null, null);
			// Save the blank keystore
			saveTrustStore(keyStore);
		} finally {
			IOUtils.closeQuietly(in);
		}

		return keyStore;
	}

	/**
	 * Failures are logged and swallowed, so callers cannot tell whether the truststore reached
	 * disk.
	 */
	static void saveTrustStore(KeyStore trustStore) {
		FileOutputStream out = null;

		try {
			out = new FileOutputStream(new File(trustStorePath));
			trustStore.store(out, "".toCharArray());
		} catch (Exception e) {
			logger.error("Unable to update user-defined truststore at " + trustStorePath + ".", e);
		} finally {
			IOUtils.closeQuietly(out);
		}
	}

}
