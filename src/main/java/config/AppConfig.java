/*
 * Holds the program's settings in one instance built when the class loads. Each lookup checks Java
 * system properties first, then the values read from app.properties in the working directory, then
 * the caller's default. If the file cannot be read, the failure is logged and the file layer stays
 * empty, so lookups still fall back to system properties and defaults.
 */
package config;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The application's settings: Java system properties, then the optional file app.properties in
 * the working directory; a system property wins over the file.
 */
public final class AppConfig {

	private static final Logger logger = LoggerFactory.getLogger(AppConfig.class);
	/**
	 * Built during class initialization, so the file is read once and later edits are not seen. It
	 * comes after the logger because static fields initialize in order and the constructor may
	 * log.
	 */
	private static final AppConfig INSTANCE = new AppConfig(Path.of("app.properties"));

	private final Properties fileProperties = new Properties();

	private AppConfig(Path file) {
		if (Files.isRegularFile(file)) {
			try (InputStream in = Files.newInputStream(file)) {
				fileProperties.load(in);
			} catch (IOException e) {
				logger.warn("could not read {}", file.toAbsolutePath(), e);
			}
		}
	}

	public static AppConfig get() {
		return INSTANCE;
	}

	public String get(String key, String defaultValue) {
		// The file value, or the default, becomes System.getProperty's fallback, so a set system
		// property always wins: with -Dkey=a and key=b in the file, the result is "a".
		return System.getProperty(key, fileProperties.getProperty(key, defaultValue));
	}

	/** "true" (any case) is true, any other set value false. */
	public boolean get(String key, boolean defaultValue) {
		// The cast picks the String overload instead of recursing into this one, and the null
		// default marks a key set nowhere.
		String value = get(key, (String) null);
		// Trimming makes " TRUE " true; a set value such as "yes" gives false, not the default.
		return value == null ? defaultValue : Boolean.parseBoolean(value.trim());
	}
}
