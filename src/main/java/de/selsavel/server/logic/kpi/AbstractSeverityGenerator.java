/*
 * Holds no rating logic itself; subclasses implement SeverityGenerator and return KPISeverity
 * values, whose priority class carries the asset's rating.
 */
package de.selsavel.server.logic.kpi;

import de.selsavel.server.data.mass.jpa.entities.AssetEntity;
import de.selsavel.server.types.PriorityClass;

/**
 * Base of the severity generators, holding the result type they share.
 */
public abstract class AbstractSeverityGenerator implements SeverityGenerator {

	/**
	 * The rating of one asset by one KPI: its priority class, whether the KPI's ranges are
	 * enabled, and the latest value with its range (null when there is none).
	 */
	public static class KPISeverity {
		private final String kpi;
		private final AssetEntity asset;
		private final PriorityClass priorityClass;
		private final boolean enabled;
		private final KpiRangeValue<Number> rangeValue;

		/**
		 * Stores the arguments as given, without checks; rangeValue may be null.
		 */
		public KPISeverity(String kpi, AssetEntity asset, PriorityClass priorityClass, boolean enabled,
			KpiRangeValue<Number> rangeValue) {
			this.kpi = kpi;
			this.asset = asset;
			this.priorityClass = priorityClass;
			this.enabled = enabled;
			this.rangeValue = rangeValue;
		}

		public String getKpi() {
			return kpi;
		}

		public PriorityClass getPriorityClass() {
			return priorityClass;
		}
	}
}
