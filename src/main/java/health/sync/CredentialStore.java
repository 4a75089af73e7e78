/*
 * Persists one Credential as a JSON object in a file under the app's no-backup directory and reads
 * it back. save writes all five fields under fixed keys and load reads the same keys, so the two
 * must stay in step. clear deletes the file so the next load returns null. Every method is static
 * and the only state is the file itself.
 */
package health.sync;

import android.content.Context;

import java.io.File;

import kotlin.Result;
import kotlin.ResultKt;
import kotlin.io.FilesKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.Charsets;

import org.json.JSONException;
import org.json.JSONObject;

public final class CredentialStore {
    public static final CredentialStore INSTANCE = new CredentialStore();

    private CredentialStore() {
    }

    private static File getFile(Context context) {
        return new File(context.getNoBackupFilesDir(), "health-connect.json");
    }

    public static void clear(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        getFile(context).delete();
    }

    public static Credential load(Context context) {
        Object credential;
        Intrinsics.checkNotNullParameter(context, "context");
        try {
            // Any failure from here on, such as a missing file, text that is not JSON or a missing
            // string key, is caught below and turns into a null result.
            JSONObject json = new JSONObject(FilesKt.readText(getFile(context), Charsets.UTF_8));
            String token = json.getString("token");
            Intrinsics.checkNotNullExpressionValue(token, "getString(...)");
            String id = json.getString("id");
            Intrinsics.checkNotNullExpressionValue(id, "getString(...)");
            String account = json.getString("account");
            Intrinsics.checkNotNullExpressionValue(account, "getString(...)");
            // confirmed and lastSync are read leniently, so a file without them loads with false
            // and 0.
            credential = new Credential(token, id, account, json.optBoolean("confirmed"), json.optLong("lastSync"));
        } catch (Throwable e) {
            credential = ResultKt.createFailure(e);
        }
        return (Credential) (credential instanceof Result.Failure ? null : credential);
    }

    public static void save(Context context, Credential credential) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(credential, "c");
        try {
            JSONObject json = new JSONObject().put("token", credential.getToken()).put("id", credential.getId()).put("account", credential.getAccount()).put("confirmed", credential.isConfirmed()).put("lastSync", credential.getLastSync());
            // The text goes to a separate temporary file first and is then renamed onto the real
            // name, so the stored file is only replaced after the whole text has been written.
            File file = new File(context.getNoBackupFilesDir(), "health-connect.tmp");
            String text = json.toString();
            Intrinsics.checkNotNullExpressionValue(text, "toString(...)");
            FilesKt.writeText(file, text, Charsets.UTF_8);
            file.renameTo(getFile(context));
        } catch (JSONException e) {
            throw rethrowUnchecked(e);
        }
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
        // The cast is erased at runtime, so the original exception is thrown unchanged; the
        // RuntimeException return type only lets the caller write throw.
        throw (T) thrown;
    }
}
