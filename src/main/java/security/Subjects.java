/*
 * Maps the current Shiro subject to its stored user, found by login.
 */
package security;

import de.selsavel.server.data.mass.jpa.dao.DAOs;
import de.selsavel.server.data.mass.jpa.dao.UserDAO;
import de.selsavel.server.data.mass.jpa.entities.SelsavelUser;

import org.apache.shiro.SecurityUtils;

/**
 * Access to the user behind the current Shiro subject, whose principal is the user's login.
 */
public final class Subjects {

	private Subjects() {
	}

	/**
	 * @throws java.util.NoSuchElementException when no user has the current subject's login
	 */
	public static SelsavelUser getCurrentUser() {
		// With no principal, String.valueOf yields the text "null", which is then looked up as a
		// login.
		String login = String.valueOf(SecurityUtils.getSubject().getPrincipal());
		return DAOs.with(UserDAO.class, dao -> dao.getByLogin(login)).orElseThrow();
	}
}
