/*
 * Looks up a route of a project by its name through the query helper inherited from
 * AbstractRealmDAO. The realm and, in the second constructor, an entity manager are handed to that
 * base class.
 */
package de.selsavel.server.data.mass.jpa.dao;

import de.selsavel.server.data.mass.jpa.entities.CustomerManager;
import de.selsavel.server.data.mass.jpa.entities.CustomerProject;
import de.selsavel.server.data.mass.jpa.entities.RouteEntity;

import jakarta.persistence.EntityManager;

import java.util.Optional;

/**
 * Finds the routes of a project.
 */
public class RouteDAO extends AbstractRealmDAO<RouteEntity> {

	public RouteDAO(CustomerManager realm) {
		super(realm);
	}

	/**
	 * A DAO working on another DAO's entity manager, which it leaves open.
	 */
	public RouteDAO(CustomerManager realm, EntityManager em) {
		super(realm, em);
	}

	/**
	 * Matches on the project's id rather than the instance, so a detached project works too;
	 * project must not be null. The name must match exactly, and if several routes share it, the
	 * id order makes the oldest one win.
	 */
	public Optional<RouteEntity> findRoute(CustomerProject project, String name) {
		return query("select r from RouteEntity r where r.project.id = :project and r.name = :name order by r.id",
			RouteEntity.class, "project", project.getId(), "name", name).getResultStream().findFirst();
	}
}
