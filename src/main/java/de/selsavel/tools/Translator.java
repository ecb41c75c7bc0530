/*
 * Loads the bundle once per instance, so every lookup shares its locale; the formatting variant
 * uses the plain lookup as its pattern.
 */
package de.selsavel.tools;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.ResourceBundle;

/**
 * Looks up texts by key in the "messages" resource bundle for one locale; arguments are filled in
 * with {@link MessageFormat}.
 */
public class Translator {

	private static final String BUNDLE = "messages";

	private final Locale locale;
	private final ResourceBundle bundle;

	protected Translator(Locale locale) {
		this.locale = locale;
		this.bundle = ResourceBundle.getBundle(BUNDLE, locale);
	}

	/**
	 * @throws java.util.MissingResourceException when the bundle has no such key
	 */
	public String text(String key) {
		return bundle.getString(key);
	}

	public String text(String key, Object... args) {
		// The text is parsed as a MessageFormat pattern, so single quotes act as escapes here but
		// not in text(key).
		return new MessageFormat(text(key), locale).format(args);
	}
}
