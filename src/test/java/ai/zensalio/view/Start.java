/*
 * Runs the app on Robolectric, both as an entry point driven by system properties and as the Phone
 * helper the other tests use. Phone posts each page call as a JSON message to the bridge's
 * `androidBridge` interface under a callback id it makes up. It then pumps the main looper. Each
 * `window.Capacitor.fromNative(...)` script the bridge evaluates is parsed into `sent`, and each
 * started activity goes into `started`. Calls and events are told apart by the label kept for each
 * callback id.
 */
package ai.zensalio.view;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import com.getcapacitor.MessageHandler;
import com.google.mlkit.common.sdkinternal.MlKitContext;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import keystore.AndroidKeyStoreStandIn;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

/// The start: the app on Robolectric, the way a phone runs it.
///
///     mvn -q test -Dtest=Start [-Dshare=TEXT | -Dview=URL] -Dcalls='[{"method":"list"}]'
///
/// It gives the host what a phone has (a WebView package, ML Kit's init provider, the keystore
/// stand-in), starts MainActivity from the launcher or through LinkActivity, takes the `pending`
/// and `changed` events and asks `pending` as the page does on load, posts each call to
/// Capacitor's bridge as the page does, and prints what the bridge sends back to the page and
/// every activity the app starts. The tests drive the app through the same [Phone].
@RunWith(RobolectricTestRunner.class)
public class Start {
    /**
     * Every answer or event the bridge sends is evaluated as this prefix, then a JSON object, then
     * `)`.
     */
    private static final String TO_PAGE = "window.Capacitor.fromNative(";

