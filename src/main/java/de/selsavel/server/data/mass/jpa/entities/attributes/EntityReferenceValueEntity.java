/*
 * An attribute value that points at any other entity through a lazy reference, and unwraps that
 * reference when it is read.
 */
package de.selsavel.server.data.mass.jpa.entities.attributes;

import de.selsavel.server.data.mass.jpa.entities.AbstractEntity;

import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.ManyToOne;

import java.util.Optional;

import org.hibernate.Hibernate;

/**
 * An attribute value that is another entity (a binary series, a recording, an event ...), stored
 * as a reference to it.
 */
@Entity
public class EntityReferenceValueEntity extends AbstractAttributeValueEntity {

	/**
	 * Any entity type may be the target, loaded lazily.
	 */
	@ManyToOne(fetch = FetchType.LAZY)
	private AbstractEntity target;

	protected EntityReferenceValueEntity() {
	}

	public EntityReferenceValueEntity(AttributeEntity attribute, AbstractEntity target) {
		super(attribute);
		this.target = target;
	}

	/**
	 * The referenced entity itself, loaded, never a proxy; read it while its DAO is open.
	 */
	@Override
	public Optional<AbstractEntity> getValue() {
		// The cast is needed because unproxy returns Object; a null target gives an empty result.
		return Optional.ofNullable((AbstractEntity) Hibernate.unproxy(target));
	}
}
