package de.selsavel.server.data.mass.jpa.entities;

import org.hibernate.Hibernate;

/**
 * Names a persisted entity by its class and id, so it can be passed on and loaded again (e.g. with
 * a DAO's getByIdIfExists(getEntityClass(), getId())).
 */
public final class EntityId<T extends AbstractEntity> {

	private final Class<T> entityClass;

	private final long id;

	private EntityId(Class<T> entityClass, long id) {
		this.entityClass = entityClass;
		this.id = id;
	}

	@SuppressWarnings("unchecked")
	public static <T extends AbstractEntity> EntityId<T> of(T entity) {
		return new EntityId<>((Class<T>) Hibernate.getClass(entity), entity.getId());
	}

	public Class<T> getEntityClass() {
		return entityClass;
	}

	public long getId() {
		return id;
	}
}
