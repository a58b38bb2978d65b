package ai.zensalio.view;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/// The boards this phone keeps.
///
/// The record of a board (its id, its name, its page address, when it was
/// added and last opened) is kept in shared preferences.  The board's key
/// is not: it is sealed in the [Vault] under the board's id, and joined
/// back onto the page address only when the board is opened.
final class BoardStore {
    private static final String PREFS_NAME = "zensalio.boards";
    private static final String BOARDS_KEY = "boards";
    private static final String KEEP_AWAKE = "keepAwake";

    private final SharedPreferences prefs;
    private final Vault vault;

    BoardStore(Context ctx) {
        this.prefs = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        this.vault = new Vault(ctx);
    }

    /// The boards, in the order they were added.
    synchronized JSONArray list() {
        try {
            // Each call parses a fresh array, so a change to a returned object stays in memory
            // until it goes back through save. A stored value that is not valid JSON reads as an
            // empty list instead of failing.
            return new JSONArray(prefs.getString(BOARDS_KEY, "[]"));
        } catch (JSONException e) {
            return new JSONArray();
        }
    }

    private void save(JSONArray boards) {
        // commit, not apply: the write is on disk before this returns
        prefs.edit().putString(BOARDS_KEY, boards.toString()).commit();
    }

    /**
     * Null when no board has that id.
     */
    synchronized JSONObject get(String id) {
        JSONArray boards = list();
        for (int i = 0; i < boards.length(); i++) {
            JSONObject b = boards.optJSONObject(i);
            if (b != null && id.equals(b.optString("id"))) return b;
        }
        return null;
    }

    /// The board a link already saved, if any — the same page and the same
    /// key.  Saving a shared link twice gives one board, not two copies of
    /// the same secret on the phone.
    synchronized JSONObject find(ShareLink link) {
        // Every board's key is unsealed to compare it. A board whose key cannot be read never
        // matches, so its link would be saved again as a new board.
        JSONArray boards = list();
        for (int i = 0; i < boards.length(); i++) {
            JSONObject b = boards.optJSONObject(i);
            if (b != null
                    && link.base.equals(b.optString("base"))
                    && link.secret.equals(vault.get(b.optString("id")))) {
                return b;
            }
        }
        return null;
    }

    synchronized JSONObject add(String name, ShareLink link) throws Exception {
        JSONObject existing = find(link);
        // A null or blank name falls back to the host. The name is trimmed and capped at 80
        // characters, so "  Kitchen  " is saved as "Kitchen".
        String clean = name == null || name.trim().isEmpty() ? link.host() : name.trim();
        if (clean.length() > 80) clean = clean.substring(0, 80);

        JSONArray boards = list();
        if (existing != null) {
            // still saved: refresh the name the person may have just typed
            for (int i = 0; i < boards.length(); i++) {
                JSONObject b = boards.getJSONObject(i);
                if (b.optString("id").equals(existing.optString("id"))) {
                    b.put("name", clean);
                    save(boards);
                    return b;
                }
            }
        }

        // The key is sealed before the record is written. If sealing or its write throws, no
        // record is saved. The same id names both the record and its vault entry.
        String id = UUID.randomUUID().toString();
        vault.put(id, link.secret);
        JSONObject board = new JSONObject()
                .put("id", id)
                .put("name", clean)
                .put("base", link.base)
                .put("host", link.host())
                .put("added", System.currentTimeMillis())
                // 0 = never opened
                .put("last", 0);
        boards.put(board);
        save(boards);
        return board;
    }

    synchronized void remove(String id) {
        // An id that matches nothing leaves the vault as it was and rewrites the list unchanged.
        vault.remove(id);
        JSONArray boards = list();
        JSONArray out = new JSONArray();
        for (int i = 0; i < boards.length(); i++) {
            JSONObject b = boards.optJSONObject(i);
            if (b != null && !id.equals(b.optString("id"))) out.put(b);
        }
        save(out);
    }

    synchronized void rename(String id, String name) throws JSONException {
        JSONArray boards = list();
        for (int i = 0; i < boards.length(); i++) {
            JSONObject b = boards.getJSONObject(i);
            // A null or blank name leaves the old name in place, capped at 80 characters like in
            // add.
            if (id.equals(b.optString("id")) && name != null && !name.trim().isEmpty()) {
                String clean = name.trim();
                b.put("name", clean.length() > 80 ? clean.substring(0, 80) : clean);
            }
        }
        save(boards);
    }

    /// The full link to open a saved board, or null when that cannot
    /// happen (the board is gone, or its key could not be read on this
    /// phone).  Stamps the board's last-opened time as a side effect.
    synchronized String open(String id) throws JSONException {
        JSONObject board = get(id);
        if (board == null) return null;
        // The key is checked before stamping, so a board that cannot open keeps its old
        // last-opened time.
        String secret = vault.get(id);
        if (secret == null) return null;
        JSONArray boards = list();
        for (int i = 0; i < boards.length(); i++) {
            JSONObject b = boards.getJSONObject(i);
            if (id.equals(b.optString("id"))) b.put("last", System.currentTimeMillis());
        }
        save(boards);
        // The base comes from the record read before the stamp, and the stamp does not change it.
        return board.optString("base") + "#" + secret;
    }

    /// Whether opening a board asks the phone to keep the screen lit.  One
    /// setting, for all boards.  Off until chosen.
    boolean keepAwake() {
        return prefs.getBoolean(KEEP_AWAKE, false);
    }

    void keepAwake(boolean on) {
        prefs.edit().putBoolean(KEEP_AWAKE, on).commit();
    }
}
