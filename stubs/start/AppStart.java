/*
 * The start: stands in for the phone and its user. Robolectric is the phone. It starts the backend
 * stand-in (or uses the one given), has it issue a link code for the account as the account's
 * profile page would, sets the app up as Android does (the manifest's startup provider initialises
 * WorkManager) with the Health Connect stand-in holding the records of stubs/records.txt, opens
 * HealthConnectActivity with the deep link, prints each screen, taps the named buttons one after
 * the other and answers Health Connect's permission request as its permission screen would. At the
 * end it prints what the backend stand-in stored for the account.
 *
 *   mvn -q test-compile exec:exec -Dstart.args="[options]"
 *     --account NAME        the account that the link code is issued for (ana@example.com)
 *     --tap LABEL           a button to tap; repeat for more, in order
 *     --grant all|none|P,P  health permissions granted at the request, e.g. READ_STEPS,READ_SLEEP (all)
 *     --no-health-connect   Health Connect is not installed
 *     --records FILE        the records Health Connect holds (stubs/records.txt)
 *     --code CODE           open the link with this code instead of an issued one
 *     --backend URL         use a backend stand-in already running there
 */
package start;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Process;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.startup.InitializationProvider;

import backend.BackendServer;
import es.cylato.app.health.HealthConnectActivity;
import health.sync.NativeHealthClient;
import healthconnect.ShadowHealthConnectManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

public final class AppStart {
    public static void main(String[] args) throws Exception {
        List<String> taps = new ArrayList<>();
        String account = "ana@example.com", backendUrl = null, code = null;
        for (int i = 0; i < args.length; i++) {
            switch (args[i]) {
                case "--account": account = args[++i]; break;
                case "--tap": taps.add(args[++i]); break;
                case "--grant": System.setProperty("start.grant", args[++i]); break;
                case "--no-health-connect": System.setProperty("start.noHealthConnect", "true"); break;
                case "--records": System.setProperty("start.records", args[++i]); break;
                case "--code": code = args[++i]; break;
                case "--backend": backendUrl = args[++i]; break;
                default: throw new IllegalArgumentException("Unknown option " + args[i] + " (see stubs/start/AppStart.java)");
            }
        }
        BackendServer backend = backendUrl == null ? BackendServer.start(0) : null;
        String base = backend != null ? backend.baseUrl() : backendUrl;
        if (code == null) {
            code = issueCode(base, account);
        }
        System.setProperty("start.base", base);
        System.setProperty("start.link", "cylato://health-connect?code=" + code);
        System.setProperty("start.taps", String.join("\n", taps));
        System.out.println("Backend stand-in: " + base + ", link: " + System.getProperty("start.link"));

        List<Failure> failures = JUnitCore.runClasses(Phone.class).getFailures();
        failures.forEach(failure -> System.out.println(failure.getTrace()));
        JSONArray stored = stored(base, account);
        System.out.println("\nThe backend stand-in holds " + stored.length() + " samples for " + account + ":");
        for (int i = 0; i < stored.length(); i++) {
            System.out.println("  " + stored.getJSONObject(i));
        }
        if (backend != null) {
            backend.stop();
        }
        System.exit(failures.isEmpty() ? 0 : 1);
    }

    /** The phone: runs inside Robolectric, as the app's user would use it. */
    @RunWith(RobolectricTestRunner.class)
    @Config(shadows = ShadowHealthConnectManager.class)
    public static final class Phone {
        @Test
        public void run() throws Exception {
            Application app = RuntimeEnvironment.getApplication();
            Robolectric.setupContentProvider(InitializationProvider.class, app.getPackageName() + ".androidx-startup");
            NativeHealthClient.INSTANCE.setBaseUrl(System.getProperty("start.base"));
            if (System.getProperty("start.noHealthConnect") == null) {
                ShadowHealthConnectManager.records(ShadowHealthConnectManager.install(app),
                        Files.readString(Path.of(System.getProperty("start.records", "stubs/records.txt"))));
            }
            Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse(System.getProperty("start.link")));
            Activity activity = Robolectric.buildActivity(HealthConnectActivity.class, link).setup().get();
            settle(activity);
            print(activity);
            for (String label : System.getProperty("start.taps").split("\n")) {
                if (label.isEmpty() || activity.isFinishing()) {
                    continue;
                }
                System.out.println("> tap \"" + label + "\"");
                tap(activity, label);
                if (answerPermissions(activity, System.getProperty("start.grant", "all"))) {
                    settle(activity);
                }
                print(activity);
            }
        }

