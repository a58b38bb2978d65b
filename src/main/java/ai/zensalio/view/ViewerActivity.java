/*
 * Shows one board full screen from the extras of the intent that started it. The screen stays on
 * when `awake` is true. The `url` is loaded into a WebView with script and DOM storage enabled. If
 * the main page fails to load, a centred offline text replaces the WebView as content.
 */
package ai.zensalio.view;

import android.app.Activity;
import android.os.Bundle;
import android.view.Gravity;
import android.view.WindowManager;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

/// A saved board, full screen: its page with the key after `#`, as
/// [BoardsPlugin] opened it (the extras `url` and `awake`).
public class ViewerActivity extends Activity {
    @Override
    protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        // The keep-awake setting as it was when the board was opened.
        if (getIntent().getBooleanExtra("awake", false)) {
            // The flag is set on this activity's window, so it lasts only while the viewer is
            // shown. A missing `awake` extra reads as false, so the screen may sleep.
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
        WebView web = new WebView(this);
        // A board is a web page: it runs its script and keeps its storage.
        web.getSettings().setJavaScriptEnabled(true);
        web.getSettings().setDomStorageEnabled(true);
        web.setWebViewClient(new WebViewClient() {
            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                // Only the board's page itself failing; a missing image is the page's business.
                if (request.isForMainFrame()) {
                    // Nothing reloads the WebView after this, so the text stays until a new viewer
                    // is started.
                    TextView offline = new TextView(ViewerActivity.this);
                    offline.setGravity(Gravity.CENTER);
                    offline.setText(R.string.viewer_offline);
                    setContentView(offline);
                }
            }
        });
        setContentView(web);
        web.loadUrl(getIntent().getStringExtra("url"));
    }
}
