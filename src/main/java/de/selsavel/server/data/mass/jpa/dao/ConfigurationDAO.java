/*
 * Queries and edits the asset-to-asset items of configuration sets, and looks up assets by URL.
 * AssetQueryWrapper describes each side of an item so that one query can match any asset, one
 * given asset, or no asset on that side.
 */
package de.selsavel.server.data.mass.jpa.dao;

import de.selsavel.server.data.mass.jpa.entities.AssetEntity;
import de.selsavel.server.data.mass.jpa.entities.AssetToAssetConfigurationItem;
import de.selsavel.server.data.mass.jpa.entities.ConfigurationSet;
import de.selsavel.server.data.mass.jpa.entities.CustomerManager;
import de.selsavel.type.PropertyValue;

import java.util.Optional;
import java.util.stream.Stream;

/**
 * Reads and changes the asset tree of configuration sets and finds assets.
 */
public class ConfigurationDAO extends AbstractRealmDAO<ConfigurationSet> {

	public ConfigurationDAO(CustomerManager realm) {
		super(realm);
	}

	/**
	 * Selects the subject or object side of a tree item: any asset, or one asset (null for the
	 * project root).
	 */
	public static final class AssetQueryWrapper {

		/**
		 * When true, the side is not filtered at all.
		 */
		private final boolean any;

		/**
		 * Null together with any false stands for the project root, meaning a null asset on that
		 * side.
		 */
		private final AssetEntity asset;

		private AssetQueryWrapper(boolean any, AssetEntity asset) {
			this.any = any;
			this.asset = asset;
		}

		public static AssetQueryWrapper any() {
			return new AssetQueryWrapper(true, null);
		}

		public static AssetQueryWrapper require(AssetEntity asset) {
			return new AssetQueryWrapper(false, asset);
		}

		private String condition(String path, String parameter) {
			if (any) {
				return "";
			}
			// Example: require(null) on subjectAsset gives " and i.subjectAsset is null";
			// require(a) gives " and i.subjectAsset.id = :subject".
			return asset == null ? " and i." + path + " is null" : " and i." + path + ".id = :" + parameter;
		}
	}

	public Stream<AssetToAssetConfigurationItem> getAssetToAssetItems(ConfigurationSet config, AssetQueryWrapper subject,
		PropertyValue property, AssetQueryWrapper object) {
		var query = getEm().createQuery("select i from AssetToAssetConfigurationItem i"
			+ " where i.configSet.id = :config and i.property = :property"
			+ subject.condition("subjectAsset", "subject") + object.condition("objectAsset", "object") + " order by i.id",
			AssetToAssetConfigurationItem.class).setParameter("config", config.getId()).setParameter("property", property);
		// These bindings mirror condition: a parameter is bound only when its fragment was added.
		if (!subject.any && subject.asset != null) {
			query.setParameter("subject", subject.asset.getId());
		}
		if (!object.any && object.asset != null) {
			query.setParameter("object", object.asset.getId());
		}
		// The list is loaded in full before it is streamed, so the stream does not depend on the
		// query staying open.
		return query.getResultList().stream();
	}

	/**
	 * Removes the tree items of the configuration set in which the asset is subject or object.
	 */
	public void removeItems(AssetEntity asset, ConfigurationSet config) {
		// Matches the asset on either side and removes every match in one transaction.
		inTransaction(em -> query("select i from AssetToAssetConfigurationItem i where i.configSet.id = :config"
			+ " and (i.subjectAsset.id = :asset or i.objectAsset.id = :asset)", AssetToAssetConfigurationItem.class,
			"config", config.getId(), "asset", asset.getId()).getResultList().forEach(em::remove));
	}

	public Optional<AssetEntity> getAsset(String url) {
		// No realm filter and no ordering, so if several assets share a URL, which one comes back
		// is up to the database.
		return query("select a from AssetEntity a where a.url = :url", AssetEntity.class, "url", url).getResultStream()
			.findFirst();
	}
}
