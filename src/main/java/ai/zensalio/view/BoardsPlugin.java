package ai.zensalio.view;

import android.content.Intent;
import android.net.Uri;

import androidx.core.content.pm.ShortcutInfoCompat;
import androidx.core.content.pm.ShortcutManagerCompat;
import androidx.core.graphics.drawable.IconCompat;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.google.mlkit.vision.barcode.common.Barcode;
import com.google.mlkit.vision.codescanner.GmsBarcodeScannerOptions;
import com.google.mlkit.vision.codescanner.GmsBarcodeScanning;

import java.util.Collections;

import org.json.JSONException;
import org.json.JSONObject;

/// The boards, from where they are kept to where they are watched.
///
/// A saved board is, after opening, exactly a shared link — the page
/// address with the key after `#` taken back out of the vault — and the
/// viewer is started with that link.
///
/// The methods the JavaScript calls:
///
/// - `list` → `{ boards: [...], keepAwake }`
/// - `pending` → `{ host }` when a link has arrived and is waiting for its
///   name, `{ error }` when one could not be read, or `{}`.
/// - `dropPending` → nothing.  Forgets a pending arrival without opening
///   anything.
/// - `add({ link?, name? })` → `{ board }` — with no `link` argument it
///   takes the one waiting in `pending`.
/// - `remove({ id })`, `rename({ id, name })`
/// - `open({ id })` → nothing.  Starts the viewer on the saved board.
/// - `setKeepAwake({ on })` → nothing
/// - `scan` → `{ opened }`, `{ host }`, `{ canceled }` or a rejection — the
///   Google Play services code scanner, reading QR codes.
/// - `pin({ id })` → nothing — a launcher shortcut opening that board
///   directly.
///
/// And two events:
///
/// - `pending` — `{ host }` when a link arrives and waits for a name,
///   `{ error }` when it could not be read, or a shortcut's board did not
///   open.  Retained until a listener is there to take it.
/// - `changed` — the board list changed (a board was opened).
@CapacitorPlugin(name = "Boards")
public class BoardsPlugin extends Plugin {

    /// The action a launcher shortcut fires, carrying the board id in
    /// [EXTRA_BOARD].
    static final String ACTION_OPEN = "ai.zensalio.view.OPEN_BOARD";
    static final String EXTRA_BOARD = "board";
    /// What the person is told when a saved board's key did not come back.
    static final String KEY_GONE = "This board's key is gone from this phone (was the app restored from another one?). Remove it and add the link again.";

    /**
     * Created in load. Every other member reads it after that.
     */
    private BoardStore store;
    /// A share or deep link that arrived before it had a name — held until
    /// the JavaScript saves it, or until another arrives.
    private ShareLink pending;
    /// Why the most recent arrival could not be read, as the JS sees it
    /// (`pending` → `{ error }`).
    private String pendingError;

    @Override
    public void load() {
        this.store = new BoardStore(getContext());
        // Handle the intent the activity was started with, then replace it
        // so it is not handled again.
        Intent launch = getActivity().getIntent();
        if (launch != null) {
            handle(launch);
            getActivity().setIntent(new Intent(Intent.ACTION_MAIN));
        }
    }

    @Override
    protected void handleOnResume() {
        super.handleOnResume();
        // A link caught by LinkActivity on the way in.
        Intent received = LinkActivity.take();
        if (received != null) handle(received);
    }

    @Override
    protected void handleOnNewIntent(Intent intent) {
        super.handleOnNewIntent(intent);
        handle(intent);
    }

