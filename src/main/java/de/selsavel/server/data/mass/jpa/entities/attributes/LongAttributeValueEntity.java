/*
 * A Long attribute value; a null Long is allowed, and getValue then returns empty.
 */
package de.selsavel.server.data.mass.jpa.entities.attributes;

import jakarta.persistence.Entity;

import java.util.Optional;

/**
 * A stored Long attribute value.
 */
@Entity
public class LongAttributeValueEntity extends AbstractAttributeValueEntity {

	private Long longValue;

	protected LongAttributeValueEntity() {
	}

	public LongAttributeValueEntity(AttributeEntity attribute, Long value) {
		super(attribute);
		this.longValue = value;
	}

	@Override
	public Optional<Long> getValue() {
		return Optional.ofNullable(longValue);
	}
}
