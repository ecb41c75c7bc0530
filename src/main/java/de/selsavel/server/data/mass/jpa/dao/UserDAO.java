/*
 * Finds a user by exact login through the query helper of AbstractDAO; since login is a unique
 * column, at most one row can match.
 */
package de.selsavel.server.data.mass.jpa.dao;

import de.selsavel.server.data.mass.jpa.entities.SelsavelUser;

import java.util.Optional;

/**
 * Finds users; users are not bound to a realm here.
 */
public class UserDAO extends AbstractDAO {

	public UserDAO() {
	}

	/**
	 * Empty when no user has that login.
	 */
	public Optional<SelsavelUser> getByLogin(String login) {
		return query("select u from SelsavelUser u where u.login = :login", SelsavelUser.class, "login", login)
			.getResultStream().findFirst();
	}
}