    private void handle(Intent i) {
        // Any other action, or VIEW without data, is ignored without an event.
        String action = i.getAction();
        try {
            if (ACTION_OPEN.equals(action)) {
                String id = i.getStringExtra(EXTRA_BOARD);
                // A board that does not open is told to the page like an arrival that could not be read.
                if (id != null && !openBoard(id)) throw new IllegalArgumentException(KEY_GONE);
            } else if (Intent.ACTION_VIEW.equals(action) && i.getData() != null) {
                arrived(ShareLink.parse(i.getData().toString()));
            } else if (Intent.ACTION_SEND.equals(action)) {
                String text = i.getStringExtra(Intent.EXTRA_TEXT);
                arrived(ShareLink.find(text)); // no link named: a rejection, never a guess
            }
        } catch (IllegalArgumentException e) {
            // Hold the failure as the pending item, and clear `pending`
            // first so a rejected arrival never leaves a link on offer.
            pending = null;
            pendingError = e.getMessage();
            // Retained, so a failure that lands before the page has a listener still reaches it.
            notifyListeners("pending", new JSObject().put("error", pendingError), true);
        }
    }

    /// Open it if it is already a board, otherwise hold it until it is
    /// named.
    private void arrived(ShareLink link) {
        // A link already kept (same base, same key) opens straight away and is never held.
        JSONObject existing = store.find(link);
        if (existing != null) {
            openBoard(existing.optString("id"));
        } else {
            // A newer arrival replaces any link still waiting, and clears an earlier error.
            pending = link;
            pendingError = null;
            notifyListeners("pending", new JSObject().put("host", link.host()), true);
        }
    }

    /// Opens a saved board in the viewer — whether from a launcher shortcut,
    /// a tapped row, a scan, or a link that found its board already kept.
    /// Returns whether it opened: a board whose key did not come back opens
    /// nowhere, and the caller owes the person words about it.
    private boolean openBoard(String id) {
        String url;
        // Any failure from the store counts as "did not open".
        try { url = store.open(id); } catch (Exception e) { url = null; }
        if (url == null) return false;
        Intent intent = new Intent(getContext(), ViewerActivity.class);
        intent.putExtra("url", url);
        // The keep-awake setting is read at each open, so changing it affects the next board
        // opened.
        intent.putExtra("awake", store.keepAwake());
        getActivity().startActivity(intent);
        // Sent because open stamped the board's last-opened time. Not retained.
        notifyListeners("changed", new JSObject());
        return true;
    }

    @PluginMethod
    public void list(PluginCall call) {
        JSObject res = new JSObject();
        try {
            // Sent as text and parsed again, to turn the stored JSONArray into a JSArray.
            res.put("boards", new JSArray(store.list().toString()));
        } catch (JSONException e) {
            res.put("boards", new JSArray());
        }
        res.put("keepAwake", store.keepAwake());
        call.resolve(res);
    }

    @PluginMethod
    public void pending(PluginCall call) {
        JSObject res = new JSObject();
        // At most one of host and error is present, because every path that sets one clears the
        // other.
        if (pending != null) res.put("host", pending.host());
        if (pendingError != null) res.put("error", pendingError);
        call.resolve(res);
    }

    @PluginMethod
    public void dropPending(PluginCall call) {
        pending = null;
        pendingError = null;
        call.resolve();
    }

    @PluginMethod
    public void add(PluginCall call) {
        // A `link` from the JS is read and answered on its own; without it,
        // the held arrival is saved.
        ShareLink link;
        try {
            String typed = call.getString("link");
            // A typed link goes through find, so text around the link is accepted.
            link = typed != null ? ShareLink.find(typed) : pending;
        } catch (IllegalArgumentException e) {
            call.reject(e.getMessage());
            return;
        }
        if (link == null) { call.reject("There is no link to save."); return; }
        try {
            // For a link already saved this returns that board, renamed, not a new one.
            JSONObject board = store.add(call.getString("name"), link);
            // The held link is cleared only after it is saved, and only when it was the one saved.
            // A failed save leaves it on offer, and a typed link leaves it alone.
            if (call.getString("link") == null) pending = null;
            call.resolve(new JSObject().put("board", JSObject.fromJSONObject(board)));
        } catch (Exception e) {
            call.reject("The board could not be saved on this phone.");
        }
    }

