/*
 * Scans the asset's range list once per severity and keeps the lower limit of the first enabled
 * range with that severity.
 */
package de.selsavel.server.logic.assetEvaluation;

import de.selsavel.server.data.mass.jpa.entities.KpiRangeEntity;
import de.selsavel.server.logic.kpi.AssetKPIRange;
import de.selsavel.server.logic.kpi.KpiRange.KpiRangeSeverity;

/**
 * Reduces an asset's KPI ranges to the two single limits a device shows: the value from which on
 * the KPI is a warning and the one from which on it is an error.
 */
public final class SingleValueKPILimitHelper {

	private SingleValueKPILimitHelper() {
	}

	/** The warning and error limits; NaN when there is no such enabled range. */
	public static final class SingleValueKPILimits {
		private final double warn;
		private final double error;

		SingleValueKPILimits(double warn, double error) {
			this.warn = warn;
			this.error = error;
		}

		public double getWarn() {
			return warn;
		}

		public double getError() {
			return error;
		}
	}

	/** Warn is the lower limit of the enabled MILD range, error that of the enabled SEVERE one. */
	public static SingleValueKPILimits getSingleValueLimits(AssetKPIRange ranges) {
		return new SingleValueKPILimits(lowerLimit(ranges, KpiRangeSeverity.MILD), lowerLimit(ranges, KpiRangeSeverity.SEVERE));
	}

	private static double lowerLimit(AssetKPIRange ranges, KpiRangeSeverity severity) {
		// Only the first enabled match counts, in list order; e.g. enabled MILD 50 to 80 and
		// SEVERE 80 to 120 give warn 50 and error 80, and with no enabled SEVERE range error is
		// NaN, which compares false with every number.
		return ranges.getRanges().stream()
			.filter(range -> range.isEnabled() && range.getSeverity() == severity)
			.mapToDouble(KpiRangeEntity::getLowerLimit).findFirst().orElse(Double.NaN);
	}
}
