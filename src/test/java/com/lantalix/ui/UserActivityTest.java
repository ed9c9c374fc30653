/*
 * Robolectric tests drive UserActivity against the local server from AppHost, signed in as a new
 * user whose name carries a random tag so names from other tests never match. Helpers open a
 * profile from an intent, click the follow button and pick from its choices dialog, scroll a
 * friends list until every row is bound, and type a new name into the profile's name preference.
 * Each test acts through the UI, then checks both the text on screen and the records in the Store.
 * Results that come back from the server are awaited with AppHost.waitFor before they are read.
 */
package com.lantalix.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.RectF;
import android.net.Uri;
import android.preference.EditTextPreference;
import android.preference.PreferenceManager;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.lantalix.AppHost;
import com.lantalix.R;
import com.lantalix.graph.Request;
import com.lantalix.localserver.LocalServer;
import com.lantalix.localserver.Store;
import com.lantalix.model.User;
import com.lantalix.model.UsersBundle;
import com.lantalix.ui.widget.FollowButton;
import com.lantalix.ui.widget.ImageCropperView;
import com.lantalix.ui.widget.ListDialogFragment;
import com.lantalix.ui.widget.UserIconView;
import com.lantalix.util.AccountUtils;
import com.lantalix.util.ContextUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.UUID;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class UserActivityTest {
    /**
     * Set again before each test by setUp, together with the store, application, tag and signed-in
     * id below.
     */
    private LocalServer mServer;
    private Store mStore;
    private Application mApp;
    /**
     * First eight characters of a random UUID, appended to every seeded name so rows can be found
     * by exact text.
     */
    private String mTag;
    /**
     * Id that AppHost.signIn returns for the signed-in user; also passed to the Store to read data
     * as this user sees it.
     */
    private String mMe;

    @Before
    public void setUp() throws Exception {
        mServer = AppHost.setUp();
        mStore = mServer.store();
        mApp = RuntimeEnvironment.getApplication();
        mTag = UUID.randomUUID().toString().substring(0, 8);
        mMe = AppHost.signIn("Me " + mTag, mTag + "@me.test");
    }

    /**
     * Seeds a user with a random email and the tag after the name, and returns the new user's id,
     * which the tests pass to the Store and to openProfile.
     */
    private String seedUser(String name) {
        return mStore.addUser(name + " " + mTag, UUID.randomUUID() + "@user.test", "secret-password", true);
    }

    /** Opens the profile with the intent a tap on the user's icon starts (ContextUtils.startUserActivity). */
    private UserActivity openProfile(String id) {
        // Only the id is filled in, so the screen has to load the rest of the user itself.
        User user = new User();
        user.id = id;
        Intent intent = new Intent(mApp, UserActivity.class).putExtra("extra_user", user);
        return Robolectric.buildActivity(UserActivity.class, intent).setup().get();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Clicks the follow button; returns the list of the choices dialog it shows (tagged "CommentsDialog"). */
    private static ListView choices(UserActivity activity, FollowButton button) throws Exception {
        // The dialog shows only after the click is handled, so its list is read only once waitFor
        // sees it showing.
        button.performClick();
        AppHost.waitFor(() -> dialog(activity) != null && dialog(activity).isShowing());
        return dialog(activity).getListView();
    }

    /**
     * Returns null when no fragment has the tag, so the wait conditions can test for an absent
     * dialog as well as a shown one.
     */
    private static android.support.v7.app.AlertDialog dialog(UserActivity activity) {
        Fragment dialog = activity.getSupportFragmentManager().findFragmentByTag("CommentsDialog");
        return dialog == null ? null : (android.support.v7.app.AlertDialog) ((ListDialogFragment) dialog).getDialog();
    }

    /** Clicks the follow button and picks the option with this text in its list dialog. */
    private static void choose(UserActivity activity, FollowButton button, String option) throws Exception {
        pick(activity, choices(activity, button), option);
    }

    /**
     * Items are matched by their toString text, and the click passes the adapter's own view for
     * that position.
     */
    private static void pick(UserActivity activity, ListView list, String option) throws Exception {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (option.equals(list.getAdapter().getItem(i).toString())) {
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
                // Waits for the dialog to go so that a later choices call cannot find this one
                // still showing.
                AppHost.waitFor(() -> dialog(activity) == null || !dialog(activity).isShowing());
                return;
            }
        }
        // Reached only when no item text equals the option.
        throw new AssertionError("no option " + option);
    }

    /** The user rows the friends list shows, once it has loaded them all (scrolling to its end). */
    private static RecyclerView friendsList(UserActivity activity, int rows) throws Exception {
        // Each poll scrolls to the last loaded row, which lets the list load its next page; it
        // stops once the count equals rows and the last row has a bound holder, e.g. 12 friends
        // need position 11 bound.
        RecyclerView list = activity.findViewById(R.id.collection_view);
        AppHost.waitFor(() -> {
            list.scrollToPosition(list.getAdapter().getItemCount() - 1);
            return list.getAdapter().getItemCount() == rows && list.findViewHolderForAdapterPosition(rows - 1) != null;
        });
        // Checked again because waitFor gives up after a while and does not throw when it does.
        assertEquals(rows, list.getAdapter().getItemCount());
        return list;
    }

    /**
     * Searches only the rows attached to the list, matching the user_name text exactly.
     */
    private static View row(RecyclerView list, String name) {
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            TextView t = row.findViewById(R.id.user_name);
            if (t != null && name.equals(t.getText().toString())) return row;
        }
        throw new AssertionError("no row " + name);
    }

    @Test
    public void profileFromLinkAnswersFriendRequest() throws Exception {
        String ann = seedUser("Ann");
        // Ann asks the signed-in user to be friends, so the button first shows the answer label
        // and Ann follows one user.
        mStore.addFriend(mStore.user(ann), mMe);
        // Builds the intent a web link to Ann's profile dispatches, instead of the one openProfile
        // makes.
        Intent link = ContextUtils.INSTANCE.getDispatchedIntent(mApp, "https://www.tripplanner.example/u/" + ann);
        UserActivity activity = Robolectric.buildActivity(UserActivity.class, link).setup().get();
        FollowButton button = activity.findViewById(R.id.button_follow);
        AppHost.waitFor(button::isShown);

        assertEquals("Ann " + mTag, text(activity, R.id.user_name));
        assertEquals("0 journeys · 0 followers · 1 following", text(activity, R.id.text_counts));
        assertEquals(activity.getString(R.string.response), button.getText().toString());

        choose(activity, button, activity.getString(R.string.accept_friend_request));
        assertTrue(AppHost.waitFor(() -> activity.getString(R.string.friend).equals(button.getText().toString())));
        // The status is read as the signed-in user sees Ann.
        assertEquals("friend", mStore.getUser(mStore.user(mMe), ann).get("status").getAsString());

        choose(activity, button, activity.getString(R.string.unfriend));
        assertTrue(AppHost.waitFor(() -> activity.getString(R.string.add_friend).equals(button.getText().toString())));
        assertEquals("none", mStore.getUser(mStore.user(mMe), ann).get("status").getAsString());
    }

    @Test
    public void friendsListsPageOpenUsersAndInviteWhenEmpty() throws Exception {
        // Each of the twelve is added in both directions, which makes them friends of the
        // signed-in user.
        for (int i = 0; i < 12; i++) {
            String friend = seedUser("Friend " + i);
            mStore.addFriend(mStore.user(mMe), friend);
            mStore.addFriend(mStore.user(friend), mMe);
        }
        // Bob only asks, so he is a follower but not a friend, which makes the followers list 13
        // rows long.
        String bob = seedUser("Bob");
        mStore.addFriend(mStore.user(bob), mMe);
        UserActivity activity = openProfile(mMe);
        TabLayout tabs = activity.findViewById(R.id.tabs);
        // The signed-in user's own profile has four tabs; another user's profile has three.
        assertEquals(4, tabs.getTabCount());

        // Two pages of friends.
        RecyclerView list = friendsList(activity, 12);

        // Followers: the friends and Bob, who asked; his row offers to answer and opens his profile.
        tabs.getTabAt(1).select();
        // Waits until the selected tab's list replaces the friends list, so friendsList looks up
        // the new one.
        AppHost.waitFor(() -> activity.<RecyclerView>findViewById(R.id.collection_view) != list);
        RecyclerView followers = friendsList(activity, 13);
        View bobsRow = row(followers, "Bob " + mTag);
        assertEquals(activity.getString(R.string.response),
                bobsRow.<FollowButton>findViewById(R.id.button_follow).getText().toString());
        // A click on the row starts UserActivity with Bob in extra_user.
        bobsRow.performClick();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(bob, ((User) started.getParcelableExtra("extra_user")).id);

        // Bob has no friends: his list offers to invite, which shares the app.
        UserActivity bobs = Robolectric.buildActivity(UserActivity.class, started).setup().get();
        assertEquals(3, bobs.<TabLayout>findViewById(R.id.tabs).getTabCount());
        View empty = bobs.findViewById(R.id.empty_view);
        assertTrue(AppHost.waitFor(empty::isShown));
        empty.findViewById(R.id.button_invite).performClick();
        Intent chooser = shadowOf(bobs).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        // The chooser wraps the share intent, whose text carries the app's link.
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("https://www.travelapp.example/app/android"));
    }

    /** Types the name into the profile screen's name dialog, opened by a click on its row, and confirms it. */
    private static EditTextPreference editName(UserActivity activity, String name) throws Exception {
        // The profile screen sits in the framework fragment manager, not the support one that
        // holds the lists.
        EditProfileFragment prefs = (EditProfileFragment) activity.getFragmentManager().findFragmentById(R.id.profile_container);
        EditTextPreference preference = (EditTextPreference) prefs.findPreference("user_name");
        ListView rows = prefs.getView().findViewById(android.R.id.list);
        // Row 0 of the preference list is clicked to open the name dialog.
        rows.performItemClick(rows.getAdapter().getView(0, null, rows), 0, 0);
        preference.getEditText().setText(name);
        ((AlertDialog) preference.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Waits for the dialog to close, so the caller reads the preference after the change is
        // handled.
        AppHost.waitFor(() -> preference.getDialog() == null);
        return preference;
    }

    @Test
    public void ownProfileChangesNameAndPicture() throws Exception {
        UserActivity activity = openProfile(mMe);
        // The change-picture button shows once the signed-in user's own profile has loaded.
        AppHost.waitFor(() -> activity.findViewById(R.id.button_change_picture).isShown());

        EditTextPreference name = editName(activity, "Maria " + mTag);
        // The new name reaches the Store; the summary and the current account show it as well.
        assertTrue(AppHost.waitFor(() -> ("Maria " + mTag).equals(mStore.getUser(mStore.user(mMe), mMe).get("name").getAsString())));
        assertEquals("Maria " + mTag, name.getSummary().toString());
        assertEquals("Maria " + mTag, AccountUtils.getCurrentUser(activity).name);

        // Pick a photo, crop it, and it becomes the profile picture.
        File photo = File.createTempFile("photo", ".png");
        // A 400 by 300 picture of one colour, written as a PNG to the temporary file.
        Bitmap bitmap = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xFF3366CC);
        try (FileOutputStream out = new FileOutputStream(photo)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        activity.findViewById(R.id.button_change_picture).performClick();
        // The button starts a chooser for a result; the result handed back carries the file's URI.
        ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CHOOSER, pick.intent.getAction());
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));

        // The profile answers the picked photo by starting the cropper for a result, built here
        // from that intent.
        ShadowActivity.IntentForResult crop = shadowOf(activity).getNextStartedActivityForResult();
        ImageCropperActivity cropper = Robolectric.buildActivity(ImageCropperActivity.class, crop.intent).setup().get();
        ImageCropperView view = cropper.findViewById(R.id.cropper_view);
        // Waits until the photo is in the cropper view before applying the crop.
        assertTrue(AppHost.waitFor(() -> view.getDrawable() != null));
        shadowOf(cropper).clickMenuItem(R.id.action_apply);
        Intent cropped = shadowOf(cropper).getResultIntent();
        RectF bounds = cropped.getParcelableExtra(ImageCropperActivity.EXTRA_BOUNDS);
        assertFalse(bounds.isEmpty());
        // The cropper's result code and bounds are handed back to the profile, which then sets the
        // picture.
        shadowOf(activity).receiveResult(crop.intent, shadowOf(cropper).getResultCode(), cropped);

        UserIconView picture = activity.findViewById(R.id.profile_picture);
        assertTrue(AppHost.waitFor(() -> picture.getDrawable() != null));
        assertTrue(mStore.getUser(mStore.user(mMe), mMe).has("profile_picture"));
    }

    @Test
    public void followButtonOffersTheChoicesOfEachStatus() throws Exception {
        String cy = seedUser("Cy");
        UserActivity activity = openProfile(cy);
        FollowButton button = activity.findViewById(R.id.button_follow);
        // Each row holds a status, the label it gives the button, then the options its dialog
        // lists, before the close option, which comes last every time; a null status is treated
        // like "none".
        String[][] cases = {
                {"friend", s(R.string.friend), s(R.string.unfriend)},
                {"sent", s(R.string.request_sent), s(R.string.cancel_friend_request)},
                {"wait", s(R.string.response), s(R.string.accept_friend_request), s(R.string.reject_friend_request)},
                {"none", s(R.string.add_friend), s(R.string.send_friend_request)},
                {null, s(R.string.add_friend), s(R.string.send_friend_request)}};
        for (String[] c : cases) {
            // Setting the user with a status changes the button locally, without a server call.
            button.setUser(statusOf(cy, c[0]));
            assertEquals(c[1], button.getText().toString());
            assertEquals("friend".equals(c[0]), button.isActivated());
            ListView list = choices(activity, button);
            StringBuilder options = new StringBuilder();
            for (int i = 0; i < list.getAdapter().getCount(); i++) options.append(list.getAdapter().getItem(i)).append("|");
            // For "wait" the expected text is the accept option, a bar, the reject option, a bar,
            // close and a final bar.
            assertEquals(String.join("|", Arrays.copyOfRange(c, 2, c.length)) + "|" + s(R.string.common_close) + "|", options.toString());
            // Closing the dialog each round lets the next round wait for a new one.
            pick(activity, list, s(R.string.common_close));
        }

        // Send and cancel reach the server too.
        button.setUser(statusOf(cy, "none"));
        choose(activity, button, s(R.string.send_friend_request));
        assertTrue(AppHost.waitFor(() -> s(R.string.request_sent).equals(button.getText().toString())));
        // Read as Cy sees the signed-in user: the request leaves Cy waiting to answer.
        assertEquals("wait", mStore.getUser(mStore.user(cy), mMe).get("status").getAsString());
        choose(activity, button, s(R.string.cancel_friend_request));
        assertTrue(AppHost.waitFor(() -> s(R.string.add_friend).equals(button.getText().toString())));
        assertEquals("none", mStore.getUser(mStore.user(cy), mMe).get("status").getAsString());
    }

    private String s(int id) {
        return mApp.getString(id);
    }

    /**
     * Builds a user with only the id and the follow status the button reads.
     */
    private static User statusOf(String id, String status) {
        User user = new User();
        user.id = id;
        user.status = status;
        return user;
    }

    @Test
    public void profileNameRefusesBlankAndIgnoresClearedSettings() throws Exception {
        UserActivity activity = openProfile(mMe);
        // A name of blank spaces is refused with a toast and the summary keeps the old name.
        EditTextPreference name = editName(activity, "   ");
        assertEquals(activity.getString(R.string.msg_name_format_invalid), ShadowToast.getTextOfLatestToast());
        assertEquals("Me " + mTag, name.getSummary().toString());
        // Not stored, hence not sent (only a stored change reaches Request.updateMeAsync).
        assertEquals("Me " + mTag, AccountUtils.getCurrentUser(activity).name);

        // Clearing the settings (as signing out would) reports a null key to the screen's listener.
        PreferenceManager.getDefaultSharedPreferences(activity).edit().clear().commit();
        // Lets the change be handled; the test fails only if handling it throws.
        AppHost.waitFor(() -> true);
    }

    @Test
    @SuppressWarnings("unchecked")
    public void friendsListShowsRowsWithNobodySignedIn() throws Exception {
        String dee = seedUser("Dee");
        // Eve's record is read from the Store with no viewer and turned into a User by Gson.
        User eve = new Gson().fromJson(mStore.getUser(null, seedUser("Eve")), User.class);
        // Clearing the settings leaves nobody signed in before the profile opens.
        PreferenceManager.getDefaultSharedPreferences(mApp).edit().clear().commit();
        Intent link = ContextUtils.INSTANCE.getDispatchedIntent(mApp, "https://www.tripplanner.example/u/" + dee);
        UserActivity activity = Robolectric.buildActivity(UserActivity.class, link).setup().get();
        // Lets the activity's own loading run first, so the page below is the one the list shows.
        AppHost.waitFor(() -> true);

        // The local server answers nobody signed out; the page comes as a server open to all would send it.
        UsersBundle page = new UsersBundle();
        page.results = new User[] {eve};
        // The private callback field is read by reflection and given a page holding only Eve, with
        // no response.
        Field callback = FriendsFragment.class.getDeclaredField("mUsersCallback");
        callback.setAccessible(true);
        Fragment friends = activity.getSupportFragmentManager().findFragmentById(R.id.friends_container);
        ((Request.LantalixCallback<UsersBundle>) callback.get(friends)).onCompleted(page, null);

        View row = row(friendsList(activity, 1), "Eve " + mTag);
        // The follow button still shows on Eve's row with nobody signed in.
        assertTrue(row.findViewById(R.id.button_follow).isShown());
    }
}