    @Test
    public void start() throws Exception {
        // With print set to true, each answer and each started activity is written to standard
        // output.
        Phone phone = new Phone(true);
        String share = System.getProperty("share");
        String view = System.getProperty("view");
        // If both are given, `share` wins over `view`; with neither, the app starts from the
        // launcher.
        if (share != null) {
            phone.arrive(new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, share));
        } else if (view != null) {
            phone.arrive(new Intent(Intent.ACTION_VIEW, Uri.parse(view)));
        } else {
            phone.launch();
        }
        phone.listen();
        // Asked once, as the page does on load, and printed like any other answer.
        phone.call("pending", null);
        // An option given as "$N" is the id of the board that the Nth call answered with.
        JSONArray calls = new JSONArray(System.getProperty("calls", "[]"));
        List<JSONObject> answers = new ArrayList<>();
        for (int i = 0; i < calls.length(); i++) {
            JSONObject c = calls.getJSONObject(i);
            JSONObject options = c.optJSONObject("options");
            // Only top-level option values are checked for `$N`.
            if (options != null) for (String k : options.keySet()) {
                String v = options.optString(k);
                if (v.matches("\\$\\d+")) {
                    // `$N` counts calls from 1: `$2` is replaced by data.board.id from the second
                    // call's answer. That call must have answered with a board, or getJSONObject
                    // throws.
                    JSONObject earlier = answers.get(Integer.parseInt(v.substring(1)) - 1);
                    options.put(k, earlier.getJSONObject("data").getJSONObject("board").getString("id"));
                }
            }
            // `answers` fills in call order, so `$N` can refer only to an earlier call.
            answers.add(phone.call(c.getString("method"), options));
        }
    }

    /// A request the web view would make for `url`, for the tests.
    static WebResourceRequest request(String url, boolean mainFrame) {
        // Only the URL and the main-frame flag vary. The rest is fixed as a plain GET with no
        // headers, no redirect and no gesture.
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return mainFrame; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return false; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return new HashMap<>(); }
        };
    }

    /// The app on this host: MainActivity with its bridge, and what the bridge sent to the page.
    static final class Phone {
        /**
         * Every message sent to the page, in order: call answers and events alike.
         */
        final List<JSONObject> sent = new ArrayList<>();
        /**
         * Intents of activities the app started, drained from the application shadow during
         * pump().
         */
        final List<Intent> started = new ArrayList<>();
        /**
         * Null until the first launch or arrival; arrive() uses this to choose between building
         * MainActivity and handing it a new intent.
         */
        ActivityController<MainActivity> main;
        WebView web;
        private final boolean print;
        /**
         * Maps each callback id to its label: the method name for calls, "event X" for listeners.
         * events() finds event messages through the id of their addListener post.
         */
        private final Map<String, String> labels = new HashMap<>();
        /**
         * The last evaluated script already handled. It is compared by reference, so a later
         * script with the same text still counts as a new message.
         */
        private String seen;
        /**
         * Counter behind the callback ids c1, c2, …, shared by listen() and call().
         */
        private int next;

        Phone(boolean print) {
            this.print = print;
            // What a phone has and Robolectric does not.
            AndroidKeyStoreStandIn.install();
            PackageInfo webView = new PackageInfo();
            webView.packageName = "com.google.android.webview";
            webView.versionName = "124.0.6367.179";
            ShadowWebView.setCurrentWebViewPackage(webView);
            // What ML Kit's init provider does once a process (Robolectric starts no providers).
            MlKitContext.initializeIfNeeded(RuntimeEnvironment.getApplication());
        }

        /// From the launcher.
        Phone launch() {
            // setup() runs create, start, postCreate, resume and visible, so the bridge and its
            // WebView exist when started() reads them.
            return started(Robolectric.buildActivity(MainActivity.class,
                    new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup());
        }

        /// Android hands `intent` to LinkActivity, which starts MainActivity or brings it back.
        Phone arrive(Intent intent) {
            Robolectric.buildActivity(LinkActivity.class, intent).setup();
            // Taken here, so the intent meant for MainActivity is never recorded in `started`.
            Intent toMain = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            // On the first arrival, MainActivity is built from the forwarded intent, as on a cold
            // start.
            if (main == null) return started(Robolectric.buildActivity(MainActivity.class, toMain).setup());
            // LinkActivity came on top of it: paused, handed the intent, resumed.
            main.pause().newIntent(toMain).resume();
            return this;
        }

        private Phone started(ActivityController<MainActivity> main) {
            this.main = main;
            // Calls are posted through this WebView's script interface, and answers are read from
            // its evaluated scripts.
            this.web = main.get().getBridge().getWebView();
            return this;
        }

        /// The page's listeners, added as the page does on load.
        void listen() throws Exception {
            for (String event : new String[] {"pending", "changed"}) {
                // Labelled "event pending" and "event changed". Later events carry the callback id
                // of this post, which is how events() groups them.
                post("event " + event, "addListener", new JSONObject().put("eventName", event));
            }
            // The predicate never holds, so the looper always runs the full 200 ms to let both
            // registrations settle.
            pump(s -> false, 200);
        }

        /// Posts a page call and waits for its answer (`success`, and `data` or `error`).
        JSONObject call(String method, JSONObject options) throws Exception {
            // Null options become an empty object, since every message carries options.
            String id = post(method, method, options == null ? new JSONObject() : options);
            // Waits up to ten seconds for a message with this id. If none comes, findFirst below
            // is empty and orElseThrow throws NoSuchElementException.
            pump(s -> s.stream().anyMatch(m -> id.equals(m.optString("callbackId"))), 10000);
            return sent.stream().filter(m -> id.equals(m.optString("callbackId"))).findFirst().orElseThrow();
        }

        /// The messages sent to the page for an event, oldest first.
        List<JSONObject> events(String event) {
            List<JSONObject> out = new ArrayList<>();
            // Matches messages by the label of their callback id, so an event is found only if
            // listen() registered it.
            for (JSONObject m : sent) if (("event " + event).equals(labels.get(m.optString("callbackId")))) out.add(m);
            return out;
        }

        private String post(String label, String method, JSONObject options) throws Exception {
            // Pre-increment, so the first id is c1.
            String id = "c" + ++next;
            labels.put(id, label);
            // The object Capacitor's bridge registered on its WebView under `androidBridge`,
            // fetched from the shadow.
            MessageHandler bridge = (MessageHandler) shadowOf(web).getJavascriptInterface("androidBridge");
            // The same JSON the page's script posts: a message for the Boards plugin naming the
            // method, the callback id and the options.
            bridge.postMessage(new JSONObject().put("type", "message").put("callbackId", id)
                    .put("pluginId", "Boards").put("methodName", method).put("options", options).toString());
            return id;
        }

        /// Runs the main looper until `done` holds or `ms` pass, keeping each message the bridge
        /// sends to the page and each activity the app starts.
        void pump(Predicate<List<JSONObject>> done, long ms) throws Exception {
            ShadowLooper looper = shadowOf(Looper.getMainLooper());
            long end = System.currentTimeMillis() + ms;
            do {
                // When the looper is idle, a short sleep lets other threads post work; otherwise
                // exactly one task runs, so each evaluated script is checked before the next one
                // replaces it.
                if (looper.isIdle()) Thread.sleep(5); else looper.runOneTask();
                String js = shadowOf(web).getLastEvaluatedJavascript();
                if (js != seen && js != null && js.startsWith(TO_PAGE)) {
                    // Cuts off the prefix and the closing `)`, leaving the JSON argument.
                    JSONObject m = new JSONObject(js.substring(TO_PAGE.length(), js.length() - 1));
                    sent.add(m);
                    if (print) {
                        // A successful answer prints its data, or {} if it has none; a rejected
                        // one prints its error message.
                        String what = m.optBoolean("success") ? m.optString("data", "{}") : "rejected: " + m.getJSONObject("error").optString("message");
                        System.out.println(labels.get(m.optString("callbackId")) + " -> " + what);
                    }
                }
                // Updated even for scripts that are not messages, so each script is looked at only
                // once.
                seen = js;
                // Drains every started intent, including the viewers the plugin starts.
                for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
                    started.add(i);
                    if (print) System.out.println("started " + i.getComponent().getClassName() + " " + extras(i.getExtras()));
                }
            } while (!done.test(sent) && System.currentTimeMillis() < end);
        }

        /**
         * Turns Bundle values into a JSON object for printing. A value JSON cannot hold, such as a
         * NaN double, makes put throw, and that is rethrown unchecked.
         */
        private static String extras(Bundle b) {
            JSONObject out = new JSONObject();
            if (b != null) for (String k : b.keySet()) {
                try { out.put(k, b.get(k)); } catch (Exception e) { throw new IllegalStateException(e); }
            }
            return out.toString();
        }
    }
}
