/*
 * Answers questions about assets within one configuration set, either with JPQL through the
 * injected EntityManager or through a ConfigurationDAO of the set's realm. getAssetIds runs one
 * query filtered by both ids. getAssetPathNames loads both entities, then climbs from the asset to
 * the top, with parent following one ATTACHED asset-to-asset link per step.
 */
package de.selsavel.server.data.services;

import de.selsavel.server.data.mass.jpa.dao.ConfigurationDAO;
import de.selsavel.server.data.mass.jpa.dao.ConfigurationDAO.AssetQueryWrapper;
import de.selsavel.server.data.mass.jpa.dao.DAOs;
import de.selsavel.server.data.mass.jpa.entities.AssetEntity;
import de.selsavel.server.data.mass.jpa.entities.AssetIdEntity;
import de.selsavel.server.data.mass.jpa.entities.AssetToAssetConfigurationItem;
import de.selsavel.server.data.mass.jpa.entities.ConfigurationSet;
import de.selsavel.server.data.mass.jpa.entities.EntityId;
import de.selsavel.type.PropertyValue;

import jakarta.persistence.EntityManager;
import jakarta.persistence.PersistenceContext;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

import org.springframework.stereotype.Service;

/**
 * Reads assets in the asset tree of a configuration set: their codes and their place in the tree.
 */
@Service
public class AssetService {

	@PersistenceContext
	private EntityManager em;

	/** The asset codes the asset has in the configuration set. */
	public Collection<AssetIdEntity> getAssetIds(EntityId<ConfigurationSet> config, EntityId<AssetEntity> asset) {
		// An asset without codes in this set gives an empty list, not an error.
		return em.createQuery("select a from AssetIdEntity a where a.configSet.id = :config and a.asset.id = :asset",
			AssetIdEntity.class).setParameter("config", config.getId()).setParameter("asset", asset.getId()).getResultList();
	}

	/**
	 * The default names of the assets from the top of the tree down to the asset itself, following
	 * the ATTACHED links upward. Empty when the configuration set or the asset is unknown.
	 */
	public List<String> getAssetPathNames(EntityId<ConfigurationSet> config, EntityId<AssetEntity> asset) {
		ConfigurationSet configSet = em.find(ConfigurationSet.class, config.getId());
		AssetEntity start = em.find(AssetEntity.class, asset.getId());
		if (configSet == null || start == null) {
			return List.of();
		}
		List<String> names = new ArrayList<>();
		// Names are collected from the asset upward, so the asset comes first until the list is
		// reversed below; e.g. pump attached to line attached to plant collects [pump, line,
		// plant] and returns [plant, line, pump].
		DAOs.consumeWith(ConfigurationDAO.class, configSet.getRealm(), dao -> {
			// The loop stops at the first asset that has no ATTACHED link upward.
			for (AssetEntity current = start; current != null; current = parent(dao, configSet, current)) {
				names.add(current.getDefaultName());
			}
		});
		Collections.reverse(names);
		return names;
	}

	/**
	 * The asset is required as the link's subject and the link's object asset is taken as its
	 * parent; only the first link found is used, and null means the asset is at the top.
	 */
	private static AssetEntity parent(ConfigurationDAO dao, ConfigurationSet configSet, AssetEntity asset) {
		Optional<AssetToAssetConfigurationItem> link = dao.getAssetToAssetItems(configSet, AssetQueryWrapper.require(asset),
			PropertyValue.ATTACHED, AssetQueryWrapper.any()).findFirst();
		return link.map(AssetToAssetConfigurationItem::getObjectAsset).orElse(null);
	}
}
