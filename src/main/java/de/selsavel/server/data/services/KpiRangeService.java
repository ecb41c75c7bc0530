/*
 * Rates a KPI of an asset from range entities read through KpiRangeDAO and recording values read
 * through AttributeDAO, both in the project's realm. getLatestRangeValue first finds the newest
 * numeric value, then reuses getKpiRanges and picks the matching enabled range, falling back to
 * NO_RANGE.
 */
package de.selsavel.server.data.services;

import de.selsavel.server.data.mass.jpa.dao.AttributeDAO;
import de.selsavel.server.data.mass.jpa.dao.DAOs;
import de.selsavel.server.data.mass.jpa.dao.KpiRangeDAO;
import de.selsavel.server.data.mass.jpa.entities.AssetEntity;
import de.selsavel.server.data.mass.jpa.entities.CustomerProject;
import de.selsavel.server.data.mass.jpa.entities.KpiRangeEntity;
import de.selsavel.server.data.mass.jpa.entities.RecordingMetaDataEntity;
import de.selsavel.server.logic.kpi.AssetKPIRange;
import de.selsavel.server.logic.kpi.KpiRange;
import de.selsavel.server.logic.kpi.KpiRange.KpiRangeSeverity;
import de.selsavel.server.logic.kpi.KpiRangeValue;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import org.springframework.stereotype.Service;

/**
 * Reads the KPI ranges (thresholds) of assets and rates KPI values by them.
 */
@Service
public class KpiRangeService {

	/** The range of a value that lies in no enabled range. */
	private static final KpiRange NO_RANGE = new KpiRange() {
		@Override
		public KpiRangeSeverity getSeverity() {
			return KpiRangeSeverity.NONE;
		}

		@Override
		public boolean isEnabled() {
			return true;
		}
	};

	/** The asset's ranges for the KPI in the project, empty when it has none. */
	public Optional<AssetKPIRange> getKpiRanges(String kpiId, AssetEntity asset, CustomerProject project) {
		// The DAO returns every range of the asset in the project; only those whose KPI id matches
		// are kept.
		List<KpiRangeEntity> ranges = DAOs.with(KpiRangeDAO.class, project.getRealm(),
			dao -> dao.getAssetRangeEntities(project, asset)).stream()
			.filter(range -> kpiId.equals(range.getKpiId())).collect(Collectors.toList());
		// No matching range gives empty, never an AssetKPIRange with an empty list.
		return ranges.isEmpty() ? Optional.empty() : Optional.of(new AssetKPIRange(ranges));
	}

	/**
	 * The KPI's value in the asset's newest recording that has one, with the enabled range it
	 * lies in (limits included; the most severe when ranges overlap). A value in no enabled range
	 * gets a range of severity NONE. Empty when no recording has a value.
	 */
	public Optional<KpiRangeValue<Number>> getLatestRangeValue(String kpiId, AssetEntity asset, CustomerProject project) {
		// Filled by the DAO call below; findFirst takes the first recording in this list with a
		// numeric value, so the list's order decides which value counts as latest.
		List<RecordingMetaDataEntity> recordings = new ArrayList<>();
		Map<String, Map<RecordingMetaDataEntity, Object>> values = DAOs.with(AttributeDAO.class, project.getRealm(),
			dao -> dao.getRecordingAttributeValues(asset, project, List.of(kpiId), Integer.MAX_VALUE, recordings));
		Map<RecordingMetaDataEntity, Object> kpiValues = values.getOrDefault(kpiId, Map.of());
		// Recordings without a value map to null and those with a non-numeric one fail the
		// instance check; both are skipped.
		Optional<Number> latest = recordings.stream().map(kpiValues::get)
			.filter(Number.class::isInstance).map(Number.class::cast).findFirst();
		if (latest.isEmpty()) {
			return Optional.empty();
		}
		double value = latest.get().doubleValue();
		// Both limits are inclusive. min by severity takes the earliest enum constant, SEVERE
		// before MILD, so a value of 80 lying in an enabled MILD range 50 to 90 and an enabled
		// SEVERE range 75 to 100 is rated SEVERE.
		KpiRange range = getKpiRanges(kpiId, asset, project).map(AssetKPIRange::getRanges).orElse(List.of()).stream()
			.filter(r -> r.isEnabled() && r.getLowerLimit() <= value && value <= r.getUpperLimit())
			.min(Comparator.comparing(KpiRangeEntity::getSeverity))
			.<KpiRange>map(r -> r).orElse(NO_RANGE);
		return Optional.of(new KpiRangeValue<>(latest.get(), range));
	}
}
