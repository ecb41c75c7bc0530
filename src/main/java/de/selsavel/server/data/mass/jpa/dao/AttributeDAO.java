/*
 * Stores attribute values as assertions: an AttributeValueAssertionEntity links a subject entity
 * and a configuration set to one value entity, and the value entity points to the realm's
 * AttributeEntity. Writes first remove the matching assertions with their values and then persist
 * the new value and its assertion in one transaction. Reads take the newest matching assertion and
 * convert its value to the requested class. removeValues and assertions are protected so that
 * RawDataDAO can reuse them.
 */
package de.selsavel.server.data.mass.jpa.dao;

import de.selsavel.server.UiTranslator;
import de.selsavel.server.data.attributes.Attributes;
import de.selsavel.server.data.attributes.RegisteredAttribute;
import de.selsavel.server.data.attributes.RegisteredAttributeWrapper;
import de.selsavel.server.data.mass.jpa.entities.AbstractEntity;
import de.selsavel.server.data.mass.jpa.entities.AssetEntity;
import de.selsavel.server.data.mass.jpa.entities.ConfigurationSet;
import de.selsavel.server.data.mass.jpa.entities.CustomerManager;
import de.selsavel.server.data.mass.jpa.entities.CustomerProject;
import de.selsavel.server.data.mass.jpa.entities.RecordingMetaDataEntity;
import de.selsavel.server.data.mass.jpa.entities.assertions.AttributeValueAssertionEntity;
import de.selsavel.server.data.mass.jpa.entities.attributes.AbstractAttributeValueEntity;
import de.selsavel.server.data.mass.jpa.entities.attributes.AttributeEntity;
import de.selsavel.server.data.mass.jpa.entities.attributes.BooleanAttributeValueEntity;
import de.selsavel.server.data.mass.jpa.entities.attributes.DoubleAttributeValueEntity;
import de.selsavel.server.data.mass.jpa.entities.attributes.EntityReferenceValueEntity;
import de.selsavel.server.data.mass.jpa.entities.attributes.LongAttributeValueEntity;
import de.selsavel.server.data.mass.jpa.entities.attributes.StringAttributeValueEntity;
import de.selsavel.sonotec.SonotecAttributes;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.Optional;
import java.util.stream.Stream;

/**
 * Reads and writes attribute values of entities in a configuration set. An entity has at most one
 * value per configuration set and attribute: setting a value replaces the earlier one. Numbers are
 * stored as the attribute's data type.
 */
public class AttributeDAO extends AbstractRealmDAO<AttributeEntity> {

	public AttributeDAO(CustomerManager realm) {
		super(realm);
	}

	public Optional<AttributeEntity> getAttribute(String url) {
		// Ordered by id, so the oldest matching attribute is returned. Without a realm, attributes
		// of every realm match.
		return query("select a from AttributeEntity a where a.url = :url and (:rid = 0 or a.realm.id = :rid) order by a.id",
			AttributeEntity.class, "url", url, "rid", realmId()).getResultStream().findFirst();
	}

	/**
	 * The realm's attribute with the key's URL; a new one with the key's value class when there is
	 * none yet.
	 */
	public AttributeEntity getOrCreateAttribute(RegisteredAttribute key) {
		// Inside an active transaction the creation joins it; otherwise it commits on its own.
		return getAttribute(key.getUrl()).orElseGet(() -> getInTransaction(em -> {
			AttributeEntity attribute = new AttributeEntity(key.getUrl(), key.getValueClass(), getRealm());
			em.persist(attribute);
			return attribute;
		}));
	}

	/**
	 * The registered key for a URL: a SONOTEC or core attribute, else a key for the realm's stored
	 * attribute of that URL.
	 */
	public Optional<RegisteredAttribute> toRegisteredAttribute(String url) {
		// SONOTEC keys are searched before core keys, so a URL defined in both resolves to the
		// SONOTEC key. The cast unifies the two enum element types.
		Optional<RegisteredAttribute> known = Stream
			.concat(Stream.of(SonotecAttributes.values()), Stream.of(Attributes.CoreAttribute.values()))
			.filter(key -> key.getUrl().equals(url)).map(RegisteredAttribute.class::cast).findFirst();
		if (known.isPresent()) {
			return known;
		}
		// Falls back to the stored attribute's URL and data type; empty when the realm has no
		// attribute with this URL.
		return getAttribute(url).map(a -> new RegisteredAttributeWrapper(a.getUrl(), a.getDataType()));
	}

