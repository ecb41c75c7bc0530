/*
 * Fixes the Translator's locale at construction; the no-argument form reads the JVM default locale
 * once.
 */
package de.selsavel.server;

import de.selsavel.tools.Translator;

import java.util.Locale;

/**
 * The translator for texts shown to the user, in the user's locale (the default locale unless
 * one is given).
 */
public class UiTranslator extends Translator {

	public UiTranslator() {
		this(Locale.getDefault());
	}

	public UiTranslator(Locale locale) {
		super(locale);
	}
}
