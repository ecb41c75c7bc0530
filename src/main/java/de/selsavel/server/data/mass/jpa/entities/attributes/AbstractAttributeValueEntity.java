/*
 * Base for typed attribute values that ties each value to its attribute definition and takes its
 * realm from that attribute. Subclasses store the value and expose it as an Optional.
 */
package de.selsavel.server.data.mass.jpa.entities.attributes;

import de.selsavel.server.data.mass.jpa.entities.AbstractEntity;

import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.ManyToOne;

import java.util.Optional;

/**
 * A value of an attribute. It is attached to an entity by an AttributeValueAssertionEntity.
 */
@Entity
public abstract class AbstractAttributeValueEntity extends AbstractEntity {

	@ManyToOne(fetch = FetchType.EAGER)
	private AttributeEntity attribute;

	protected AbstractAttributeValueEntity() {
	}

	protected AbstractAttributeValueEntity(AttributeEntity attribute) {
		// The attribute must not be null, since it supplies the realm.
		super(attribute.getRealm());
		this.attribute = attribute;
	}

	public AttributeEntity getAttribute() {
		return attribute;
	}

	/**
	 * The value, empty when there is none.
	 */
	public abstract Optional<?> getValue();
}
