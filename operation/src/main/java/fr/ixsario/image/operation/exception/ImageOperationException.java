/*
 * A checked exception for a failed image operation. It carries a message, a cause or both, and
 * holds no state of its own.
 */
package fr.ixsario.image.operation.exception;

/**
 * An {@link Exception} thrown when an image operation fails
 */
public class ImageOperationException extends Exception {

    private static final long serialVersionUID = -1875513540364719186L;

    public ImageOperationException(String message) {
        super(message);
    }

    public ImageOperationException(Throwable cause) {
        super(cause);
    }

    public ImageOperationException(String message, Throwable cause) {
        super(message, cause);
    }

}
