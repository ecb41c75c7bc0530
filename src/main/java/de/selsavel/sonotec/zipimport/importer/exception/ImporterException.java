/*
 * Base unchecked importer exception that callers need not declare; the four importer exception
 * subclasses reuse its message and cause constructors.
 */
package de.selsavel.sonotec.zipimport.importer.exception;

public class ImporterException extends RuntimeException {
    private static final long serialVersionUID = 1643306328320473377L;

    public ImporterException(String msg) {
        super(msg);
    }

    public ImporterException(Exception e) {
        super(e);
    }
}
