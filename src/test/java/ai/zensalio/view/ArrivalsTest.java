/*
 * Tests how links reach the app through Start.Phone. Shared text, tapped links and shortcut taps
 * all pass through LinkActivity. An unknown link is held as the pending arrival: the page can read
 * it with the `pending` call, gets it as a `pending` event, and the hold clears once `add` saves
 * it. A link that is already saved skips the hold and starts the viewer at once. Each test builds
 * its own Phone, so an arrival that comes before `listen()` is checked by asking `pending`
 * afterwards.
 */
package ai.zensalio.view;

import static ai.zensalio.view.BoardsPluginTest.KEY;
import static ai.zensalio.view.BoardsPluginTest.LINK;
import static ai.zensalio.view.BoardsPluginTest.data;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.net.Uri;

import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/// What Android hands the app: shared text, tapped links, scanned codes, launcher shortcuts.
@RunWith(RobolectricTestRunner.class)
public class ArrivalsTest {
    /**
     * This is the ACTION_SEND intent a share sheet delivers for plain text, with the text in
     * EXTRA_TEXT; the link may sit inside other words.
     */
    private static Intent shared(String text) {
        return new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text);
    }

    @Test
    public void sharedTextStartingTheAppIsHeldUntilNamed() throws Exception {
        // The arrival comes before any launch, so MainActivity is first built from the intent that
        // LinkActivity forwards, while no listener exists yet.
        Start.Phone phone = new Start.Phone(false).arrive(shared("Our board: " + LINK));
        phone.listen();
        // `host` holds the link's host and path, without the scheme or anything after `#`.
        assertEquals("boards.example.org/b/1", data(phone.call("pending", null)).getString("host"));
        // Retained until the page listened.
        assertEquals("boards.example.org/b/1", data(phone.events("pending").get(0)).getString("host"));
        // With no `link` option, `add` saves the held link under the given name. After that,
        // `pending` answers with an empty data object.
        JSONObject board = data(phone.call("add", new JSONObject().put("name", "Kitchen"))).getJSONObject("board");
        assertEquals("Kitchen", board.getString("name"));
        assertEquals(0, data(phone.call("pending", null)).length());
    }

    @Test
    public void sharedTextReachesARunningAppAndABadOneHoldsNoLink() throws Exception {
        // Here the app already runs and listens, so Phone.arrive hands the intent over through
        // pause, newIntent and resume instead of building MainActivity.
        Start.Phone phone = new Start.Phone(false).launch();
        phone.listen();
        phone.arrive(shared(LINK));
        // The event is posted later on the looper, so the looper is pumped until one `pending`
        // event is kept, giving up after five seconds.
        phone.pump(s -> phone.events("pending").size() == 1, 5000);
        assertEquals("boards.example.org/b/1", data(phone.events("pending").get(0)).getString("host"));

        // Text without a link still replaces what is held. `pending` now carries `error` and no
        // `host`.
        phone.arrive(shared("no link in here"));
        JSONObject pending = data(phone.call("pending", null));
        assertEquals("That is not a link (it should start with https://).", pending.getString("error"));
        assertFalse(pending.has("host"));
        // A plain-http link to a host that is not the phone itself is refused by the scheme rule
        // that RulesTest checks.
        phone.arrive(shared("http://boards.example.org/#" + KEY));
        assertEquals("A shared board's link starts with https://.", data(phone.call("pending", null)).getString("error"));
        // Each of the three arrivals sent one `pending` event, whether it was held or refused.
        assertEquals(3, phone.events("pending").size());
    }

    @Test
    public void aTappedLinkIsHeld() throws Exception {
        // A tapped link comes as ACTION_VIEW with the link as its data, and it is held just like
        // shared text.
        Start.Phone phone = new Start.Phone(false).arrive(new Intent(Intent.ACTION_VIEW, Uri.parse(LINK)));
        phone.listen();
        assertEquals("boards.example.org/b/1", data(phone.call("pending", null)).getString("host"));
    }

    @Test
    public void aKnownLinkOpensItsBoardAtOnce() throws Exception {
        Start.Phone phone = new Start.Phone(false).launch();
        phone.listen();
        // The link is saved first, so the arrival below finds it already known.
        phone.call("add", new JSONObject().put("link", LINK).put("name", "Kitchen"));
        phone.arrive(new Intent(Intent.ACTION_VIEW, Uri.parse(LINK)));
        // A known link starts the viewer with the full link, key included, and leaves nothing
        // pending and no event sent.
        phone.pump(s -> !phone.started.isEmpty(), 5000);
        assertEquals(LINK, phone.started.get(0).getStringExtra("url"));
        assertEquals(0, data(phone.call("pending", null)).length());
        assertTrue(phone.events("pending").isEmpty());
    }

    @Test
    public void scanWithoutPlayServicesEndsInTheSentence() throws Exception {
        Start.Phone phone = new Start.Phone(false).launch();
        // On this host the scanner cannot start, so `scan` is rejected, and error() returns the
        // message of that rejection.
        assertEquals("The scanner could not start on this phone (it needs Google Play services). Paste the link instead.",
                BoardsPluginTest.error(phone.call("scan", null)));
    }

    @Test
    public void aPinnedShortcutOpensItsBoard() throws Exception {
        Start.Phone phone = new Start.Phone(false).launch();
        // This name has 36 characters, more than the 24 the short label keeps. The short label is
        // therefore "The kitchen board of the", while the long label keeps the whole name.
        String name = "The kitchen board of the third floor";
        String id = data(phone.call("add", new JSONObject().put("link", LINK).put("name", name)))
                .getJSONObject("board").getString("id");
        assertTrue(phone.call("pin", new JSONObject().put("id", id)).getBoolean("success"));
        Context app = RuntimeEnvironment.getApplication();
        List<ShortcutInfo> pinned = app.getSystemService(ShortcutManager.class).getPinnedShortcuts();
        // The shortcut's id is the board's id; BoardsPluginTest relies on this to find the
        // disabled shortcut after `remove`.
        assertEquals(id, pinned.get(0).getId());
        assertEquals(name.substring(0, 24), pinned.get(0).getShortLabel().toString());
        assertEquals(name, pinned.get(0).getLongLabel().toString());
        Intent tap = pinned.get(0).getIntent();
        // The shortcut's intent targets LinkActivity, so a tap takes the same path as any other
        // arriving link.
        assertEquals(LinkActivity.class.getName(), tap.getComponent().getClassName());

        phone.arrive(tap);
        phone.pump(s -> !phone.started.isEmpty(), 5000);
        assertEquals(LINK, phone.started.get(0).getStringExtra("url"));
        // `pin` with an id that matches no saved board is rejected, and nothing is pinned.
        assertEquals("No such board.", BoardsPluginTest.error(phone.call("pin", new JSONObject().put("id", "nope"))));
    }
}
