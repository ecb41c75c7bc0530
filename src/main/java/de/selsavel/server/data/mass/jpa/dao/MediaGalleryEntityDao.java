/*
 * Gives galleries only the base DAO's transaction and save methods, bound to a realm.
 */
package de.selsavel.server.data.mass.jpa.dao;

import de.selsavel.server.data.mass.jpa.entities.CustomerManager;
import de.selsavel.server.data.mass.jpa.entities.MediaGalleryEntity;

/**
 * Stores media galleries and their media (through the base DAO's transactions).
 */
public class MediaGalleryEntityDao extends AbstractRealmDAO<MediaGalleryEntity> {

	public MediaGalleryEntityDao(CustomerManager realm) {
		super(realm);
	}
}
