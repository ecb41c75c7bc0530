/*
 * Maps stored usage identifiers to their constants, EMPTY among them, and yields each constant's
 * translated label.
 */
package de.selsavel.server.tkap;

import de.selsavel.server.UiTranslator;
import de.selsavel.server.assetmanagement.EntityType;

import java.util.stream.Stream;

public enum TKAPUsage implements EntityType {
    EMPTY("sonotec:TKAPUsageEmpty", ""),
    STEAMDISTRIBUTIONPIPING("sonotec:TKAPUsagePiping", "assetdetails.tkap.usage.steamdistributionpiping"),
    STEAMHEATEDEQUIPMENT("sonotec:TKAPUsageSteamHeated", "assetdetails.tkap.usage.steamheatedequipment"),
    TRACERLINES("sonotec:TKAPUsageTracerLines", "assetdetails.tkap.usage.tracerlines"),
    POWERDRIVEEQUIPMENT("sonotec:TKAPUsagePowerDrive", "assetdetails.tkap.usage.powerdriveequipment");

    private final String url;
    private final String nameId;

    TKAPUsage(String url, String nameId) {
        this.url = url;
        this.nameId = nameId;
    }

    /**
     * Linear scan with exact string equality; no match, or a null argument, returns null.
     */
    public static TKAPUsage fromUrl(String url) {
        return Stream.of(values())
                .filter(app -> app.url.equals(url))
                .findAny().orElse(null);
    }

    public String getUrl() {
        return url;
    }

    @Override
    public String getName(UiTranslator t) {
        // EMPTY's key is empty, so it is answered with an empty string instead of a translator
        // lookup.
        if (nameId.isEmpty())
            return "";
        else
            return t.text(nameId);
    }
}
