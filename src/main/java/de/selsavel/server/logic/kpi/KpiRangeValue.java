/*
 * Pairs a KPI value, kept in its own Number type, with the range it was rated by, possibly a NONE
 * fallback.
 */
package de.selsavel.server.logic.kpi;

/**
 * A KPI value together with the range it lies in.
 */
public class KpiRangeValue<N extends Number> {

	private final N value;
	private final KpiRange range;

	public KpiRangeValue(N value, KpiRange range) {
		this.value = value;
		this.range = range;
	}

	public KpiRange getRange() {
		return range;
	}
}
