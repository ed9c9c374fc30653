/*
 * Inflates the login page and wires its two buttons, each starting one activity from the clicked
 * view's context: SignInActivity or RegisterActivity.
 */
package com.lantalix;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lantalix.ui.RegisterActivity;
import com.lantalix.ui.SignInActivity;

/**
 * Last onboarding page: sign in with e-mail or create an account.
 */
public class LoginFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_login, container, false);

        // The listeners are set on each inflation, so a recreated view gets them again.
        rootView.findViewById(R.id.button_sign_in).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The hosting activity is not finished, so back returns to this page.
                startActivity(new Intent(v.getContext(), SignInActivity.class));
            }
        });
        rootView.findViewById(R.id.button_register).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(v.getContext(), RegisterActivity.class));
            }
        });

        return rootView;
    }
}
