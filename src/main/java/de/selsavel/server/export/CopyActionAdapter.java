/*
 * Defines what one adapter does for one kind of setting: copy it directly between assets, read it
 * out as a typed template value, and write such a value onto an asset. getTemplateValueClass gives
 * V as a Class object, because the type parameter is erased at run time.
 */
package de.selsavel.server.export;

import de.selsavel.server.data.attributes.RegisteredAttribute;
import de.selsavel.server.data.mass.jpa.dao.AbstractRealmDAO;
import de.selsavel.server.data.mass.jpa.entities.AssetEntity;
import de.selsavel.server.data.mass.jpa.entities.ConfigurationSet;

import java.util.Optional;

/**
 * Copies one kind of asset setting from asset to asset, and stores it in and applies it from an
 * asset template (as the value of the template attribute). Implementations are found with
 * {@link java.util.ServiceLoader}. The DAO methods run inside the DAO's open transaction.
 *
 * @param <V> the class of the template value
 */
public interface CopyActionAdapter<V> {

	/** The attribute under which a template holds this setting. */
	RegisteredAttribute getTemplateAttribute();

	Class<V> getTemplateValueClass();

	/** The setting of the asset as a template value, empty when it has none. */
	Optional<V> getTemplateAttributeValue(AssetEntity asset, ConfigurationSet configSet);

	/** Copies the setting; false when the source has nothing to copy. */
	boolean copy(AssetEntity fromAsset, AssetEntity toAsset, AbstractRealmDAO<?> dao, ConfigurationSet configSet);

	/**
	 * Writes a value of the kind getTemplateAttributeValue returns onto toAsset within the given
	 * configuration set.
	 */
	void applyTemplateAttributeValue(V templateValue, AssetEntity toAsset, AbstractRealmDAO<?> dao, ConfigurationSet configSet);
}
