/*
 * Exercises the page's calls on the plugin against a Phone that is launched and listening before
 * each test. Helpers turn name/value pairs into the options object and unwrap the `data` or
 * `error` part of each answer. KEY, LINK, OTHER, data() and error() are shared with the other
 * tests. Some tests also look past the answers: at the vault preferences keyed by board id, at the
 * shortcut manager's shadow, and at the intents of started activities.
 */
package ai.zensalio.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ShortcutInfo;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowShortcutManager;
import org.robolectric.util.ReflectionHelpers;

/// The page's calls, each posted to Capacitor's bridge in the running app.
@RunWith(RobolectricTestRunner.class)
public class BoardsPluginTest {
    /**
     * The key after `#` must have exactly 43 characters, and a run of A passes the key rule that
     * RulesTest checks.
     */
    static final String KEY = "A".repeat(43);
    static final String LINK = "https://boards.example.org/b/1#" + KEY;
    /**
     * A second board on another path. Its key ends in E, which, like A, leaves the unused low bits
     * of the last character zero.
     */
    static final String OTHER = "https://boards.example.org/b/2#" + "B".repeat(42) + "E";

    /**
     * Set afresh by launch() before every test.
     */
    private Start.Phone phone;

    @Before
    public void launch() throws Exception {
        phone = new Start.Phone(false).launch();
        // Listening before anything else means events() sees every event a test causes.
        phone.listen();
    }

    private JSONObject call(String method, Object... options) throws Exception {
        JSONObject o = new JSONObject();
        // Options come as name, value pairs: call("add", "link", l, "name", n) gives {link: l,
        // name: n}. An odd count fails on the missing value.
        for (int i = 0; i < options.length; i += 2) o.put((String) options[i], options[i + 1]);
        return phone.call(method, o);
    }

    private JSONObject add(String link, String name) throws Exception {
        return data(call("add", "link", link, "name", name)).getJSONObject("board");
    }

    private JSONArray boards() throws Exception {
        return data(call("list")).getJSONArray("boards");
    }

    static JSONObject data(JSONObject answer) throws Exception {
        // getJSONObject throws if there is no `data`, so a rejected call fails the test right
        // here.
        return answer.getJSONObject("data");
    }

    static String error(JSONObject answer) throws Exception {
        // First asserts that the call was rejected, then reads its message.
        assertFalse(answer.optBoolean("success"));
        return answer.getJSONObject("error").optString("message");
    }

    @Test
    public void listShowsTheBoardsInOrderAndTheSetting() throws Exception {
        add(LINK, "Kitchen");
        add(OTHER, "Hall");
        JSONObject list = data(call("list"));
        assertEquals("Kitchen", list.getJSONArray("boards").getJSONObject(0).getString("name"));
        assertEquals("Hall", list.getJSONArray("boards").getJSONObject(1).getString("name"));
        // `keepAwake` stays false until `setKeepAwake` turns it on.
        assertFalse(list.getBoolean("keepAwake"));
    }

    @Test
    public void addSealsTheKeyAndKeepsOneBoardALink() throws Exception {
        // The link is found inside the surrounding words and the name is trimmed. `base` keeps the
        // scheme, host and path, but drops the key.
        JSONObject board = add("see " + LINK + " there", "  Kitchen  ");
        assertEquals("Kitchen", board.getString("name"));
        assertEquals("https://boards.example.org/b/1", board.getString("base"));
        // The whole serialised record is searched, not just one field.
        assertFalse(board.toString().contains(KEY));
        // The same link again: the same board, renamed; a blank name is the host.
        assertEquals(board.getString("id"), add(LINK, " ").getString("id"));
        assertEquals(1, boards().length());
        assertEquals("boards.example.org/b/1", boards().getJSONObject(0).getString("name"));
        // With no `link` option and nothing pending, `add` is rejected.
        assertEquals("There is no link to save.", error(call("add", "name", "x")));
    }

