/*
 * Lists the core attribute keys and resolves an entity's value for a key across all configuration
 * sets of the entity's realm. Each lookup opens and closes its own AttributeDAO through DAOs.with.
 */
package de.selsavel.server.data.attributes;

import de.selsavel.server.data.mass.jpa.dao.AttributeDAO;
import de.selsavel.server.data.mass.jpa.dao.DAOs;
import de.selsavel.server.data.mass.jpa.entities.AbstractEntity;
import de.selsavel.server.data.mass.jpa.entities.ConfigurationSet;

import java.util.Optional;
import java.util.stream.Stream;

/**
 * Knows the server's core attributes and reads attribute values stored for an entity.
 */
public class BasicAttributeRegistry {

	/**
	 * Streams only the core keys, not the SONOTEC ones that AttributeDAO.toRegisteredAttribute
	 * also knows.
	 */
	public Stream<RegisteredAttribute> streamAttributes() {
		return Stream.of(Attributes.CoreAttribute.values());
	}

	/**
	 * The value stored for the entity under the key, looked up in the configuration sets of the
	 * entity's realm (the first one that has a value); empty when none has one.
	 */
	public <V, I extends AbstractEntity> Optional<V> getAttributeValue(RegisteredAttribute key, I entity, Class<V> clazz) {
		// The sets are ordered by id, so the oldest set holding a value wins. findFirst consumes
		// the stream inside the lambda, which matters because the DAO and its entity manager are
		// closed as soon as with returns.
		return DAOs.with(AttributeDAO.class, entity.getRealm(), dao -> dao.getEm()
			.createQuery("select c from ConfigurationSet c where c.realm.id = :realm order by c.id", ConfigurationSet.class)
			.setParameter("realm", entity.getRealm().getId()).getResultList().stream()
			.map(config -> dao.getAttributeValue(entity, config, key, clazz))
			.flatMap(Optional::stream).findFirst());
	}
}
