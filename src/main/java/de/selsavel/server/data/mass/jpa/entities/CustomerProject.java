/*
 * A named project of a realm that creates its own configuration set on construction. That set is
 * saved and removed with the project.
 */
package de.selsavel.server.data.mass.jpa.entities;

import jakarta.persistence.CascadeType;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.OneToOne;

/**
 * A customer project of a realm. It owns its configuration set, which is created and stored with
 * it.
 */
@Entity
public class CustomerProject extends AbstractEntity {

	private String name;

	/**
	 * The ConfigurationSet side owns the link; the cascade saves, merges and deletes the set along
	 * with the project.
	 */
	@OneToOne(mappedBy = "project", cascade = CascadeType.ALL, fetch = FetchType.EAGER)
	private ConfigurationSet projectConfiguration;

	protected CustomerProject() {
	}

	public CustomerProject(String name, CustomerManager realm) {
		super(realm);
		this.name = name;
		// Runs after super(realm), so the new set finds this project's realm already in place.
		this.projectConfiguration = new ConfigurationSet(this);
	}

	public ConfigurationSet getProjectConfiguration() {
		return projectConfiguration;
	}

	/**
	 * Makes this the recording's project. The caller saves the recording.
	 */
	public void addRecordingMeta(RecordingMetaDataEntity recording) {
		// Sets only the recording's side, since the project keeps no list of recordings.
		recording.setProject(this);
	}
}
