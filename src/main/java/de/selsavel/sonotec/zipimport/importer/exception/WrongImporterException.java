/*
 * Unchecked importer failure for when the wrong importer handles the input, created from a message
 * or a wrapped exception.
 */
package de.selsavel.sonotec.zipimport.importer.exception;

public class WrongImporterException extends ImporterException {
    private static final long serialVersionUID = -1586326128774035226L;

    public WrongImporterException(String msg) {
        super(msg);
    }

    public WrongImporterException(Exception e) {
        super(e);
    }
}
