/*
 * Copies an asset's trap type assignment, which lives in the remote trap type service keyed by
 * asset UUID; the template value is the id of the assigned trap type. Each method opens its own
 * TrapTypeService and acts only through its HTTP calls.
 */
package de.selsavel.server.adapter;

import de.selsavel.server.data.attributes.RegisteredAttribute;
import de.selsavel.server.data.mass.jpa.dao.AbstractRealmDAO;
import de.selsavel.server.data.mass.jpa.entities.AssetEntity;
import de.selsavel.server.data.mass.jpa.entities.ConfigurationSet;
import de.selsavel.server.export.CopyActionAdapter;
import de.selsavel.server.rest.TrapTypeDTO;
import de.selsavel.server.rest.TrapTypeService;
import de.selsavel.sonotec.SonotecAttributes;

import java.util.Optional;

public class SonotecTrapTypeCopyAdapter implements CopyActionAdapter<Long> {
	
	@Override
	public RegisteredAttribute getTemplateAttribute() {
		return SonotecAttributes.TRAPTYPE_TEMPLATE_ID;
	}
	
	@Override
	public Optional<Long> getTemplateAttributeValue(AssetEntity assetEntity, ConfigurationSet configSet) {
		// Each call builds a new service on the shared HTTP client. Any lookup failure reads as
		// "no trap type".
		TrapTypeService service = new TrapTypeService();
		Optional<TrapTypeDTO> trapType = service.getAssignedTrapType(assetEntity.getUUID());
		return trapType.map(TrapTypeDTO::getId);
	}
	
	@Override
	public boolean copy(AssetEntity fromAsset, AssetEntity toAsset, AbstractRealmDAO<?> cDao,
			ConfigurationSet configSet) {
		TrapTypeService service = new TrapTypeService();
		
		Optional<TrapTypeDTO> trapType = service.getAssignedTrapType(fromAsset.getUUID());
		// Returns false when the source has no assignment or when its lookup failed.
		if (!trapType.isPresent()) {
			return false;
		}
		
		// setAssignment logs write failures instead of throwing, so true only means that a source
		// trap type was found.
		service.setAssignment(toAsset.getUUID(), trapType.get().getId());
		return true;
	}
	
	@Override
	public void applyTemplateAttributeValue(Long id, AssetEntity toAsset, AbstractRealmDAO<?> cDao,
			ConfigurationSet configSet) {
		TrapTypeService service = new TrapTypeService();
		// Creates or replaces the target's assignment with the template id.
		service.setAssignment(toAsset.getUUID(), id);
	}
	
	@Override
	public Class<Long> getTemplateValueClass() {
		return Long.class;
	}
	
}
