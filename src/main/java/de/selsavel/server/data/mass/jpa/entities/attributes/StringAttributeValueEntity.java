/*
 * A JPA entity holding one text attribute value in a single column; getValue wraps the column so a
 * null value reads as an empty Optional.
 */
package de.selsavel.server.data.mass.jpa.entities.attributes;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;

import java.util.Optional;

/**
 * A stored String attribute value.
 */
@Entity
public class StringAttributeValueEntity extends AbstractAttributeValueEntity {

	@Column(length = 1000000)
	private String stringValue;

	/**
	 * JPA creates loaded rows through this constructor.
	 */
	protected StringAttributeValueEntity() {
	}

	public StringAttributeValueEntity(AttributeEntity attribute, String value) {
		super(attribute);
		this.stringValue = value;
	}

	@Override
	public Optional<String> getValue() {
		return Optional.ofNullable(stringValue);
	}
}
