/*
 * The single configuration set of a project, created only by CustomerProject and holding the
 * foreign key to it.
 */
package de.selsavel.server.data.mass.jpa.entities;

import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.OneToOne;

/**
 * The configuration of a project: attribute values and asset tree items are stored per
 * configuration set.
 */
@Entity
public class ConfigurationSet extends AbstractEntity {

	/**
	 * This side holds the project_id column; CustomerProject maps the other side.
	 */
	@OneToOne(fetch = FetchType.EAGER)
	@JoinColumn(name = "project_id")
	private CustomerProject project;

	protected ConfigurationSet() {
	}

	/**
	 * Package-visible, so only CustomerProject builds it; the realm comes from the project.
	 */
	ConfigurationSet(CustomerProject project) {
		super(project.getRealm());
		this.project = project;
	}

	public CustomerProject getProject() {
		return project;
	}
}
