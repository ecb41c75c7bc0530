/*
 * Lists the ways a confirmation can be made. Each constant carries a URL identifier used for
 * storage and a translation key for its display name, and fromUrl maps a stored URL back to its
 * constant.
 */
package de.selsavel.server;

import de.selsavel.server.assetmanagement.EntityType;

import java.util.Optional;
import java.util.stream.Stream;

public enum ConfirmationMethod implements EntityType {

    NONE("sonotec:ConfirmationMethodNone", "confirmationMethod.st.none"),
    SCAN("sonotec:ConfirmationMethodScan", "confirmationMethod.st.scan"),
    VISUAL("sonotec:ConfirmationMethodVisual", "confirmationMethod.st.visual");

    private String url;
    private String nameId;

    ConfirmationMethod(String url, String nameId) {
	this.url = url;
	this.nameId = nameId;
    }

    /**
     * Searches all constants in turn; an unknown or null URL gives an empty Optional instead of an
     * exception.
     */
    public static Optional<ConfirmationMethod> fromUrl(String url) {
	return Stream.of(values()).filter(app -> app.url.equals(url)).findAny();
    }

    @Override
    public String getUrl() {
	return this.url;
    }

    public String getName(UiTranslator translator) {
	return translator.text(this.nameId);
    }
}
