/*
 * A Double attribute value; values built here always have a number, so empty appears only for a
 * row loaded with null.
 */
package de.selsavel.server.data.mass.jpa.entities.attributes;

import jakarta.persistence.Entity;

import java.util.Optional;

/**
 * A stored Double attribute value.
 */
@Entity
public class DoubleAttributeValueEntity extends AbstractAttributeValueEntity {

	private Double doubleValue;

	protected DoubleAttributeValueEntity() {
	}

	public DoubleAttributeValueEntity(AttributeEntity attribute, double value) {
		super(attribute);
		this.doubleValue = value;
	}

	@Override
	public Optional<Double> getValue() {
		return Optional.ofNullable(doubleValue);
	}
}
