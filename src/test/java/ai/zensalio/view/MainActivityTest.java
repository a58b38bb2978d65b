/*
 * Checks MainActivity on Robolectric. A launcher start registers the Boards plugin with
 * Capacitor's bridge and loads the bridge's app URL. The page the bridge's local server returns
 * there exports the plugin to script. A night-mode configuration change flips the bar icons
 * without recreating the activity.
 */
package ai.zensalio.view;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.Configuration;

import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import com.getcapacitor.Bridge;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void launcherStartsTheBridgeOnTheBoardsPage() throws Exception {
        Start.Phone phone = new Start.Phone(false).launch();
        Bridge bridge = phone.main.get().getBridge();
        assertNotNull(bridge.getPlugin("Boards"));
        // The shadow records the last URL passed to loadUrl.
        String url = shadowOf(phone.web).getLastLoadedUrl();
        assertEquals(bridge.getAppUrl(), url);
        // What the bridge's local server serves there (a web view asks for its root path): the
        // app's page, with the plugin exported.
        String page = new String(bridge.getLocalServer().shouldInterceptRequest(Start.request(url + "/", true))
                .getData().readAllBytes(), UTF_8);
        // The page's script names the plugin both as a property of Plugins and in the JSON list of
        // exported plugins.
        assertTrue(page.contains("window.Capacitor.Plugins.Boards"));
        assertTrue(page.contains("\"name\":\"Boards\""));
    }

    @Test
    public void nightModeTurnsTheBarIconsLight() {
        Start.Phone phone = new Start.Phone(false).launch();
        MainActivity main = phone.main.get();
        WindowInsetsControllerCompat bars = WindowCompat.getInsetsController(main.getWindow(), main.getWindow().getDecorView());
        for (int mode : new int[] {Configuration.UI_MODE_NIGHT_YES, Configuration.UI_MODE_NIGHT_NO}) {
            // A copy of the current configuration, so only the night bits below change.
            Configuration config = new Configuration(main.getResources().getConfiguration());
            // Clears the night bits with UI_MODE_NIGHT_MASK, then sets the chosen mode.
            config.uiMode = (config.uiMode & ~Configuration.UI_MODE_NIGHT_MASK) | mode;
            phone.main.configurationChange(config);
            // The same instance is still there, so the activity handled the change itself instead
            // of being recreated.
            assertEquals(main, phone.main.get());
            boolean day = mode == Configuration.UI_MODE_NIGHT_NO;
            // A light bar appearance asks for dark icons, so it is true by day and false at night,
            // which leaves light icons.
            assertEquals(day, bars.isAppearanceLightStatusBars());
            assertEquals(day, bars.isAppearanceLightNavigationBars());
        }
    }
}
