/*
 * A Boolean attribute value; a null Boolean is allowed, and getValue then returns empty.
 */
package de.selsavel.server.data.mass.jpa.entities.attributes;

import jakarta.persistence.Entity;

import java.util.Optional;

/**
 * A stored Boolean attribute value.
 */
@Entity
public class BooleanAttributeValueEntity extends AbstractAttributeValueEntity {

	private Boolean booleanValue;

	protected BooleanAttributeValueEntity() {
	}

	public BooleanAttributeValueEntity(AttributeEntity attribute, Boolean value) {
		super(attribute);
		this.booleanValue = value;
	}

	@Override
	public Optional<Boolean> getValue() {
		return Optional.ofNullable(booleanValue);
	}
}
