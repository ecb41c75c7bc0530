package de.selsavel.utils;

import de.selsavel.server.data.mass.jpa.dao.AttributeDAO;
import de.selsavel.server.data.mass.jpa.entities.CustomerProject;
import de.selsavel.server.data.mass.jpa.entities.RecordingMetaDataEntity;
import de.selsavel.server.data.mass.jpa.entities.assertions.AttributeValueAssertionEntity;
import de.selsavel.server.data.mass.jpa.entities.attributes.AttributeEntity;
import de.selsavel.server.data.mass.jpa.entities.attributes.DoubleAttributeValueEntity;

import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DBImportUtils {
    private static final Logger logger = LoggerFactory.getLogger(DBImportUtils.class);

    private DBImportUtils() {
    }

    /**
     * Ein simpler Importer, der einen Wert an eine Aufzeichnung hängt. Die URL
     * des Wertes wird immer mit dem Namensraum "st:" gebildet. Die Aufzeichnung
     * darf nicht schon über einen Wert für dieses Attribut verfügen, sonst
     * wird abgebrochen.
     *
     * @param project Kundenprojekt, dessen Konfiguration verwendet wird
     * @param recording Aufzeichnung, an die der Wert gehängt wird
     * @param key Name des Attributs ohne Namensraum
     * @param dVal zu speichernder Wert
     * @return false, wenn die Aufzeichnung schon einen Wert hat, sonst true
     */
    public static boolean storeValue(CustomerProject project, RecordingMetaDataEntity recording, String key, double dVal) {
        // For example, key "Leq" gives the attribute URL "st:Leq".
        String attrUrl = DefaultKpiUtils.ATTRIBUTE_NAMESPACE + key;
        try (AttributeDAO dao = new AttributeDAO(project.getRealm())) {
            Optional<AttributeEntity> optAttr = dao.getAttribute(attrUrl);
            // 1. AttributeEntity holen oder anlegen
            AttributeEntity attr = optAttr.orElseGet(() -> {
                AttributeEntity newAttr = new AttributeEntity(attrUrl, Double.class, project.getRealm());
                dao.save(newAttr);
                return newAttr;
            });
            // A second value for the same recording, configuration and attribute is refused, and
            // this is logged only at debug level.
            if (dao.hasAttachment(recording, project.getProjectConfiguration(), attr)) {
                logger.debug("attribute values must be unique! {} already has a value for {}", recording, attr);
                return false;
            }
            // 2. AttributeValueEntity anlegen
            DoubleAttributeValueEntity nave = new DoubleAttributeValueEntity(attr, dVal);
            AttributeValueAssertionEntity aava = new AttributeValueAssertionEntity(recording,
                    project.getProjectConfiguration(), nave);
            // The value and its assertion are persisted in one transaction. The value comes first
            // because the assertion refers to it.
            dao.inTransaction(em -> {
                // 3. AttributeValueEntity speichern
                em.persist(nave);
                // Assoziation speichern
                em.persist(aava);
            });
        }
        return true;
    }

}
