/*
 * Unchecked importer failure raised while parsing ZIP content, created from a message text or a
 * wrapped exception.
 */
package de.selsavel.sonotec.zipimport.importer.exception;

public class ZipParseException extends ImporterException {
    private static final long serialVersionUID = -1586326128774035226L;

    public ZipParseException(String msg) {
        super(msg);
    }

    public ZipParseException(Exception e) {
        super(e);
    }
}