    @PluginMethod
    public void remove(PluginCall call) {
        String id = call.getString("id");
        if (id != null) {
            // The shortcut id is the board id (see pin), which is how the shortcut is found here.
            // A call with no id resolves and changes nothing.
            store.remove(id);
            // A board's launcher shortcut does not outlive the board: the
            // dynamic one is removed, a pinned one is disabled.
            ShortcutManagerCompat.removeDynamicShortcuts(getContext(), Collections.singletonList(id));
            ShortcutManagerCompat.disableShortcuts(getContext(),
                    Collections.singletonList(id),
                    "This board was removed.");
        }
        call.resolve();
    }

    @PluginMethod
    public void rename(PluginCall call) {
        try {
            // A missing id becomes "", which matches no board, so the call resolves with nothing
            // renamed.
            store.rename(call.getString("id", ""), call.getString("name"));
            call.resolve();
        } catch (Exception e) {
            call.reject("The name could not be saved.");
        }
    }

    @PluginMethod
    public void open(PluginCall call) {
        // A board whose key is gone must not look opened, so the rejection
        // is a sentence the list can show.
        if (openBoard(call.getString("id", ""))) {
            call.resolve();
        } else {
            call.reject(KEY_GONE);
        }
    }

    @PluginMethod
    public void setKeepAwake(PluginCall call) {
        // A missing or null `on` is stored as off.
        store.keepAwake(Boolean.TRUE.equals(call.getBoolean("on", false)));
        call.resolve();
    }

    @PluginMethod
    public void scan(PluginCall call) {
        // QR codes only.
        GmsBarcodeScannerOptions options = new GmsBarcodeScannerOptions.Builder()
                .setBarcodeFormats(Barcode.FORMAT_QR_CODE)
                .build();
        GmsBarcodeScanning.getClient(getActivity(), options).startScan()
                .addOnSuccessListener(code -> {
                    try {
                        // A code with no raw value is rejected by find like any empty text.
                        ShareLink link = ShareLink.find(code.getRawValue());
                        JSONObject existing = store.find(link);
                        if (existing != null) {
                            openBoard(existing.optString("id"));
                            call.resolve(new JSObject().put("opened", true));
                        } else {
                            // Held like an arrival, but with no event: the host goes back in this
                            // call's result.
                            pending = link;
                            pendingError = null;
                            call.resolve(new JSObject().put("host", link.host()));
                        }
                    } catch (IllegalArgumentException e) {
                        call.reject(e.getMessage());
                    }
                })
                .addOnCanceledListener(() -> call.resolve(new JSObject().put("canceled", true)))
                .addOnFailureListener(e -> call.reject(
                        "The scanner could not start on this phone (it needs Google Play services). Paste the link instead."));
    }

    @PluginMethod
    public void pin(PluginCall call) {
        String id = call.getString("id", "");
        JSONObject board = store.get(id);
        if (board == null) { call.reject("No such board."); return; }
        // Rejected before anything is built, so the JS can say why.
        if (!ShortcutManagerCompat.isRequestPinShortcutSupported(getContext())) {
            call.reject("This launcher does not take shortcuts.");
            return;
        }
        // An explicit component with the board id as an extra: the
        // shortcut goes through LinkActivity like every other arrival.
        Intent intent = new Intent(ACTION_OPEN, Uri.EMPTY, getContext(), LinkActivity.class);
        intent.putExtra(EXTRA_BOARD, id);
        String name = board.optString("name", "zensalio");
        // The board id is the shortcut id, so remove() can disable the shortcut later. The short
        // label is capped at 24 characters.
        ShortcutInfoCompat shortcut = new ShortcutInfoCompat.Builder(getContext(), id)
                .setShortLabel(name.length() > 24 ? name.substring(0, 24) : name)
                .setLongLabel(name)
                .setIcon(IconCompat.createWithResource(getContext(), R.mipmap.ic_launcher))
                .setIntent(intent)
                .build();
        // No result callback: the system's own confirmation is the feedback.
        ShortcutManagerCompat.requestPinShortcut(getContext(), shortcut, null);
        call.resolve();
    }
}
