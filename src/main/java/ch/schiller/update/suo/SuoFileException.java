/*
 * IOException subtype that SuoFile throws when reading the manifest or extracting an image fails.
 */
package ch.schiller.update.suo;

import java.io.IOException;

public class SuoFileException extends IOException {

    public SuoFileException(String message) {
        super(message);
    }

    /**
     * Keeps the underlying cause, such as a JAXB, I/O or signature error.
     */
    public SuoFileException(String message, Throwable cause) {
        super(message, cause);
    }
}