        private static void print(Activity activity) {
            for (Intent opened; (opened = shadowOf(activity).getNextStartedActivity()) != null; ) {
                System.out.println("(opens another app: " + opened + ")");
            }
            if (activity.isFinishing()) {
                System.out.println("(the screen closes)");
                return;
            }
            System.out.println("+------------------------------------------");
            screen(activity).forEach(line -> System.out.println("| " + line));
            System.out.println("+------------------------------------------");
        }
    }

    /** The screen as its user sees it: each text in order, buttons in brackets. */
    public static List<String> screen(Activity activity) {
        List<String> lines = new ArrayList<>();
        for (TextView view : textViews(activity)) {
            lines.add(view instanceof Button ? "[" + view.getText() + "]" : view.getText().toString());
        }
        return lines;
    }

    /** The screen's texts and buttons, in order. */
    private static List<TextView> textViews(Activity activity) {
        List<TextView> found = new ArrayList<>();
        collect(activity.findViewById(android.R.id.content), found);
        return found;
    }

    private static void collect(View view, List<TextView> found) {
        if (view instanceof TextView) {
            found.add((TextView) view);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), found);
            }
        }
    }

    /** Taps the button with this label and waits for the screen's background work. */
    public static void tap(Activity activity, String label) {
        TextView button = textViews(activity).stream()
                .filter(view -> view instanceof Button && view.getText().toString().equals(label)).findFirst()
                .orElseThrow(() -> new IllegalStateException("No button \"" + label + "\" on " + screen(activity)));
        button.performClick();
        settle(activity);
    }

    /** Runs the main thread until the screen shows no work in progress (a text ending in '…'). */
    public static void settle(Activity activity) {
        long until = System.currentTimeMillis() + 20_000;
        for (int quiet = 0; quiet < 5 && System.currentTimeMillis() < until; ) {
            shadowOf(activity.getMainLooper()).idle();
            boolean busy = screen(activity).stream().anyMatch(line -> line.endsWith("…"));
            quiet = busy ? 0 : quiet + 1;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
    }

    private static ShadowActivity.PermissionsRequest answered;

    /**
     * Answers a pending permission request as Health Connect's permission screen would: grants
     * "all", "none" or the listed permissions (short names) in the package manager and in the
     * answer to the app. Returns false when nothing was asked.
     */
    public static boolean answerPermissions(Activity activity, String grant) {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        if (request == null || request == answered) {
            return false;
        }
        answered = request;
        List<String> chosen = Arrays.asList(grant.split(","));
        int[] results = new int[request.requestedPermissions.length];
        for (int i = 0; i < results.length; i++) {
            String permission = request.requestedPermissions[i];
            boolean granted = grant.equals("all") || chosen.contains(permission.substring(permission.lastIndexOf('.') + 1));
            if (granted) {
                activity.getPackageManager().grantRuntimePermission(activity.getPackageName(), permission, Process.myUserHandle());
            }
            results[i] = granted ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
        }
        System.out.println("(Health Connect asks for " + results.length + " permissions; granted: " + grant + ")");
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        return true;
    }

    /** Has the backend at base issue a link code for the account, as the account's profile page does. */
    public static String issueCode(String base, String account) throws IOException, JSONException {
        return new JSONObject(http("POST", base + "/link-codes", new JSONObject().put("account", account).toString())).getString("code");
    }

    /** The samples that the backend at base holds for the account. */
    public static JSONArray stored(String base, String account) throws IOException, JSONException {
        return new JSONObject(http("GET", base + "/samples?account=" + URLEncoder.encode(account, StandardCharsets.UTF_8), null)).getJSONArray("samples");
    }

    private static String http(String method, String url, String body) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setRequestMethod(method);
        if (body != null) {
            connection.setDoOutput(true);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        try (java.io.InputStream in = connection.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
