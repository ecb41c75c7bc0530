/*
 * Wraps an entity's id. Taken from an unsaved entity it holds 0; the type parameter only tags the
 * id.
 */
package de.selsavel.server.data.mass.jpa.entities;

/**
 * Names a persisted entity by its id, so it can be passed on and loaded again.
 */
public final class EntityId<T extends AbstractEntity> {

	private final long id;

	private EntityId(long id) {
		this.id = id;
	}

	public static <T extends AbstractEntity> EntityId<T> of(T entity) {
		return new EntityId<>(entity.getId());
	}

	public long getId() {
		return id;
	}
}
