/*
 * A realm entity with no fields of its own beyond the inherited id.
 */
package de.selsavel.server.data.mass.jpa.entities;

import jakarta.persistence.Entity;

/**
 * A realm: the customer that owns projects, assets and attribute definitions.
 */
@Entity
public class CustomerManager extends AbstractEntity {

	public CustomerManager() {
	}
}
