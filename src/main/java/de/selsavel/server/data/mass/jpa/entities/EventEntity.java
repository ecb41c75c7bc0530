/*
 * A named event entity that is stored without a realm reference and has no other fields.
 */
package de.selsavel.server.data.mass.jpa.entities;

import jakarta.persistence.Entity;

/**
 * A maintenance event of an asset, attached to it as the value of the core attribute
 * MaintenanceEvent.
 */
@Entity
public class EventEntity extends AbstractEntity {

	private String name;

	protected EventEntity() {
	}

	public EventEntity(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}
}
