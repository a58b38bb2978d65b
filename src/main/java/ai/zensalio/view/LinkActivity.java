package ai.zensalio.view;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/// The component that receives zensalio links and launcher shortcuts.
///
/// It holds a copy of the intent it was started with, starts MainActivity,
/// and finishes.  The Boards plugin reads the held intent through [take]
/// when MainActivity resumes.
public class LinkActivity extends Activity {

    /// The arrival waiting for the plugin.  Written in onCreate, read out
    /// in [take].
    private static Intent held;

    /// Hands over what arrived, once, so the same arrival is not handled
    /// twice.  Returns null when nothing is held.
    static synchronized Intent take() {
        Intent intent = held;
        held = null;
        return intent;
    }

    @Override
    protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        synchronized (LinkActivity.class) {
            // A newer arrival overwrites one not yet taken, so only the latest is handled.
            held = new Intent(getIntent());
        }
        startActivity(new Intent(this, MainActivity.class)
            // Into the app's task, reusing a MainActivity already on top.
            .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
                | Intent.FLAG_ACTIVITY_NEW_TASK));
        // Finishes at once, so this component never stays on screen.
        finish();
    }
}
