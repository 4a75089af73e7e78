/*
 * Static helper returning whatever exceptionOrNull gives for the passed result.
 */
package result;

public abstract class ResultExceptions {
    public static Throwable exceptionOf(JsonUploader result) {
        return result.exceptionOrNull();
    }
}
