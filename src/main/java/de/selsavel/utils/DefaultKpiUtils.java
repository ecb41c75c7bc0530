package de.selsavel.utils;

import de.selsavel.tools.FileTools;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Optional;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This Utility calculates the default kpi set for widgets based on asset class
 * and widget. KPIs can be set as default for assets for each widget.
 *
 * For now the default KPIs can only be set statically.
 */
public class DefaultKpiUtils {
    private static final Logger logger = LoggerFactory.getLogger(DefaultKpiUtils.class);

    /**
     * Shared prefix of attribute URLs; DBImportUtils builds its URLs from it too.
     */
    public static final String ATTRIBUTE_NAMESPACE = "st:";
    private static final String DEFAULT_KPI = ATTRIBUTE_NAMESPACE + "Leq";

    /**
     * Stays empty when loading fails, so every lookup then falls back to DEFAULT_KPI.
     */
    private HashMap<String, LinkedHashMap<String, Set<String>>> defaultKpis = new HashMap<>();

    public DefaultKpiUtils() {
        loadDefaultKpis();
    }

    private void loadDefaultKpis() {
        // Expected JSON shape: widget simple name, then asset type, then a set of KPI ids.
        Optional<DefaultKpis> defaults = FileTools.loadJson(
                getClass().getResourceAsStream("/sonotec-default-kpis.json"), DefaultKpis.class);
        if (defaults.isPresent()) {
            defaultKpis = defaults.get();
        } else {
            logger.error("could not load default KPIs!");
        }
    }

    /**
     * get the default set ('Set<String>') of kpi ids based on the widget and
     * asset.
     *
     * @param widgetSimpleName simple name of the widget
     * @param assetType type of the asset
     * @return the configured kpi ids or the default kpi
     */
    public Set<String> getDefaultKpis(String widgetSimpleName, String assetType) {
        // Without TKAP permission the configured sets are ignored and only "st:Leq" is returned. A
        // configured set is returned as stored, not copied.
        return PermissionUtils.canUseTKAP() && hasDefaultKpis(widgetSimpleName, assetType)
                ? defaultKpis.get(widgetSimpleName).get(assetType)
                : Collections.singleton(DEFAULT_KPI);
    }

    /**
     * checks wether a default KPI set is available for the given widget based on the
     * asset.
     *
     * @param widgetSimpleName simple name of the widget
     * @param assetType type of the asset
     * @return true if a default KPI set is configured
     */
    public boolean hasDefaultKpis(String widgetSimpleName, String assetType) {
        LinkedHashMap<String, Set<String>> widgetKpis = defaultKpis.get(widgetSimpleName);
        return widgetKpis != null && widgetKpis.containsKey(assetType);
    }

    /**
     * expansion of LinkedHashMap used as target type when loading the json
     * configuration.
     */
    private static class DefaultKpis extends LinkedHashMap<String, LinkedHashMap<String, Set<String>>> {}
}
