/*
 * Base of every DAO: it holds one entity manager and wraps work in resource-local transactions.
 * Subclasses build queries with query and run changes through inTransaction or getInTransaction. A
 * nested call joins the transaction that is already active, and only the outermost call commits or
 * rolls back. The DAO must be closed, usually through DAOs.with, which closes the manager it
 * created.
 */
package de.selsavel.server.data.mass.jpa.dao;

import de.selsavel.server.SpringContext;
import de.selsavel.server.data.mass.jpa.entities.AbstractEntity;

import jakarta.persistence.EntityManager;
import jakarta.persistence.EntityManagerFactory;
import jakarta.persistence.EntityTransaction;
import jakarta.persistence.TypedQuery;

import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Function;

import org.hibernate.Hibernate;

/**
 * The base of all DAOs: it owns an entity manager of the one EntityManagerFactory (or shares the
 * one it was given) and runs work in transactions. A transaction that is already running on the
 * entity manager is joined, so DAO methods can be called inside inTransaction.
 */
public abstract class AbstractDAO implements AutoCloseable {

	private final EntityManager em;

	/**
	 * True only when this DAO created the entity manager itself; close leaves a manager it was
	 * given to the caller that owns it.
	 */
	private final boolean ownsEm;

	protected AbstractDAO() {
		this(null);
	}

	protected AbstractDAO(EntityManager em) {
		this.ownsEm = em == null;
		// Each DAO built without a manager gets a new one, so entities loaded by another DAO are
		// detached here until they are merged or reloaded.
		this.em = em != null ? em : SpringContext.getBean(EntityManagerFactory.class).createEntityManager();
	}

	public EntityManager getEm() {
		return em;
	}

	/**
	 * Runs the work in a transaction and commits it; on an exception it rolls back and rethrows.
	 *
	 * @return true once the work ran
	 */
	public boolean inTransaction(Consumer<EntityManager> work) {
		getInTransaction(manager -> {
			work.accept(manager);
			return null;
		});
		return true;
	}

	public <R> R getInTransaction(Function<EntityManager, R> work) {
		EntityTransaction tx = em.getTransaction();
		// Joining the active transaction lets a DAO method run inside another's work; commit and
		// rollback are then left to the outer call.
		if (tx.isActive()) {
			return work.apply(em);
		}
		tx.begin();
		try {
			R result = work.apply(em);
			tx.commit();
			return result;
		} catch (RuntimeException e) {
			if (tx.isActive()) {
				tx.rollback();
			}
			throw e;
		}
	}

	/**
	 * Persists a new entity (it gets its id) and returns it, or merges a stored one and returns the
	 * merged instance.
	 */
	public <E extends AbstractEntity> E save(E entity) {
		return getInTransaction(manager -> {
			// merge returns a different managed instance, so callers must keep the returned object
			// rather than the one they passed in.
			if (entity.isPersistent()) {
				return manager.merge(entity);
			}
			manager.persist(entity);
			return entity;
		});
	}

	public <E> E merge(E entity) {
		return getInTransaction(manager -> manager.merge(entity));
	}

	/**
	 * The stored state of the entity, managed by this DAO.
	 */
	@SuppressWarnings("unchecked")
	public <E extends AbstractEntity> E reload(E entity) {
		// Hibernate.getClass resolves a lazy proxy to its entity class, so find looks up the right
		// type; it returns null when the row is gone.
		return em.find((Class<E>) Hibernate.getClass(entity), entity.getId());
	}

	public <E> Optional<E> getByIdIfExists(Class<E> type, long id) {
		// find returns null for a missing id, which becomes an empty Optional.
		return Optional.ofNullable(em.find(type, id));
	}

	/**
	 * A query with named parameters given as name, value pairs.
	 */
	protected <E> TypedQuery<E> query(String jpql, Class<E> type, Object... namesAndValues) {
		TypedQuery<E> query = em.createQuery(jpql, type);
		// Arguments are read as pairs, so an odd number of them makes the last lookup fail with an
		// ArrayIndexOutOfBoundsException. Example: ("url", u, "rid", 5) binds :url to u and :rid
		// to 5.
		for (int i = 0; i < namesAndValues.length; i += 2) {
			query.setParameter((String) namesAndValues[i], namesAndValues[i + 1]);
		}
		return query;
	}

	/**
	 * Closes the entity manager unless it is shared; an open transaction is rolled back.
	 */
	@Override
	public void close() {
		// A transaction still open at close is rolled back, so work that was never committed is
		// discarded.
		if (ownsEm && em.isOpen()) {
			if (em.getTransaction().isActive()) {
				em.getTransaction().rollback();
			}
			em.close();
		}
	}
}
