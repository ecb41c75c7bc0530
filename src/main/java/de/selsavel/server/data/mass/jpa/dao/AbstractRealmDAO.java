/*
 * Adds a realm, which may be null, to the base DAO and turns it into a query id.
 */
package de.selsavel.server.data.mass.jpa.dao;

import de.selsavel.server.data.mass.jpa.entities.CustomerManager;

import jakarta.persistence.EntityManager;

/**
 * A DAO working in one realm. T is the kind of entity the DAO is mainly about.
 */
public abstract class AbstractRealmDAO<T> extends AbstractDAO {

	private final CustomerManager realm;

	/**
	 * Lets the base class create a new entity manager.
	 */
	protected AbstractRealmDAO(CustomerManager realm) {
		this.realm = realm;
	}

	/**
	 * Shares the given entity manager; this DAO will not close it.
	 */
	protected AbstractRealmDAO(CustomerManager realm, EntityManager em) {
		super(em);
		this.realm = realm;
	}

	public CustomerManager getRealm() {
		return realm;
	}

	/**
	 * The realm's id for queries, 0 for no (or an unsaved) realm, which matches every realm.
	 */
	protected long realmId() {
		// Queries use "(:rid = 0 or … = :rid)", so 0 switches the realm filter off.
		return realm == null ? 0 : realm.getId();
	}
}
