/*
 * Lets a computed Optional stand where stored attribute values are expected: the constructor hands
 * the attribute to the base class and getValue returns the Optional unchanged.
 */
package de.selsavel.server.data.mass.jpa.entities.attributes;

import java.util.Optional;

/**
 * A value computed from an entity instead of stored. It is never persisted; its value is the
 * computed Optional itself.
 */
public class NonEntityAttributeValueEntity<T extends Optional<?>> extends AbstractAttributeValueEntity {

	private final T value;

	public NonEntityAttributeValueEntity(AttributeEntity attribute, T value) {
		super(attribute);
		this.value = value;
	}

	@Override
	public T getValue() {
		return value;
	}
}
