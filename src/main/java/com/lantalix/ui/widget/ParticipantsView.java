/*
 * Shows a horizontal row of round user icons for a set of participants, keyed by user id. Users
 * added through addUsers or addUser are stored in a map. Each new user also gets an icon view in
 * the inflated container until the container holds MAX_ICON_COUNT children; later users are still
 * stored but get no icon. clearUsers empties both the map and the container, and getParticipants
 * reads back every stored user.
 */
package com.lantalix.ui.widget;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.lantalix.R;
import com.lantalix.model.User;

import java.util.HashMap;
import java.util.Map;

public class ParticipantsView extends LinearLayout {
    /**
     * Cap on the container's children as counted by getChildCount, so any child the inflated
     * layout already places there counts toward it.
     */
    private static final int MAX_ICON_COUNT = 4;
    /**
     * Keyed by user id; being a HashMap, getParticipants returns users in no fixed order.
     */
    private HashMap<String, User> mUsers = new HashMap<>();
    private LinearLayout mContainer;
    private RectF mBounds;
    private int mChildViewWidth;
    private OnParticipantsUpdatedListener mListener;

    public ParticipantsView(Context context) {
        super(context);
        init(context);
    }

    public ParticipantsView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public ParticipantsView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        LayoutInflater inflater = LayoutInflater.from(context);

        // With attachToRoot true, inflate returns this view itself, so the container lookup
        // searches the freshly inflated children.
        View view = inflater.inflate(R.layout.participants_view, this, true);
        mContainer = (LinearLayout) view.findViewById(R.id.participants_container);
        setOrientation(HORIZONTAL);

        // set background.
        TypedArray a = context.obtainStyledAttributes(new int[]{android.R.attr.selectableItemBackground});
        // The theme's selectableItemBackground gives the row touch feedback; the TypedArray is
        // recycled as soon as the drawable has been read from it.
        Drawable drawable = a.getDrawable(0);
        a.recycle();
        // setBackground needs API 16, so older versions use the deprecated setBackgroundDrawable
        // instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            setBackground(drawable);
        } else {
            setBackgroundDrawable(drawable);
        }

        // Icons are square at this size, which appendUser uses for both width and height.
        mChildViewWidth = getResources().getDimensionPixelSize(R.dimen.journey_people_icon_width);
    }

    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        float paddingW = getPaddingLeft() + getPaddingRight();
        float paddingH = getPaddingTop() + getPaddingBottom();
        mBounds = new RectF(0, 0, w - paddingW, h - paddingH);
    }

    public void addUsers(User[] users) {
        if (users == null) {
            return;
        }

        for (User user : users) {
            addUser(user);
        }
    }

    public void addUser(User user) {
        // A user whose id is already stored is ignored, so adding the same id twice leaves one
        // entry and one icon.
        if (mUsers.containsKey(user.id)) {
            return;
        }

        mUsers.put(user.id, user);
        appendUser(user);
    }

    public void clearUsers() {
        mUsers.clear();

        mContainer.removeAllViews();
    }

    public void setDisplayedUserCount(int total) {
    }

    public void setTotalUserCount(int total) {
    }

    private void appendUser(User user) {
        // Past the cap the user stays in mUsers but gets no icon.
        if (mContainer.getChildCount() >= MAX_ICON_COUNT) {
            return;
        }

        UserIconView iconView = new UserIconView(getContext());
        iconView.setEnableLaunchUserProfile(false);
        iconView.setRoundRadiusFraction(0.5f);

        Resources resources = getResources();
        LayoutParams params = new LayoutParams(mChildViewWidth, mChildViewWidth);
        params.rightMargin = resources.getDimensionPixelSize(R.dimen.margin_s);
        params.gravity = Gravity.CENTER_VERTICAL;
        iconView.setLayoutParams(params);
        // The index is the count minus one. On an empty container that is -1, which appends. With
        // one child it is 0, so the new icon goes before that child.
        mContainer.addView(iconView, mContainer.getChildCount() - 1);
        iconView.setUser(user);


        // Border width and elevation both use the elevation_low dimension; elevation exists only
        // from API 21.
        iconView.setBorderWidth(iconView.getContext().getResources().getDimensionPixelSize(R.dimen.elevation_low));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            iconView.setElevation(iconView.getContext().getResources().getDimensionPixelSize(R.dimen.elevation_low));
        }
    }

    public void setListener(OnParticipantsUpdatedListener listener) {
        mListener = listener;
    }

    /**
     * Copies the map values into a new array sized to the map, so users stored past the icon cap
     * are included.
     */
    public User[] getParticipants() {
        User[] users = new User[mUsers.size()];
        int index = 0;
        for (Map.Entry<String, User> entry : mUsers.entrySet()) {
            users[index++] = entry.getValue();
        }
        return users;
    }

    public interface OnParticipantsUpdatedListener {
        void onParticipantsUpdated(User[] users);
    }
}
