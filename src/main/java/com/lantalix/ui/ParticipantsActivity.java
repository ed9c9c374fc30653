/*
 * Edits a journey's participant list in memory. The incoming extras fill mOwner and mUsers, and a
 * RecyclerView shows the owner first, then each participant. For the owner only, an autocomplete
 * adds users and row taps offer removal. Every change rewrites the activity result, so the caller
 * reads the final list when this screen closes.
 */
package com.lantalix.ui;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;

import com.lantalix.R;
import com.lantalix.model.User;
import com.lantalix.ui.widget.UserAutocompleteAdapter;

import java.util.ArrayList;

/**
 * The owner and participants of a journey. The owner adds people by name or e-mail and removes
 * them with a tap; every change is returned as "extra_users" (a Parcelable array of User).
 */
public class ParticipantsActivity extends BaseActivity {

    /**
     * Whether the viewer owns the journey; only the owner can add and remove participants.
     */
    private boolean mIsOwner;
    /**
     * Shown as the fixed first row and may be null. addUser refuses to put the owner into mUsers.
     */
    private User mOwner;
    private ArrayList<User> mUsers = new ArrayList<>();
    private UsersAdapter mAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_participants);
        setTitle(R.string.title_participants);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        Intent intent = getIntent();
        mIsOwner = intent.getBooleanExtra("extra_is_owner", false);
        mOwner = intent.getParcelableExtra("extra_owner");
        // The journey may have no participants, in which case the extra is null.
        Parcelable[] users = intent.getParcelableArrayExtra("extra_users");
        if (users != null) {
            for (Parcelable user : users) {
                // Each element is cast, so the extra must hold User objects.
                mUsers.add((User) user);
            }
        }

        RecyclerView recyclerView = findViewById(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        mAdapter = new UsersAdapter();
        recyclerView.setAdapter(mAdapter);

        final AutoCompleteTextView autocomplete = findViewById(R.id.autocomplete);
        if (mIsOwner) {
            final UserAutocompleteAdapter adapter = new UserAutocompleteAdapter(this, R.layout.list_item_user, null);
            autocomplete.setAdapter(adapter);
            autocomplete.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    addUser(adapter.getItem(position).user);
                    // Clears the query so the next name can be typed.
                    autocomplete.setText("");
                }
            });
        } else {
            // Non-owners see the list read-only.
            autocomplete.setVisibility(View.GONE);
        }
    }

    private void addUser(User user) {
        // Matches are made by id, not by object, so the owner or a user already listed is ignored
        // silently. For example, picking someone already in the list changes nothing.
        if (mOwner != null && mOwner.id.equals(user.id)) {
            return;
        }
        for (User u : mUsers) {
            if (u.id.equals(user.id)) {
                return;
            }
        }
        mUsers.add(user);
        mAdapter.notifyDataSetChanged();
        // Only a real change writes a result.
        updateResult();
    }

    private void confirmRemoveUser(final User user) {
        new AlertDialog.Builder(this)
                .setMessage(getString(R.string.hint_remove_place, user.name))
                .setPositiveButton(R.string.common_yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Removes the user bound to the tapped row.
                        mUsers.remove(user);
                        mAdapter.notifyDataSetChanged();
                        updateResult();
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    /**
     * Sends the whole current list, not a difference. If nothing ever changes, no result is set
     * and the caller gets the default canceled result.
     */
    private void updateResult() {
        Intent data = new Intent();
        data.putExtra("extra_users", mUsers.toArray(new User[mUsers.size()]));
        setResult(Activity.RESULT_OK, data);
    }

    /**
     * The owner's row comes first, then the participants.
     */
    private class UsersAdapter extends RecyclerView.Adapter<FriendsFragment.UserViewHolder> {

        /**
         * 1 when an owner row exists, else 0; it shifts positions between the adapter and mUsers.
         */
        private int getOffset() {
            return mOwner == null ? 0 : 1;
        }

        @Override
        public FriendsFragment.UserViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_user, parent, false);
            return new FriendsFragment.UserViewHolder(view);
        }

        @Override
        public void onBindViewHolder(FriendsFragment.UserViewHolder holder, int position) {
            final boolean isOwnerRow = position < getOffset();
            // For example, with an owner and mUsers [A, B], position 0 is the owner, 1 is A and 2
            // is B.
            final User user = isOwnerRow ? mOwner : mUsers.get(position - getOffset());
            holder.userName.setText(user.name);
            holder.userIconView.setUser(user);
            holder.buttonFollow.setVisibility(View.GONE);
            if (mIsOwner && !isOwnerRow) {
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        confirmRemoveUser(user);
                    }
                });
            } else {
                // Holders are recycled, so a listener left over from a participant row must be
                // cleared on the owner row and for non-owners.
                holder.itemView.setOnClickListener(null);
            }
        }

        @Override
        public int getItemCount() {
            return getOffset() + mUsers.size();
        }
    }
}
