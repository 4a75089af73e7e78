/*
 * Checked exception that carries an integer code alongside a message that must not be null.
 */
package health.sync;

import kotlin.jvm.internal.Intrinsics;

public final class HealthException extends Exception {
    private final int code;

    public HealthException(int code, String message) {
        super(message);
        Intrinsics.checkNotNullParameter(message, "message");
        this.code = code;
    }

    public final int getCode() {
        return this.code;
    }
}
