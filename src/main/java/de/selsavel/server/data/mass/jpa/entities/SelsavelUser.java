/*
 * A user of a realm with a login that is unique across every user.
 */
package de.selsavel.server.data.mass.jpa.entities;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;

/**
 * A user of the server, known by a unique login.
 */
@Entity
public class SelsavelUser extends AbstractEntity {

	/**
	 * Unique in the whole table, not per realm.
	 */
	@Column(unique = true)
	private String login;

	protected SelsavelUser() {
	}

	public SelsavelUser(String login, CustomerManager realm) {
		super(realm);
		this.login = login;
	}

	public String getLogin() {
		return login;
	}
}
