/*
 * Base class of every entity: it gives each one a generated id from a single joined inheritance
 * tree and an optional realm, and defines equality by that id. Subclasses pass the realm to the
 * protected constructor, while JPA uses the no-argument one when it loads rows. The id is set by
 * the database on persist or, for merged instances, by MergeIdWriteBack.
 */
package de.selsavel.server.data.mass.jpa.entities;

import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Inheritance;
import jakarta.persistence.InheritanceType;
import jakarta.persistence.ManyToOne;

/**
 * The root of every persisted entity. All entities share one id space, so attribute values can
 * point at any of them by id. The id is 0 until the entity is persisted.
 */
@Entity
@Inheritance(strategy = InheritanceType.JOINED)
public abstract class AbstractEntity {

	/** Package visible so that {@link MergeIdWriteBack} can hand a generated id back. */
	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	long id;

	/**
	 * The owning realm, loaded with the entity; it stays null when the no-argument constructor is
	 * used.
	 */
	@ManyToOne(fetch = FetchType.EAGER)
	private CustomerManager realm;

	protected AbstractEntity() {
	}

	protected AbstractEntity(CustomerManager realm) {
		this.realm = realm;
	}

	public long getId() {
		return id;
	}

	public boolean isPersistent() {
		return id != 0;
	}

	public CustomerManager getRealm() {
		return realm;
	}

	/**
	 * Two persisted entities are equal when they have the same id, also across entity managers.
	 */
	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		// An unsaved entity (id 0) equals only itself, so two new instances never count as the
		// same row. getId() is called rather than reading the field, so a Hibernate proxy reports
		// its real id.
		return o instanceof AbstractEntity other && id != 0 && id == other.getId();
	}

	/**
	 * Constant, so the hash does not change when the entity gets its id.
	 */
	@Override
	public int hashCode() {
		return 31;
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + "#" + id;
	}
}
