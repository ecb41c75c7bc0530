/*
 * Lists pipe nominal sizes, each pairing a stored identifier with a DN number and an inch label;
 * display text either joins both or picks one by measurement system.
 */
package de.selsavel.server.tkap;

import de.selsavel.server.MeasurementSystem;
import de.selsavel.server.assetmanagement.EntityType;

import java.util.Objects;
import java.util.stream.Stream;

public enum TKAPNominalSize implements EntityType {
    EMPTY("sonotec:TKAPNominalSizeEmpty", "", ""),
    DN8("sonotec:TKAPNominalSize8","8", "¼\""),
    DN10("sonotec:TKAPNominalSize10", "10", "⅜\""),
    DN15("sonotec:TKAPNominalSize15", "15", "½\""),
    DN20("sonotec:TKAPNominalSize20", "20", "¾\""),
    DN25("sonotec:TKAPNominalSize25", "25", "1\""),
    DN32("sonotec:TKAPNominalSize32", "32", "1 ¼\""),
    DN40("sonotec:TKAPNominalSize40", "40", "1 ½\""),
    DN50("sonotec:TKAPNominalSize50", "50", "2\""),
    DN65("sonotec:TKAPNominalSize60", "65", "2 ½\""),
    DN80("sonotec:TKAPNominalSize80", "80", "3\""),
    DN100("sonotec:TKAPNominalSize100", "100", "4\"");

    private final String url;
    private final String dn;
    private final String nps;

    TKAPNominalSize(String url, String dn, String nps) {
        this.url = url;
        this.dn = dn;
        this.nps = nps;
    }
    /**
     * Returns null, not EMPTY, when no identifier matches exactly.
     */
    public static TKAPNominalSize fromUrl(String url) {
        return Stream.of(values())
                .filter(app -> app.url.equals(url))
                .findAny().orElse(null);
    }

    public String getUrl() {
        return url;
    }

    public String getDn(){
        return dn;
    }

    public String getNps(){
        return nps;
    }

    public boolean hasValue(){
        // Only EMPTY carries this identifier, so only EMPTY reports no value.
        return !Objects.equals(url, "sonotec:TKAPNominalSizeEmpty");
    }

    public String getValue() {
        // DN25 gives 25 / 1 followed by the inch mark; EMPTY gives an empty string.
        return hasValue() ? dn + " / " + nps : "";
    }

    public String getValue(MeasurementSystem currentMs) {
        // Any system other than METRIC, null included, selects the inch label; EMPTY yields an
        // empty string either way.
        return currentMs == MeasurementSystem.METRIC ? dn : nps;
    }
}
