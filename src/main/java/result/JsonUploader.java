/*
 * Holds the throwable an upload ended with; exceptionOrNull hands back that same object, or null
 * on success.
 */
package result;

/**
 * The result of one JSON upload: the exception it failed with, or none when it succeeded.
 */
public final class JsonUploader {
    private final Throwable exception;

    public JsonUploader(Throwable exception) {
        this.exception = exception;
    }

    public Throwable exceptionOrNull() {
        return this.exception;
    }
}
