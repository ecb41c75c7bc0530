/*
 * Reads KPI definitions from the bundled JSON resource and offers lookups over them by KPI id or
 * category: category, default unit, display color and config. It can also register each KPI as a
 * Double attribute in a project's realm. Every lookup starts from getKpiTable, which parses the
 * resource again on each call, so no state is shared between calls.
 */
package de.selsavel.sonotec;

import de.selsavel.server.data.mass.jpa.dao.AttributeDAO;
import de.selsavel.server.data.mass.jpa.dao.DAOs;
import de.selsavel.server.data.mass.jpa.entities.CustomerProject;
import de.selsavel.server.data.mass.jpa.entities.attributes.AttributeEntity;
import de.selsavel.tools.FileTools;
import de.selsavel.type.PropertyUnit;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

public class SonotecKPIs {

  private SonotecKPIs() {
  }

  public static SonotecKpiTable getKpiTable() {
    // A failed or empty load gives an empty table, so every lookup then returns empty maps, empty
    // lists or its fallback value.
    return FileTools.loadJson(SonotecAttributes.class.getResourceAsStream("/sonotec-kpis.json"), SonotecKpiTable.class)//
        .orElse(new SonotecKpiTable());
  }

  public static Map<String, String> getKpiCategories() {
    return getKpiTable()//
        .entrySet()//
        .stream()//
        .flatMap(entry -> entry.getValue().stream())//
        .collect(HashMap::new, (m, v) -> m.put(v.getKpi(), v.getCategory()), HashMap::putAll);
  }

  public static Map<String, PropertyUnit> getKpiDefaultUnits() {
    return getKpiTable()//
        .entrySet()//
        .stream()//
        .flatMap(entry -> entry.getValue().stream())//
        .collect(HashMap::new, (m, v) -> m.put(v.getKpi(), v.getUnit()), HashMap::putAll);
  }

  /**
   * Categories are compared with Objects.equals, so passing null matches configs that have no
   * category.
   */
  public static List<KpiConfig> getKpisForCategory(String category) {
    return getKpiTable()//
        .entrySet()//
        .stream()//
        .flatMap(entry -> entry.getValue().stream())//
        .filter(kpi -> Objects.equals(kpi.getCategory(), category))//
        .collect(Collectors.toList());
  }

  public static Optional<KpiConfig> getKpiConfigFromKpiId(String kpiId) {
    return getKpiTable()//
        .entrySet()//
        .stream()//
        .flatMap(entry -> entry.getValue().stream())//
        .filter(kpi -> Objects.equals(kpi.getKpi(), kpiId))//
        .findAny();

  }

  public static String getDisplayColorForKpi(String kpiId) {
    return getKpiConfigFromKpiId(kpiId)//
        .map(KpiConfig::getDisplayColorForDarkTheme)//
        .orElse("FFFFFF");
  }

  public static String getDisplayColorForKpi(String kpiId, boolean useDarkTheme) {
    var config = getKpiConfigFromKpiId(kpiId);
    var color = config.map(kpiConfig -> useDarkTheme ? kpiConfig.getDisplayColorForDarkTheme() : kpiConfig.getDisplayColorForLightTheme());
    return color.orElse("FFFFFF");
  }

  public static PropertyUnit getUnitForKPI(String kpiId) {
    return getKpiConfigFromKpiId(kpiId)//
        .map(KpiConfig::getUnit)//
        .orElse(PropertyUnit.None);
  }

  public static void registerKpis(CustomerProject project) {
    SonotecKpiTable kpiTable = getKpiTable();

    // Runs in a single transaction, so KPI attributes and the fixed SonotecAttributes are created
    // together.
    DAOs.with(AttributeDAO.class, project.getRealm(), aDao -> aDao.inTransaction(em -> {
      for (Set<KpiConfig> kpis : kpiTable.values()) {
        for (KpiConfig kpiConfig : kpis) {
          // check if already exists
          Optional<AttributeEntity> optAttr = aDao.getAttribute(kpiConfig.getKpi());
          if (optAttr.isEmpty()) {
            // New KPI attributes are always typed as Double, whatever unit the config declares.
            em.persist(new AttributeEntity(kpiConfig.getKpi(), Double.class, aDao.getRealm()));
          }
        }
      }
      for (var attribute : SonotecAttributes.values()) {
        aDao.getOrCreateAttribute(attribute);
      }
    }));
  }

  /**
   * Filled from the JSON through its setters. The light and dark colors are stored as plain
   * strings.
   */
  public static class KpiConfig {
    private String kpi;
    private PropertyUnit unit;
    private String category;
    private String darkThemeColor;
    private String lightThemeColor;

    public String getKpi() {
      return kpi;
    }

    public void setKpi(String kpi) {
      this.kpi = kpi;
    }

    public String getCategory() {
      return category;
    }

    public void setCategory(String category) {
      this.category = category;
    }

    public PropertyUnit getUnit() {
      return unit;
    }

    public void setUnit(PropertyUnit unit) {
      this.unit = unit;
    }

    public String getDisplayColorForDarkTheme() {
      return darkThemeColor;
    }

    public void setDisplayColorForDarkTheme(String darkThemeColor) {
      this.darkThemeColor = darkThemeColor;
    }

    public String getDisplayColorForLightTheme() {
      return lightThemeColor;
    }

    public void setDisplayColorForLightTheme(String lightThemeColor) {
      this.lightThemeColor = lightThemeColor;
    }

    @Override
    public boolean equals(Object o) {
      if (this == o)
        return true;
      if (o == null)
        return false;
      // Requires the exact same class, so a subclass instance is never equal to a KpiConfig.
      if (getClass() != o.getClass())
        return false;
      KpiConfig other = (KpiConfig) o;
      return Objects.equals(this.kpi, other.kpi)//
          && Objects.equals(this.unit, other.unit)//
          && Objects.equals(this.category, other.category)//
          && Objects.equals(this.darkThemeColor, other.darkThemeColor)//
          && Objects.equals(this.lightThemeColor, other.lightThemeColor);
    }

    @Override
    public int hashCode() {
      // Uses the same five fields as equals, so two configs that share a KPI id but differ in
      // color count as different set members.
      return Objects.hash(kpi, unit, category, darkThemeColor, lightThemeColor);
    }

    @Override
    public String toString() {
      return "KpiKonfig [id=" + kpi + ", unit=" + unit + ", category=" + category //
          + ", darkThemeColor=" + darkThemeColor + ", lightThemeColor=" + lightThemeColor + "]";
    }

  }

  /**
   * Table of KPI configurations, grouped under string keys.
   */
  public static class SonotecKpiTable extends LinkedHashMap<String, LinkedHashSet<KpiConfig>> {

    private static final long serialVersionUID = -8633458709331456565L;

  }
}
