/*
 * A severity-carrying range, implemented by stored range entities and by a fallback.
 */
package de.selsavel.server.logic.kpi;

/**
 * A value range of a KPI with the severity a value inside it has.
 */
public interface KpiRange {

	KpiRangeSeverity getSeverity();

	boolean isEnabled();

	/**
	 * NONE is the severity of a value that lies in no alarm range.
	 */
	enum KpiRangeSeverity {
		/**
		 * Order matters: KpiRangeService picks the lowest, so SEVERE wins over MILD.
		 */
		SEVERE, MILD, NONE
	}
}
