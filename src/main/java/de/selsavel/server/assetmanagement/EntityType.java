/*
 * Gives asset types a URL as their identity. The name is the URL unless an implementation
 * overrides the Translator overload.
 */
package de.selsavel.server.assetmanagement;

import de.selsavel.server.UiTranslator;
import de.selsavel.tools.Translator;

/**
 * A type an asset can have, identified by its URL.
 */
public interface EntityType {

	String getUrl();

	default String getName(Translator translator) {
		return getUrl();
	}

	default String getName(UiTranslator translator) {
		// The cast picks the Translator overload; without it the call would recurse into itself.
		return getName((Translator) translator);
	}

	enum FixedEntityType implements EntityType {
		FOLDER("selsavel:Folder"),
		MeasurementLocation("selsavel:MeasurementLocation");

		private final String url;

		FixedEntityType(String url) {
			this.url = url;
		}

		@Override
		public String getUrl() {
			return url;
		}
	}
}
