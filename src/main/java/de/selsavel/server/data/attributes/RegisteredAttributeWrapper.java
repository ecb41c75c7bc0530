/*
 * Wraps a URL and value class into a key, so attributes stored only in the database can be handled
 * like the enum keys.
 */
package de.selsavel.server.data.attributes;

/**
 * A registered attribute made from a URL and value class known only at run time, e.g. a stored
 * KPI attribute.
 */
public class RegisteredAttributeWrapper implements RegisteredAttribute {

	private final String url;
	/**
	 * Passed on unchanged as the value class; getAttribute keeps its null default, so lookups go
	 * through the realm.
	 */
	private final Class<?> dataType;

	public RegisteredAttributeWrapper(String url, Class<?> dataType) {
		this.url = url;
		this.dataType = dataType;
	}

	@Override
	public String getUrl() {
		return url;
	}

	@Override
	public Class<?> getValueClass() {
		return dataType;
	}
}
