/*
 * Tests the rules beneath the plugin without any bridge. ShareLink.parse refuses some links and
 * splits the rest into origin, base and secret. BoardStore keeps board records and Vault keeps
 * sealed keys. These tests build no Phone, so each one that touches stored keys installs the
 * keystore provider itself.
 */
package ai.zensalio.view;

import static ai.zensalio.view.BoardsPluginTest.KEY;
import static ai.zensalio.view.BoardsPluginTest.LINK;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import android.content.Context;
import android.content.SharedPreferences;

import keystore.AndroidKeyStoreStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/// The rules the jobs rest on: what a link may be, and how a board is kept.
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    private static String refused(String link) {
        // Refusals come as IllegalArgumentException, and its message is the text the page is
        // given, so the tests compare it word for word.
        return assertThrows(IllegalArgumentException.class, () -> ShareLink.parse(link)).getMessage();
    }

    @Test
    public void aLinkIsHttpsOrPlainHttpToThisPhoneOnly() {
        assertEquals("http://localhost:8080", ShareLink.parse("http://localhost:8080/b#" + KEY).origin);
        assertEquals("http://127.0.0.1", ShareLink.parse("http://127.0.0.1/b#" + KEY).origin);
        assertEquals("http://[::1]", ShareLink.parse("http://[::1]/b#" + KEY).origin);
        // Any other host over http, and any scheme other than http or https, gets the same
        // message.
        assertEquals("A shared board's link starts with https://.", refused("http://example.org/b#" + KEY));
        assertEquals("A shared board's link starts with https://.", refused("ftp://example.org/b#" + KEY));
        // A user name before `@` is refused even over https.
        assertEquals("That link carries a user name; a share link does not.", refused("https://me@example.org/b#" + KEY));
    }

    @Test
    public void theKeyIsExactly43Base64UrlCharactersWithNoPaddingBits() {
        String notAKey = "The key in that link is not a share key (43 characters after #).";
        // 44 characters, one too many.
        assertEquals(notAKey, refused("https://example.org/#" + KEY + "A"));
        // 42 characters and `=`; padding is not a key character.
        assertEquals(notAKey, refused("https://example.org/#" + KEY.substring(1) + "="));
        // 43 base64url characters carry 258 bits, two more than a 32-byte key, so the last
        // character's two low bits must be zero. A (0) passes; B (1) does not.
        assertEquals(notAKey, refused("https://example.org/#" + KEY.substring(1) + "B"));
        assertEquals("That link carries no key (the part after #).", refused("https://example.org/b"));
        // Starts with `-` and `_` from the URL-safe alphabet and ends in w (48), whose two low
        // bits are zero.
        String key = "-_" + KEY.substring(3) + "w";
        // Scheme and host are matched without regard to case and come out lowercase. The default
        // port 443 is dropped, the query stays in `base`, and the `&view=2` after the key is not
        // part of the secret.
        ShareLink link = ShareLink.parse("HTTPS://Example.ORG:443/b?x=1#" + key + "&view=2");
        assertEquals(key, link.secret);
        assertEquals("https://example.org", link.origin);
        assertEquals("https://example.org/b?x=1", link.base);
        // A non-default https port stays in the origin.
        assertEquals("https://example.org:8443", ShareLink.parse("https://example.org:8443/#" + KEY).origin);
    }

    @Test
    public void theRecordNeverHoldsTheKeyAndABrokenListReadsEmpty() throws Exception {
        AndroidKeyStoreStandIn.install();
        Context app = RuntimeEnvironment.getApplication();
        BoardStore store = new BoardStore(app);
        // Saves a board record and its key, then reads back the stored list to check it.
        store.add("Kitchen", ShareLink.parse(LINK));
        SharedPreferences prefs = app.getSharedPreferences("zensalio.boards", Context.MODE_PRIVATE);
        // The list is stored as text under `boards` in zensalio.boards, and the key must not
        // appear in it.
        assertFalse(prefs.getString("boards", "").contains(KEY));
        prefs.edit().putString("boards", "not json").commit();
        // Unparseable list text reads as zero boards instead of throwing.
        assertEquals(0, store.list().length());
    }

    @Test
    public void aSealedKeyMovedToAnotherIdDoesNotOpen() throws Exception {
        AndroidKeyStoreStandIn.install();
        Context app = RuntimeEnvironment.getApplication();
        Vault vault = new Vault(app);
        // `put` seals the key under the id "one", and `get` with that id gives it back.
        vault.put("one", KEY);
        assertEquals(KEY, vault.get("one"));
        SharedPreferences sealed = app.getSharedPreferences("zensalio.vault", Context.MODE_PRIVATE);
        // The sealed text is copied byte for byte to the id "two". `get` gives null there, so a
        // seal opens only under the id it was made for.
        sealed.edit().putString("two", sealed.getString("one", null)).commit();
        assertNull(vault.get("two"));
    }
}
