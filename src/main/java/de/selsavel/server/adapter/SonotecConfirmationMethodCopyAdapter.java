/*
 * Copies an asset's confirmation method, either from another asset or from a template string. The
 * method is stored as the id category of the asset code that ConfirmationMethods resolves for a
 * configuration set. Reading yields that category. Both write paths create the target's code when
 * it has none, or overwrite its category, and persist only newly created entities.
 */
package de.selsavel.server.adapter;

import de.selsavel.server.data.attributes.RegisteredAttribute;
import de.selsavel.server.data.mass.jpa.dao.AbstractRealmDAO;
import de.selsavel.server.data.mass.jpa.entities.AssetEntity;
import de.selsavel.server.data.mass.jpa.entities.AssetIdEntity;
import de.selsavel.server.data.mass.jpa.entities.ConfigurationSet;
import de.selsavel.server.export.CopyActionAdapter;
import de.selsavel.sonotec.SonotecAttributes;
import de.selsavel.sonotec.export.ConfirmationMethods;

import java.util.Optional;

public class SonotecConfirmationMethodCopyAdapter implements CopyActionAdapter<String> {
	
	@Override
	public RegisteredAttribute getTemplateAttribute() {
		return SonotecAttributes.CONFIRMATION_METHOD;
	}
	
	@Override
	public Optional<String> getTemplateAttributeValue(AssetEntity asset, ConfigurationSet configSet) {
		// An asset with no code in this configuration set gives an empty value, so the template
		// then carries no confirmation method.
		AssetIdEntity code = ConfirmationMethods.getAssetCode(configSet, asset);
		if (code == null) {
			return Optional.empty();
		} else {
			return Optional.of(code.getIdCategory());
		}
	}
	
	@Override
	public boolean copy(AssetEntity fromAsset, AssetEntity toAsset, AbstractRealmDAO<?> cDao,
			ConfigurationSet configSet) {
		
		// Without a source code nothing is copied, false is returned and the target stays as it
		// was.
		AssetIdEntity fromId = ConfirmationMethods.getAssetCode(configSet, fromAsset);
		if (fromId == null) {
			return false;
		}
		
		AssetIdEntity toId = ConfirmationMethods.getAssetCode(configSet, toAsset);
		if (toId == null) {
			toId = new AssetIdEntity(configSet, toAsset, fromId.getIdCategory(), "");
		} else {
			toId.setIdCategory(fromId.getIdCategory());
		}
		// A code that was found already exists and is only changed in place, so only a newly built
		// one needs persist.
		if (!toId.isPersistent()) {
			cDao.getEm().persist(toId);
		}
		
		return true;
	}
	
	@Override
	public void applyTemplateAttributeValue(String templateValue, AssetEntity toAsset, AbstractRealmDAO<?> cDao,
			ConfigurationSet configSet) {
		// This is the same create-or-update as copy, but the category comes from the template
		// string instead of from another asset.
		AssetIdEntity toId = ConfirmationMethods.getAssetCode(configSet, toAsset);
		if (toId == null) {
			toId = new AssetIdEntity(configSet, toAsset, templateValue, "");
		} else {
			toId.setIdCategory(templateValue);
		}
		if (!toId.isPersistent()) {
			cDao.getEm().persist(toId);
		}
	}
	
	@Override
	public Class<String> getTemplateValueClass() {
		return String.class;
	}
	
}
