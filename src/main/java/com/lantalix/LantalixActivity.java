package com.lantalix;

import android.os.Bundle;

import com.lantalix.home.HomeFragment;
import com.lantalix.ui.BaseActivity;
import com.lantalix.util.AccountUtils;

/**
 * The dashboard: hosts HomeFragment for the active account.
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
            args.putParcelable("account", AccountUtils.getActiveAccount(this));
            fragment.setArguments(args);
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.container, fragment)
                    .commit();
        }
    }
}
