/*
 * Creates assets in one configuration set through the ConfigurationDAO it holds, whose realm also
 * owns each new asset. Persisting the asset, linking it ATTACHED to its parent and applying
 * template values all happen inside one DAO transaction. Template values are read through an
 * AttributeDAO of the same realm, one adapter at a time.
 */
package de.selsavel.server.assetmanagement;

import de.selsavel.server.data.mass.jpa.dao.AttributeDAO;
import de.selsavel.server.data.mass.jpa.dao.ConfigurationDAO;
import de.selsavel.server.data.mass.jpa.dao.DAOs;
import de.selsavel.server.data.mass.jpa.entities.AssetEntity;
import de.selsavel.server.data.mass.jpa.entities.AssetToAssetConfigurationItem;
import de.selsavel.server.data.mass.jpa.entities.ConfigurationSet;
import de.selsavel.server.data.mass.jpa.entities.TemplateEntity;
import de.selsavel.server.export.CopyActionAdapter;
import de.selsavel.type.PropertyValue;

import java.util.Optional;
import java.util.ServiceLoader;
import java.util.UUID;

/**
 * Changes the asset tree of a project's configuration set through the given DAO.
 */
public class ProjectAssetTreeTransformer {

	private final ConfigurationDAO dao;

	public ProjectAssetTreeTransformer(ConfigurationDAO dao) {
		this.dao = dao;
	}

	/**
	 * Persists a new asset of the type, ATTACHED to parent (null: the project root) in the
	 * configuration set. With a template, each template value found for a
	 * {@link CopyActionAdapter} is applied to the new asset, in the same transaction.
	 *
	 * @param uuid the new asset's UUID, a random one when empty
	 */
	public AssetEntity addNewChildAsset(String name, AssetEntity parent, EntityType type, ConfigurationSet config,
		TemplateEntity template, Optional<String> uuid) {
		// An empty Optional gives a random UUID, so callers pass a value only to keep a known
		// identity.
		AssetEntity asset = new AssetEntity(uuid.orElseGet(() -> UUID.randomUUID().toString()), name, dao.getRealm());
		asset.addTypes(type);
		dao.inTransaction(em -> {
			// The asset is persisted before the link item that refers to it is merged.
			em.persist(asset);
			em.merge(new AssetToAssetConfigurationItem(asset, PropertyValue.ATTACHED, config, parent));
			if (template != null) {
				// Each adapter found by ServiceLoader gets a chance; adapters with no template
				// value are skipped.
				ServiceLoader.load(CopyActionAdapter.class).forEach(adapter -> applyTemplate(adapter, template, asset, config));
			}
		});
		return asset;
	}

	/**
	 * The type parameter ties the value read with the adapter's value class to the adapter's apply
	 * call, so no cast is needed.
	 */
	private <V> void applyTemplate(CopyActionAdapter<V> adapter, TemplateEntity template, AssetEntity asset, ConfigurationSet config) {
		DAOs.with(AttributeDAO.class, dao.getRealm(),
			aDao -> aDao.getAttributeValue(template, config, adapter.getTemplateAttribute(), adapter.getTemplateValueClass()))
			.ifPresent(value -> adapter.applyTemplateAttributeValue(value, asset, dao, config));
	}
}
