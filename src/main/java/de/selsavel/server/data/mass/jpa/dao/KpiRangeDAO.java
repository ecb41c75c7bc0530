/*
 * Loads the KPI ranges stored for an asset within a project.
 */
package de.selsavel.server.data.mass.jpa.dao;

import de.selsavel.server.data.mass.jpa.entities.AssetEntity;
import de.selsavel.server.data.mass.jpa.entities.CustomerManager;
import de.selsavel.server.data.mass.jpa.entities.CustomerProject;
import de.selsavel.server.data.mass.jpa.entities.KpiRangeEntity;

import java.util.List;

/**
 * Reads the KPI alarm ranges of assets.
 */
public class KpiRangeDAO extends AbstractRealmDAO<KpiRangeEntity> {

	public KpiRangeDAO(CustomerManager realm) {
		super(realm);
	}

	/**
	 * All ranges of the asset in the project, in the order they were stored.
	 */
	public List<KpiRangeEntity> getAssetRangeEntities(CustomerProject project, AssetEntity asset) {
		// Ordered by id, which is the order the ranges were stored in.
		return query("select r from KpiRangeEntity r where r.project.id = :project and r.asset.id = :asset order by r.id",
			KpiRangeEntity.class, "project", project.getId(), "asset", asset.getId()).getResultList();
	}
}
