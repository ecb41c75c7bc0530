/*
 * Copies an asset's KPI threshold ranges for the configuration set's project, either entity by
 * entity from another asset or through a JSON template string. RangeInfo holds the template's
 * snapshot of one range. getTemplateAttributeValue turns the loaded entities into RangeInfo
 * objects and serializes them with Gson, and applyTemplateAttributeValue parses that array back
 * and builds one new entity per element. Both write paths only add entities, through cDao's entity
 * manager.
 */
package de.selsavel.server.adapter;

import de.selsavel.server.data.attributes.RegisteredAttribute;
import de.selsavel.server.data.mass.jpa.dao.AbstractRealmDAO;
import de.selsavel.server.data.mass.jpa.dao.DAOs;
import de.selsavel.server.data.mass.jpa.dao.KpiRangeDAO;
import de.selsavel.server.data.mass.jpa.entities.AssetEntity;
import de.selsavel.server.data.mass.jpa.entities.ConfigurationSet;
import de.selsavel.server.data.mass.jpa.entities.CustomerProject;
import de.selsavel.server.data.mass.jpa.entities.KpiRangeEntity;
import de.selsavel.server.export.CopyActionAdapter;
import de.selsavel.server.logic.kpi.KpiRange;
import de.selsavel.sonotec.SonotecAttributes;
import de.selsavel.tools.FileTools;

import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

public class SonotecThresholdsCopyAdapter implements CopyActionAdapter<String> {
	
	/**
	 * Gson writes these private fields under their own names, so renaming one changes the JSON and
	 * stops older templates from filling it. With no no-argument constructor, Gson fills the
	 * fields directly when parsing, without calling the entity constructor.
	 */
	private static class RangeInfo {
		
		private String kpiId;
		
		private KpiRange.KpiRangeSeverity severity;
		
		private boolean enabled;
		
		private double lowerLimit;
		
		private double upperLimit;
		
		public RangeInfo(KpiRangeEntity re) {
			kpiId = re.getKpiId();
			severity = re.getSeverity();
			enabled = re.isEnabled();
			lowerLimit = re.getLowerLimit();
			upperLimit = re.getUpperLimit();
		}
		
		public KpiRangeEntity copyTo(CustomerProject project, AssetEntity toAsset) {
			KpiRangeEntity result = new KpiRangeEntity(project, toAsset, kpiId, severity);
			result.setEnabled(enabled);
			result.setLowerLimit(lowerLimit);
			result.setUpperLimit(upperLimit);
			return result;
		}
		
	}
	
	@Override
	public RegisteredAttribute getTemplateAttribute() {
		return SonotecAttributes.KPI_THRESHOLDS;
	}
	
	@Override
	public Optional<String> getTemplateAttributeValue(AssetEntity asset, ConfigurationSet configSet) {
		List<RangeInfo> ranges = DAOs
				.with(KpiRangeDAO.class, asset.getRealm(),
						rDao -> rDao.getAssetRangeEntities(configSet.getProject(), asset))
				.stream().map(RangeInfo::new).collect(Collectors.toList());
		
		// The value is always present, and an asset without ranges gives "[]". A single enabled
		// range from 2.0 to 5.0 becomes one array element with kpiId, severity, enabled true,
		// lowerLimit 2.0 and upperLimit 5.0.
		String result = FileTools.gson().toJson(ranges);
		return Optional.of(result);
	}
	
	@Override
	public boolean copy(AssetEntity fromAsset, AssetEntity toAsset, AbstractRealmDAO<?> cDao,
			ConfigurationSet configSet) {
		// Ranges are read in the source asset's realm, but the copies are persisted through cDao;
		// true is returned even when no range was found.
		List<KpiRangeEntity> entities = DAOs.with(KpiRangeDAO.class, fromAsset.getRealm(),
				rDao -> rDao.getAssetRangeEntities(configSet.getProject(), fromAsset));
		
		for (KpiRangeEntity re : entities) {
			/*
			 * Use copy method to clone the RangeEntity.
			 */
			KpiRangeEntity reCopy = re.copy(toAsset);
			cDao.getEm().persist(reCopy);
		}
		return true;
	}
	
	@Override
	public void applyTemplateAttributeValue(String templateValue, AssetEntity toAsset, AbstractRealmDAO<?> cDao,
			ConfigurationSet configSet) {
		RangeInfo[] ranges = FileTools.gson().fromJson(templateValue, RangeInfo[].class);
		for (RangeInfo re : ranges) {
			// The project for each new entity comes from the configuration set, not from the
			// template.
			KpiRangeEntity reCopy = re.copyTo(configSet.getProject(), toAsset);
			cDao.getEm().persist(reCopy);
		}
	}
	
	@Override
	public Class<String> getTemplateValueClass() {
		return String.class;
	}
}
