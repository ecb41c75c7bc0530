/*
 * Resolves stored connection-type identifiers to constants and turns a constant into display text
 * through the translator; EMPTY has an empty key, so it shows as an empty string and the
 * translator is never asked for it.
 */
package de.selsavel.server.tkap;

import de.selsavel.server.UiTranslator;
import de.selsavel.server.assetmanagement.EntityType;

import java.util.stream.Stream;

public enum TKAPConnectionType implements EntityType {
    EMPTY("sonotec:ConnectionTypeEmpty", ""),
    SCREWED_SOCKET("sonotec:ConnectionTypeScrewedSocket", "assetdetails.tkap.connection.screwedSocket"),
    FLANGED("sonotec:ConnectionTypeFlanged", "assetdetails.tkap.connection.flanged"),
    SOCKET_WELD("sonotec:ConnectionTypeSocketWeld", "assetdetails.tkap.connection.socketWeld"),
    BUTT_WELD("sonotec:ConnectionTypeButtWeld", "assetdetails.tkap.connection.buttWeld"),
    TRI_CLAMP("sonotec:ConnectionTypeTriClamp", "assetdetails.tkap.connection.triClamp");

    private final String url;
    private final String nameId;

    TKAPConnectionType(String url, String nameId) {
        this.url = url;
        this.nameId = nameId;
    }
    /**
     * Compares each constant's identifier exactly with the argument; if none matches, a null
     * argument included, the result is null rather than EMPTY, so callers must check for null.
     */
    public static TKAPConnectionType fromUrl(String url) {
        return Stream.of(values())
                .filter(app -> app.url.equals(url))
                .findAny().orElse(null);
    }

    public String getUrl() {
        return url;
    }

    @Override
    public String getName(UiTranslator t) {
        if(nameId.isEmpty())
            return "";
        else
            return t.text(nameId);
    }
}
