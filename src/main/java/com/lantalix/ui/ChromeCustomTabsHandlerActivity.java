/*
 * Handles a custom tab's copy and share menu actions for the current page's URL, then closes
 * itself at once.
 */
package com.lantalix.ui;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import com.lantalix.R;

/**
 * Receives the custom tab's menu items (see ContextUtils.createChromeCustomTabsIntent): copies or
 * shares the page's URL, which the tab puts in the intent's data, and closes without showing UI.
 */
public class ChromeCustomTabsHandlerActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        String url = getIntent().getDataString();
        String action = getIntent().getAction();
        // Without a URL in the data there is nothing to copy or share, so the activity only
        // finishes.
        if (url != null) {
            if ("com.lantalix.action.ACTION_COPY_LINK".equals(action)) {
                ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                // The URL serves as both the clip label and its text.
                clipboard.setPrimaryClip(ClipData.newPlainText(url, url));
                Toast.makeText(this, getString(R.string.msg_link_copied), Toast.LENGTH_SHORT).show();
            } else if ("com.lantalix.action.ACTION_SHARE_LINK".equals(action)) {
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.putExtra(Intent.EXTRA_TEXT, url);
                shareIntent.setType("text/plain");
                // A chooser lets the user pick the target app each time instead of using a saved
                // default.
                startActivity(Intent.createChooser(shareIntent, getText(R.string.action_share_to)));
            }
        }

        // Runs for every action, unknown ones included, so this activity never stays on screen.
        finish();
    }
}
