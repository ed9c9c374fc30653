/*
 * Sets the dashboard layout and adds a HomeFragment whose arguments carry the active account under
 * the key "account", but only on a first creation. The options menu maps each of its two items to
 * a ContextUtils call.
 */
package com.lantalix;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import com.lantalix.home.HomeFragment;
import com.lantalix.ui.BaseActivity;
import com.lantalix.util.AccountUtils;
import com.lantalix.util.ContextUtils;

/**
 * The dashboard: hosts HomeFragment for the active account. Its menu creates a journey and opens
 * the user's own profile.
 */
public class LantalixActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_lantalix);

        // After a recreation the fragment manager restores the fragment with its arguments.
        if (savedInstanceState == null) {
            HomeFragment fragment = new HomeFragment();
            Bundle args = new Bundle();
            // Whatever AccountUtils returns is stored as is, a null included, and this bundle is
            // the fragment's only source of the account.
            args.putParcelable("account", AccountUtils.getActiveAccount(this));
            fragment.setArguments(args);
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.container, fragment)
                    .commit();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_lantalix, menu);
        // Returning true lets the inflated menu be shown.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // A matched item returns true as handled; any other id falls through to BaseActivity's
        // handling.
        switch (item.getItemId()) {
            case R.id.action_new_journey:
                ContextUtils.INSTANCE.alertCreateDialog(this, null);
                return true;
            case R.id.action_my_profile:
                ContextUtils.INSTANCE.startUserActivity(this, null, AccountUtils.getCurrentUser(this));
                return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
