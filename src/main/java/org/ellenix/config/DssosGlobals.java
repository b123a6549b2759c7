/*
 * Reads the settings once, when the class is first used, into one shared Properties object:
 * defaults first, then the optional file. Every lookup starts from a system property. The string
 * getters apply the caller's default when the key is missing, and the int and boolean getters
 * parse that string.
 */
package org.ellenix.config;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The settings. Defaults come from dssos.properties on the class path; a file named by the system
 * property "dssos.config" overrides them, and a system property of the same key overrides both.
 */
public final class DssosGlobals {
	private static final Logger LOGGER = LoggerFactory.getLogger(DssosGlobals.class);

	private static final Properties PROPERTIES = new Properties();

	static {
		// A missing resource gives a null stream, so the agent simply starts without defaults.
		try (InputStream in = DssosGlobals.class.getResourceAsStream("/dssos.properties")) {
			if (in != null) {
				PROPERTIES.load(in);
			}
		} catch (IOException e) {
			LOGGER.warn("Cannot read the default settings: {}", e.getMessage());
		}
		// Loading the file into the same object replaces the defaults key by key, and keys absent
		// from the file keep their default.
		String file = System.getProperty("dssos.config");
		if (file != null) {
			try (InputStream in = new FileInputStream(file)) {
				PROPERTIES.load(in);
			} catch (IOException e) {
				LOGGER.warn("Cannot read the settings file {}: {}", file, e.getMessage());
			}
		}
	}

	private DssosGlobals() {
	}

	public static String getProperty(final String key) {
		// Returns null when the key is neither a system property nor in the loaded settings.
		return System.getProperty(key, PROPERTIES.getProperty(key));
	}

	public static String getProperty(final String key, final String defaultValue) {
		String value = getProperty(key);
		return value == null ? defaultValue : value;
	}

	public static int getIntProperty(final String key, final int defaultValue) {
		try {
			// The default goes through the same parse, and trim accepts padded values, so " 7 "
			// gives 7 while "abc" logs a warning and gives the default.
			return Integer.parseInt(getProperty(key, Integer.toString(defaultValue)).trim());
		} catch (NumberFormatException e) {
			LOGGER.warn("Setting {} is not a number, using {}", key, defaultValue);
			return defaultValue;
		}
	}

	public static boolean getBooleanProperty(final String key, final boolean defaultValue) {
		// Any text other than "true", in any case, parses to false, so a value like "yes" yields
		// false rather than the default.
		return Boolean.parseBoolean(getProperty(key, Boolean.toString(defaultValue)).trim());
	}
}
