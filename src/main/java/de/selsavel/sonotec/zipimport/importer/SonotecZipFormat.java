/*
 * Two constants telling which kind of zip an import is handling.
 */
package de.selsavel.sonotec.zipimport.importer;

/**
 * The format of an imported SONAPHONE zip: a LevelMeter data record or a viewer export.
 */
public enum SonotecZipFormat {
	LEVELMETER, VIEWER_FILE
}
