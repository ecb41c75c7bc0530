/*
 * Unchecked importer failure for a corrupt ZIP archive, created from a message or by wrapping
 * another exception as cause.
 */
package de.selsavel.sonotec.zipimport.importer.exception;

public class CorruptZipFileException extends ImporterException {
    private static final long serialVersionUID = -1586326128774035226L;

    public CorruptZipFileException(String msg) {
        super(msg);
    }

    public CorruptZipFileException(Exception e) {
        super(e);
    }
}