	/**
	 * The attribute's name in the locale: the translation of its URL, empty when there is none.
	 */
	public Optional<String> getAttributeName(AttributeEntity attribute, Locale locale) {
		// A missing translation arrives as a MissingResourceException and becomes an empty result.
		try {
			return Optional.of(new UiTranslator(locale).text(attribute.getUrl()));
		} catch (MissingResourceException e) {
			return Optional.empty();
		}
	}

	/**
	 * Sets the entity's value, replacing an earlier one; null removes it. The entity must be
	 * persisted. An unsaved entity given as the value is persisted with it.
	 */
	public void setAttributeValue(AbstractEntity entity, ConfigurationSet config, RegisteredAttribute key, Object value) {
		// Checked before any work, because the assertion queries match on the subject's id.
		if (!entity.isPersistent()) {
			throw new IllegalStateException("attribute value for an unsaved entity: " + entity);
		}
		inTransaction(em -> {
			// Runs inside this transaction, so a new attribute is committed or rolled back
			// together with the value.
			AttributeEntity attribute = getOrCreateAttribute(key);
			// Removing first keeps at most one value per subject, set and URL; with a null value,
			// removal is all that happens.
			removeValues(entity, config, key.getUrl());
			if (value != null) {
				AbstractAttributeValueEntity valueEntity = createValue(attribute, value);
				// The value is persisted before the assertion that refers to it.
				em.persist(valueEntity);
				em.persist(new AttributeValueAssertionEntity(entity, config, valueEntity));
			}
		});
	}

	/**
	 * The entity's value, as the given class (numbers are converted); empty when there is none or
	 * it is not of that class.
	 */
	public <V> Optional<V> getAttributeValue(AbstractEntity entity, ConfigurationSet config, RegisteredAttribute key,
		Class<V> type) {
		// A null or unsaved entity has no id to match, so the query is skipped.
		if (entity == null || !entity.isPersistent()) {
			return Optional.empty();
		}
		// assertions returns newest first, so the latest value wins if several exist. Example: a
		// stored Long 3 asked for as Double gives 3.0.
		return assertions(entity, config, key.getUrl()).stream().findFirst()
			.flatMap(a -> a.getAttributeValue().getValue()).flatMap(value -> convert(value, type));
	}

	public void removeAttributeValues(AbstractEntity entity, ConfigurationSet config) {
		// A null URL removes the values of every attribute in the set.
		inTransaction(em -> removeValues(entity, config, null));
	}

	public void removeAttributeValues(AbstractEntity entity, ConfigurationSet config, RegisteredAttribute key) {
		inTransaction(em -> removeValues(entity, config, key.getUrl()));
	}

	public boolean hasAttachment(AbstractEntity entity, ConfigurationSet config, AttributeEntity attribute) {
		// An unsaved entity reports false without a query.
		return entity.isPersistent() && !assertions(entity, config, attribute.getUrl()).isEmpty();
	}

	/**
	 * The values of the KPIs (attributes whose URL is the KPI id) in the asset's newest recordings
	 * of the project, at most count of them, newest first. The recordings are appended to recordings.
	 *
	 * @return per KPI id, the values by recording; a recording without a value is left out
	 */
	public Map<String, Map<RecordingMetaDataEntity, Object>> getRecordingAttributeValues(AssetEntity asset,
		CustomerProject project, Collection<String> kpiIds, int count, List<RecordingMetaDataEntity> recordings) {
		// Newest by recording time, with the higher id first on equal times, limited to count
		// rows.
		List<RecordingMetaDataEntity> newest = query(
			"select r from RecordingMetaDataEntity r where r.asset.id = :asset and r.project.id = :project"
				+ " order by r.recordingDateTime desc, r.id desc",
			RecordingMetaDataEntity.class, "asset", asset.getId(), "project", project.getId()).setMaxResults(count)
			.getResultList();
		// The caller's list gets every loaded recording, including those without any KPI value.
		recordings.addAll(newest);
		Map<String, Map<RecordingMetaDataEntity, Object>> result = new LinkedHashMap<>();
		for (String kpiId : kpiIds) {
			Map<RecordingMetaDataEntity, Object> values = new LinkedHashMap<>();
			for (RecordingMetaDataEntity recording : newest) {
				// Values are read from the project's configuration set, newest assertion only.
				// Example: kpiIds [a, b], three recordings, and a has values on the first and
				// third: the result is {a: {r1: v1, r3: v3}, b: {}}.
				assertions(recording, project.getProjectConfiguration(), kpiId).stream().findFirst()
					.flatMap(a -> a.getAttributeValue().getValue()).ifPresent(value -> values.put(recording, value));
			}
			// Every KPI id gets an entry, even an empty one; LinkedHashMap keeps the kpiIds order
			// and the newest-first recording order.
			result.put(kpiId, values);
		}
		return result;
	}

