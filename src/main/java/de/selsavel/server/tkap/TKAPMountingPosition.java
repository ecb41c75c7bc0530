/*
 * Maps stored mounting-position identifiers to horizontal, vertical or an EMPTY placeholder and
 * gives each a translated label, with EMPTY labelled as an empty string without a translator
 * lookup.
 */
package de.selsavel.server.tkap;

import de.selsavel.server.UiTranslator;
import de.selsavel.server.assetmanagement.EntityType;

import java.util.stream.Stream;

public enum TKAPMountingPosition implements EntityType {
    EMPTY("sonotec:TKAPMountingPositionEmpty", ""),
    HORIZONTAL("sonotec:MountingPositionHorizontal", "assetdetails.tkap.position.horizontal"),
    VERTICAL("sonotec:MountingPositionVertical", "assetdetails.tkap.position.vertical");

    private final String url;
    private final String nameId;

    TKAPMountingPosition(String url, String nameId) {
        this.url = url;
        this.nameId = nameId;
    }
    /**
     * Exact, case-sensitive match on the identifier; an unknown or null identifier yields null,
     * not EMPTY.
     */
    public static TKAPMountingPosition fromUrl(String url) {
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
