/*
 * Wraps one asset's range entities for one KPI in an immutable list.
 */
package de.selsavel.server.logic.kpi;

import de.selsavel.server.data.mass.jpa.entities.KpiRangeEntity;

import java.util.List;

/**
 * The KPI ranges (thresholds) one asset has for one KPI.
 */
public class AssetKPIRange {

	private final List<KpiRangeEntity> ranges;

	public AssetKPIRange(List<KpiRangeEntity> ranges) {
		// List.copyOf keeps later changes to the caller's list out of here and rejects null
		// elements with an exception.
		this.ranges = List.copyOf(ranges);
	}

	public List<KpiRangeEntity> getRanges() {
		return ranges;
	}

	/** The KPI is watched when at least one of its ranges is enabled. */
	public boolean isEnabled() {
		return ranges.stream().anyMatch(KpiRangeEntity::isEnabled);
	}
}