	/**
	 * The entity's assertions in the configuration set (any set for null) for the attribute URL
	 * (any attribute for null), newest first.
	 */
	protected List<AttributeValueAssertionEntity> assertions(AbstractEntity entity, ConfigurationSet config, String url) {
		// Each optional filter adds its own fragment. The realm check only applies together with a
		// URL, so without a URL the assertions of every realm's attributes match.
		var query = getEm().createQuery("select a from AttributeValueAssertionEntity a where a.subject.id = :subject"
			+ (config == null ? "" : " and a.configSet.id = :config")
			+ (url == null ? "" : " and a.attributeValue.attribute.url = :url"
				+ " and (:rid = 0 or a.attributeValue.attribute.realm.id = :rid)")
			+ " order by a.id desc", AttributeValueAssertionEntity.class).setParameter("subject", entity.getId());
		// Parameters are bound only for fragments that were added, since binding a parameter the
		// query does not contain fails.
		if (config != null) {
			query.setParameter("config", config.getId());
		}
		if (url != null) {
			query.setParameter("url", url).setParameter("rid", realmId());
		}
		return query.getResultList();
	}

	/**
	 * Removes the entity's matching assertions with their values (call inside a transaction).
	 *
	 * @return the removed values
	 */
	protected List<AbstractAttributeValueEntity> removeValues(AbstractEntity entity, ConfigurationSet config, String url) {
		List<AbstractAttributeValueEntity> removed = new ArrayList<>();
		// remove needs an active transaction. The removed values stay usable as Java objects,
		// which lets RawDataDAO check which binary values they referred to.
		for (AttributeValueAssertionEntity assertion : assertions(entity, config, url)) {
			getEm().remove(assertion);
			getEm().remove(assertion.getAttributeValue());
			removed.add(assertion.getAttributeValue());
		}
		return removed;
	}

	private AbstractAttributeValueEntity createValue(AttributeEntity attribute, Object value) {
		// An entity value is stored as a reference; an unsaved entity is persisted first, in the
		// caller's transaction.
		if (value instanceof AbstractEntity entity) {
			if (!entity.isPersistent()) {
				getEm().persist(entity);
			}
			return new EntityReferenceValueEntity(attribute, entity);
		}
		Class<?> type = attribute.getDataType();
		// Numbers are stored as long unless the attribute type is Double or Float, or the type is
		// neither Long nor Integer and the number is a Double or Float. Example: type Long with
		// 2.5 stores 2; type Double with 3 stores 3.0; an untyped 4.5 stays a double. String
		// attributes get the text instead.
		if (value instanceof Number number && type != String.class) {
			boolean integral = type == Long.class || type == Integer.class
				|| (type != Double.class && type != Float.class && !(number instanceof Double || number instanceof Float));
			return integral ? new LongAttributeValueEntity(attribute, number.longValue())
				: new DoubleAttributeValueEntity(attribute, number.doubleValue());
		}
		if (value instanceof Boolean bool && type != String.class) {
			return new BooleanAttributeValueEntity(attribute, bool);
		}
		// Every other value, and every value of a String attribute, is stored as its toString.
		return new StringAttributeValueEntity(attribute, value.toString());
	}

	@SuppressWarnings("unchecked")
	private static <V> Optional<V> convert(Object value, Class<V> type) {
		// An exact instance is returned as it is, before any conversion is tried.
		if (type.isInstance(value)) {
			return Optional.of(type.cast(value));
		}
		// Numbers are converted between the boxed types; intValue and longValue truncate, so a
		// stored 2.7 read as Integer gives 2.
		if (value instanceof Number number) {
			if (type == Double.class) {
				return Optional.of((V) Double.valueOf(number.doubleValue()));
			} else if (type == Long.class) {
				return Optional.of((V) Long.valueOf(number.longValue()));
			} else if (type == Integer.class) {
				return Optional.of((V) Integer.valueOf(number.intValue()));
			} else if (type == Float.class) {
				return Optional.of((V) Float.valueOf(number.floatValue()));
			}
		}
		// Any value can be read as its text; every other mismatch, such as a Boolean read as Long,
		// gives an empty result.
		if (type == String.class) {
			return Optional.of((V) value.toString());
		}
		return Optional.empty();
	}
}
