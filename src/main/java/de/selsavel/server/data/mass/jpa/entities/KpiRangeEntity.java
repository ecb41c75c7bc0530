/*
 * One alarm range for a KPI at an asset in a project, with a severity, an enabled flag and two
 * limits. A new range starts enabled with both limits at 0.0. The realm comes from the project,
 * and copy() reuses every field except the asset to create a new range.
 */
package de.selsavel.server.data.mass.jpa.entities;

import de.selsavel.server.logic.kpi.KpiRange;

import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.FetchType;
import jakarta.persistence.ManyToOne;

/**
 * An alarm range of one KPI at an asset in a project: values from the lower to the upper limit
 * have the range's severity. A new range is enabled.
 */
@Entity
public class KpiRangeEntity extends AbstractEntity implements KpiRange {

	@ManyToOne(fetch = FetchType.EAGER)
	private CustomerProject project;

	@ManyToOne(fetch = FetchType.EAGER)
	private AssetEntity asset;

	private String kpiId;

	/**
	 * Stored as the constant's name.
	 */
	@Enumerated(EnumType.STRING)
	private KpiRangeSeverity severity;

	/**
	 * JPA overwrites this default with the stored value when it loads a row.
	 */
	private boolean enabled = true;

	/**
	 * The lower and upper limits are set on their own; the setters do not compare them.
	 */
	private double lowerLimit;

	private double upperLimit;

	protected KpiRangeEntity() {
	}

	public KpiRangeEntity(CustomerProject project, AssetEntity asset, String kpiId, KpiRangeSeverity severity) {
		// project must not be null, since the realm is taken from it.
		super(project.getRealm());
		this.project = project;
		this.asset = asset;
		this.kpiId = kpiId;
		this.severity = severity;
	}

	public String getKpiId() {
		return kpiId;
	}

	@Override
	public KpiRangeSeverity getSeverity() {
		return severity;
	}

	@Override
	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public double getLowerLimit() {
		return lowerLimit;
	}

	public void setLowerLimit(double lowerLimit) {
		this.lowerLimit = lowerLimit;
	}

	public double getUpperLimit() {
		return upperLimit;
	}

	public void setUpperLimit(double upperLimit) {
		this.upperLimit = upperLimit;
	}

	/**
	 * A new, unsaved range with the same project, KPI, severity, state and limits on another asset.
	 */
	public KpiRangeEntity copy(AssetEntity toAsset) {
		// The copy's realm again comes from the project, not from toAsset, and its id of 0 makes
		// it insert a new row.
		KpiRangeEntity copy = new KpiRangeEntity(project, toAsset, kpiId, severity);
		copy.enabled = enabled;
		copy.lowerLimit = lowerLimit;
		copy.upperLimit = upperLimit;
		return copy;
	}
}
