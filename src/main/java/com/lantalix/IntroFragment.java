package com.lantalix;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * One onboarding page: an icon, a title and a subtitle, all given as resource ids in the
 * arguments.
 */
public class IntroFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View rootView = inflater.inflate(R.layout.fragment_intro, container, false);

        // All three ids must be set. Without arguments args is null, and a missing key reads as 0,
        // which names no resource.
        Bundle args = getArguments();
        ((ImageView) rootView.findViewById(R.id.icon)).setImageResource(args.getInt("arg_icon_res_id"));
        ((TextView) rootView.findViewById(R.id.title)).setText(args.getInt("arg_title_res_id"));
        ((TextView) rootView.findViewById(R.id.subtitle)).setText(args.getInt("arg_subtitle_res_id"));

        return rootView;
    }
}