    @Test
    public void dropPendingForgetsAnArrival() throws Exception {
        // The app is running and listening, so this arrival goes to MainActivity as a new intent.
        phone.arrive(new Intent(Intent.ACTION_VIEW, android.net.Uri.parse(LINK)));
        assertEquals("boards.example.org/b/1", data(call("pending")).getString("host"));
        // After `dropPending`, `pending` answers with an empty data object.
        call("dropPending");
        assertEquals(0, data(call("pending")).length());
    }

    @Test
    public void renameTrimsCapsAndKeepsTheOldForBlank() throws Exception {
        String id = add(LINK, "Kitchen").getString("id");
        // Surrounding spaces are trimmed, as in `add`.
        call("rename", "id", id, "name", "  Hall  ");
        assertEquals("Hall", boards().getJSONObject(0).getString("name"));
        // A blank rename keeps the current name, unlike `add`, where a blank name becomes the
        // host.
        call("rename", "id", id, "name", "   ");
        assertEquals("Hall", boards().getJSONObject(0).getString("name"));
        // 100 characters go in and the first 80 are kept.
        call("rename", "id", id, "name", "x".repeat(100));
        assertEquals("x".repeat(80), boards().getJSONObject(0).getString("name"));
    }

    @Test
    public void removeDropsTheRecordTheKeyAndTheShortcut() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        String id = add(LINK, "Kitchen").getString("id");
        // The board is pinned first, so `remove` has a shortcut to act on.
        assertTrue(call("pin", "id", id).getBoolean("success"));
        call("remove", "id", id);
        assertEquals(0, boards().length());
        // The vault preferences hold each sealed key under its board's id, and `remove` deletes
        // that entry.
        assertFalse(app.getSharedPreferences("zensalio.vault", Context.MODE_PRIVATE).contains(id));
        // Robolectric's shadow records disabled pinned shortcuts in this static map, which is read
        // here by reflection.
        Map<String, ShortcutInfo> disabled = ReflectionHelpers.getStaticField(ShadowShortcutManager.class, "disabledPinnedShortcuts");
        assertTrue(disabled.containsKey(id));
        // Saved again, it is a new board: nothing of the old one matched.
        assertFalse(add(LINK, "Kitchen").getString("id").equals(id));
    }

    @Test
    public void openStartsTheViewerOnTheFullLink() throws Exception {
        String id = add(LINK, "Kitchen").getString("id");
        // The viewer gets the full link with its key, which the board record does not hold, so the
        // key comes from the vault.
        assertTrue(call("open", "id", id).getBoolean("success"));
        Intent viewer = phone.started.get(0);
        assertEquals(ViewerActivity.class.getName(), viewer.getComponent().getClassName());
        assertEquals(LINK, viewer.getStringExtra("url"));
        assertFalse(viewer.getBooleanExtra("awake", true));
        // Opening sends one `changed` event and sets the board's `last` time above zero.
        assertEquals(1, phone.events("changed").size());
        assertTrue(boards().getJSONObject(0).getLong("last") > 0);

        // Its key gone from the vault: nothing opens, and the page is told why.
        RuntimeEnvironment.getApplication().getSharedPreferences("zensalio.vault", Context.MODE_PRIVATE).edit().clear().commit();
        // commit() wrote the cleared vault synchronously, so this `open` finds no key.
        assertTrue(error(call("open", "id", id)).startsWith("This board's key is gone from this phone"));
        // Still one: the failed `open` started nothing.
        assertEquals(1, phone.started.size());
    }

    @Test
    public void keepAwakeIsListedAndReachesTheNextViewer() throws Exception {
        String id = add(LINK, "Kitchen").getString("id");
        // The setting is stored; `list` reports it and `open` reads it.
        call("setKeepAwake", "on", true);
        assertTrue(data(call("list")).getBoolean("keepAwake"));
        call("open", "id", id);
        // `open` reads the setting when it starts a viewer, so only viewers started after the
        // change get `awake` true.
        assertTrue(phone.started.get(0).getBooleanExtra("awake", false));
    }
}
