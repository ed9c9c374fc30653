/*
 * Shows the profile preference screen and keeps its user_name entry checked, shown and sent to the
 * server. onCreate adds a change listener that rejects names DatabaseUtils.isValidName refuses, so
 * a bad name is never stored. onResume and onPause register and unregister the fragment on the
 * screen's SharedPreferences, so onSharedPreferenceChanged runs only while the screen is in the
 * foreground. When a new user_name is stored, that handler puts it in the summary and passes it to
 * Request.updateMeAsync.
 */
package com.lantalix.ui;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.widget.Toast;

import com.lantalix.R;
import com.lantalix.graph.Request;
import com.lantalix.graph.Response;
import com.lantalix.model.LantalixDataResult;
import com.lantalix.model.User;
import com.lantalix.util.DatabaseUtils;

public class EditProfileFragment extends PreferenceFragment implements
        SharedPreferences.OnSharedPreferenceChangeListener {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.prefs_profile);

        SharedPreferences prefs = getPreferenceScreen().getSharedPreferences();
        EditTextPreference p = (EditTextPreference)findPreference("user_name");
        // The summary starts as the stored name, or empty when no name has been saved yet.
        p.setSummary(prefs.getString("user_name", ""));
        p.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // Returning false drops the edit: the old value stays stored, so
                // onSharedPreferenceChanged is not called for it.
                boolean valid = DatabaseUtils.isValidName((String) newValue);
                if (!valid) {
                    Toast.makeText(getActivity(),
                            getString(R.string.msg_name_format_invalid),
                            Toast.LENGTH_SHORT).show();
                }
                return valid;
            }
        });
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The listener is added in onResume and removed in onPause, so these must stay paired or
        // the preferences would keep a reference to a paused fragment.
        getPreferenceScreen().getSharedPreferences()
                .registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        getPreferenceScreen().getSharedPreferences()
                .unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
                                          String key) {
        // clear() reports a null key (API 30+); it names no preference of this screen.
        if (key == null) return;
        switch (key) {
            case "user_name":
                // The value is read back from the preferences, so the summary and the request both
                // use what was actually stored.
                String name = sharedPreferences.getString(key, "");
                EditTextPreference p = (EditTextPreference)findPreference(key);
                p.setSummary(name);
                Request.updateMeAsync(Request.getSession(getActivity()), name, new Request.LantalixCallback<User>() {
					@Override
					public void onCompleted(User user, Response response) {
						
					}

					@Override
					public void onError(LantalixDataResult reason) {
						
					}
                });

                break;
        }
    }
}
