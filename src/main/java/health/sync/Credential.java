/*
 * Immutable record of a sync credential: a token, an id, an account name, a confirmation flag and
 * the time of the last sync. The constructor sets all five fields once and nothing changes them
 * afterwards. copy builds a new instance with some fields replaced, and equals, hashCode and
 * toString each use every field.
 */
package health.sync;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public final class Credential {
    private final String account;
    private final boolean confirmed;
    private final String id;
    private final long lastSync;
    private final String token;

    /**
     * The three string fields must be non-null and fail fast here; confirmed and lastSync are
     * primitives and accept any value.
     */
    public Credential(String token, String id, String account, boolean confirmed, long lastSync) {
        Intrinsics.checkNotNullParameter(token, "token");
        Intrinsics.checkNotNullParameter(id, "id");
        Intrinsics.checkNotNullParameter(account, "account");
        this.token = token;
        this.id = id;
        this.account = account;
        this.confirmed = confirmed;
        this.lastSync = lastSync;
    }

    /**
     * Each set bit in mask means the caller left that argument out: bit 8 makes confirmed false
     * and bit 16 makes lastSync 0, while the string arguments have no defaults and are always
     * passed through.
     */
    public /* synthetic */ Credential(String token, String id, String account, boolean confirmed, long lastSync, int mask, DefaultConstructorMarker marker) {
        this(token, id, account, (mask & 8) != 0 ? false : confirmed, (mask & 16) != 0 ? 0L : lastSync);
    }

    /**
     * Each mask bit keeps the current field instead of the passed argument, in parameter order
     * from bit 1 for token to bit 16 for lastSync; for example mask 30 keeps everything but token,
     * so only the token is replaced.
     */
    public static /* synthetic */ Credential copy$default(Credential credential, String token, String id, String account, boolean confirmed, long lastSync, int mask, Object unused) {
        if ((mask & 1) != 0) {
            token = credential.token;
        }
        if ((mask & 2) != 0) {
            id = credential.id;
        }
        if ((mask & 4) != 0) {
            account = credential.account;
        }
        if ((mask & 8) != 0) {
            confirmed = credential.confirmed;
        }
        if ((mask & 16) != 0) {
            lastSync = credential.lastSync;
        }
        return credential.copy(token, id, account, confirmed, lastSync);
    }

    public final Credential copy(String token, String id, String account, boolean confirmed, long lastSync) {
        Intrinsics.checkNotNullParameter(token, "token");
        Intrinsics.checkNotNullParameter(id, "id");
        Intrinsics.checkNotNullParameter(account, "account");
        return new Credential(token, id, account, confirmed, lastSync);
    }

    public final String getAccount() {
        return this.account;
    }

    public final boolean isConfirmed() {
        return this.confirmed;
    }

    public final String getId() {
        return this.id;
    }

    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof Credential)) {
            return false;
        }
        Credential credential = (Credential) obj;
        return Intrinsics.areEqual(this.token, credential.token) && Intrinsics.areEqual(this.id, credential.id) && Intrinsics.areEqual(this.account, credential.account) && this.confirmed == credential.confirmed && this.lastSync == credential.lastSync;
    }

    public final long getLastSync() {
        return this.lastSync;
    }

    public final String getToken() {
        return this.token;
    }

    /**
     * Folds the fields in constructor-parameter order with the multiplier 31, so two credentials
     * that equals treats as the same always get the same hash.
     */
    public int hashCode() {
        return (((((((this.token.hashCode() * 31) + this.id.hashCode()) * 31) + this.account.hashCode()) * 31) + Boolean.hashCode(this.confirmed)) * 31) + Long.hashCode(this.lastSync);
    }

    public String toString() {
        return "Credential(token=" + this.token + ", id=" + this.id + ", account=" + this.account + ", confirmed=" + this.confirmed + ", lastSync=" + this.lastSync + ")";
    }
}
