/*
 * A named entity in a realm with no fields beyond its name.
 */
package de.selsavel.server.data.mass.jpa.entities;

import jakarta.persistence.Entity;

/**
 * A named asset template. Its template values are attribute values attached to it.
 */
@Entity
public class TemplateEntity extends AbstractEntity {

	private String name;

	protected TemplateEntity() {
	}

	public TemplateEntity(String name, CustomerManager realm) {
		super(realm);
		this.name = name;
	}
}
