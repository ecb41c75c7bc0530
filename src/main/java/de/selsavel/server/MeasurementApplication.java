/*
 * Lists the measurement applications, each with a URL identifier used for storage and a
 * translation key for its display name. fromUrl maps a stored URL back to its constant, and
 * getName resolves the key through the given UiTranslator.
 */
package de.selsavel.server;

import de.selsavel.server.assetmanagement.EntityType;

import java.util.stream.Stream;

public enum MeasurementApplication implements EntityType {

    MACHINE_CHECK("sonotec:MachineCheck", "measurementApplication.st.machineCheck"), //
    STEAMTRAP_CHECK("sonotec:SteamTrapCheck", "measurementApplication.st.steamTrapTesting"), //
    LEAKAGE_CHECK("sonotec:LeakageCheck", "measurementApplication.st.leakDetection"), //
    ELECTRIC_CHECK("sonotec:ElectricCheck", "measurementApplication.st.electricalInspection"), //
    LUBRICATION("sonotec:Lubrication", "measurementApplication.st.lubrication"), //
    BEARING_CHECK("sonotec:BearingCheck", "measurementApplication.st.bearingInspection"), //
    VALVE_CHECK("sonotec:ValveCheck", "measurementApplication.st.valveTesting"), //
    TIGHTNESS_CHECK("sonotec:TightnessCheck", "measurementApplication.st.tightnessTesting"), //
    MISCELLANEOUS("sonotec:Miscellaneous", "measurementApplication.st.miscellaneous");

    private String url;
    private String nameId;

    MeasurementApplication(String url, String nameId) {
	this.url = url;
	this.nameId = nameId;
    }

    /**
     * Unlike the other URL lookups here, this returns null, not an empty Optional, for an unknown
     * or null URL. getApplicationOfMeasurement wraps the result with Optional.ofNullable.
     */
    public static MeasurementApplication fromUrl(String url) {
	return Stream.of(values()).filter(app -> app.url.equals(url)).findAny().orElse(null);
    }

    @Override
    public String getUrl() {
	return this.url;
    }

    public String getName(UiTranslator translator) {
	return translator.text(this.nameId);
    }
}
