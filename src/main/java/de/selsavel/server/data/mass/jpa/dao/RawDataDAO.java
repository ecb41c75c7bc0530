/*
 * Deletes a recording together with its attribute values, with values on other entities that refer
 * to it, and with binary series that become unreferenced. Everything happens in one transaction,
 * so a failure rolls back the whole deletion.
 */
package de.selsavel.server.data.mass.jpa.dao;

import de.selsavel.server.data.mass.jpa.entities.AbstractEntity;
import de.selsavel.server.data.mass.jpa.entities.BinaryValueEntity;
import de.selsavel.server.data.mass.jpa.entities.CustomerManager;
import de.selsavel.server.data.mass.jpa.entities.RecordingMetaDataEntity;
import de.selsavel.server.data.mass.jpa.entities.assertions.AttributeValueAssertionEntity;
import de.selsavel.server.data.mass.jpa.entities.attributes.AbstractAttributeValueEntity;
import de.selsavel.server.data.mass.jpa.entities.attributes.EntityReferenceValueEntity;

import java.util.List;

/**
 * Removes measurement data: a recording with everything that belongs only to it.
 */
public class RawDataDAO extends AttributeDAO {

	public RawDataDAO(CustomerManager realm) {
		super(realm);
	}

	/**
	 * In one transaction, removes the recording with its galleries, its attribute values, the
	 * values that refer to it, and the binary values (series) no other value refers to any more.
	 */
	public void removeMeasurementTransactional(RecordingMetaDataEntity recording) {
		inTransaction(em -> {
			// Looked up again in this DAO's manager, so the removal works on a managed instance;
			// an already missing recording is a no-op.
			RecordingMetaDataEntity stored = em.find(RecordingMetaDataEntity.class, recording.getId());
			if (stored != null) {
				removeWithValues(stored);
			}
		});
	}

	private void removeWithValues(AbstractEntity entity) {
		// Null set and URL match every assertion of the entity; the removed values are kept to
		// check their referenced binaries afterwards.
		List<AbstractAttributeValueEntity> values = removeValues(entity, null, null);
		// Assertions of other subjects whose value points at this entity are removed as well.
		query("select a from AttributeValueAssertionEntity a where a.attributeValue in"
			+ " (select v from EntityReferenceValueEntity v where v.target.id = :id)", AttributeValueAssertionEntity.class,
			"id", entity.getId()).getResultList().forEach(a -> {
				getEm().remove(a);
				getEm().remove(a.getAttributeValue());
			});
		getEm().remove(entity);
		for (AbstractAttributeValueEntity value : values) {
			// Under JPA's default auto flush, the pending removals are flushed before the count.
			// Example: a series referenced by two recordings counts 1 after the first is deleted
			// and is kept; after the second it counts 0.
			if (value instanceof EntityReferenceValueEntity reference
				&& reference.getValue().orElse(null) instanceof BinaryValueEntity binary
				&& query("select count(v) from EntityReferenceValueEntity v where v.target.id = :id", Long.class, "id",
					binary.getId()).getSingleResult() == 0) {
				// Recursing removes the binary's own attribute values as well, such as its sample
				// count and sample size.
				removeWithValues(binary);
			}
		}
	}
}
