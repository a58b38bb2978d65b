/*
 * Builds ViewerActivity with the `url` and `awake` extras and checks what its content shows. The
 * WebView is loaded with the full link. The keep-screen-on window flag is set only when `awake` is
 * true. The offline text takes the WebView's place only when a main-frame request fails.
 */
package ai.zensalio.view;

import static ai.zensalio.view.BoardsPluginTest.LINK;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ViewerActivityTest {
    private static ViewerActivity viewer(boolean awake) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ViewerActivity.class)
                .putExtra("url", LINK).putExtra("awake", awake);
        // setup() runs create through resume, so onCreate has already set the content and loaded
        // the url.
        return Robolectric.buildActivity(ViewerActivity.class, intent).setup().get();
    }

    private static View shown(ViewerActivity v) {
        // The first child of android.R.id.content is the view last passed to setContentView.
        return ((ViewGroup) v.findViewById(android.R.id.content)).getChildAt(0);
    }

    @Test
    public void showsTheBoardAndKeepsTheScreenOnOnlyWhenAwake() {
        for (boolean awake : new boolean[] {true, false}) {
            ViewerActivity v = viewer(awake);
            assertEquals(LINK, shadowOf((WebView) shown(v)).getLastLoadedUrl());
            assertEquals(awake, (v.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        }
    }

    @Test
    public void aPageThatCannotLoadShowsTheOfflineText() {
        ViewerActivity v = viewer(false);
        WebView web = (WebView) shown(v);
        // A part of the page failing leaves the board on screen.
        shadowOf(web).getWebViewClient().onReceivedError(web, Start.request("https://boards.example.org/a.png", false), null);
        assertEquals(web, shown(v));
        // A failure of the board's page itself swaps the content for the offline text.
        shadowOf(web).getWebViewClient().onReceivedError(web, Start.request(LINK, true), null);
        assertTrue(shown(v) instanceof TextView);
        assertEquals(v.getString(R.string.viewer_offline), ((TextView) shown(v)).getText().toString());
    }
}
