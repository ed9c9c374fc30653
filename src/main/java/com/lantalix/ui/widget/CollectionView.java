/*
 * CollectionView maps a flat list position onto groups in order. Each group counts its optional
 * header, its items and an optional "more" row. getItemCount sums these rows. getItemViewType and
 * onBindViewHolder walk the groups, subtracting each group's row count until the position falls
 * inside one. setCollectionAdapter must run before rows are created, since every holder except
 * "more" comes from the callbacks. updateInventory swaps the whole inventory and re-arms the
 * load-more call.
 */
package com.lantalix.ui.widget;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.lantalix.R;

import java.util.ArrayList;
import java.util.List;

/**
 * A RecyclerView that lays out the groups of an Inventory: per group an optional header row, its
 * item rows and, when the group has more, one "more" row. Rows are created and bound through
 * CollectionViewCallbacks; showing a "more" row calls onLoadMore once per inventory.
 */
public class CollectionView extends RecyclerView {

    /**
     * Item rows use their group id as view type, so these two must not be used as group ids.
     */
    private static final int VIEW_TYPE_HEADER = Integer.MIN_VALUE;
    /**
     * Header rows share one view type for all groups, so a header holder can be reused by any
     * group.
     */
    private static final int VIEW_TYPE_MORE = Integer.MIN_VALUE + 1;

    private CollectionViewCallbacks mCallbacks;
    /**
     * An empty inventory gives zero rows until updateInventory is called.
     */
    private Inventory mInventory = new Inventory();
    /**
     * Set when onLoadMore has been called for the current inventory.
     */
    private boolean mLoadMoreFired;
    private final CollectionAdapter mAdapter = new CollectionAdapter();

    public CollectionView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Callers may replace it, e.g. with a GridLayoutManager.
        setLayoutManager(new LinearLayoutManager(context));
    }

    /**
     * The callbacks are stored before the adapter is attached, so the adapter finds them set once
     * it asks for rows.
     */
    public void setCollectionAdapter(CollectionViewCallbacks callbacks) {
        mCallbacks = callbacks;
        setAdapter(mAdapter);
    }

    public void updateInventory(Inventory inventory) {
        mInventory = inventory;
        // Re-armed here, so the "more" row of the new inventory can fire onLoadMore again.
        mLoadMoreFired = false;
        // A full refresh, since any group may have changed size.
        mAdapter.notifyDataSetChanged();
    }

    public static class Inventory {
        private final List<InventoryGroup> mGroups = new ArrayList<>();

        public void addGroup(InventoryGroup group) {
            mGroups.add(group);
        }
    }

    /**
     * The group id doubles as the view type of the group's item rows.
     */
    public static class InventoryGroup {
        private final int mGroupId;
        private boolean mShowHeader;
        private int mItemCount;
        private boolean mMore;

        public InventoryGroup(int groupId) {
            mGroupId = groupId;
        }

        public InventoryGroup setShowHeader(boolean showHeader) {
            mShowHeader = showHeader;
            return this;
        }

        public InventoryGroup setItemCount(int itemCount) {
            mItemCount = itemCount;
            return this;
        }

        public InventoryGroup setMore(boolean more) {
            mMore = more;
            return this;
        }

        /**
         * Example: header on, 3 items and more on give 1 + 3 + 1 = 5 rows.
         */
        private int getRowCount() {
            return (mShowHeader ? 1 : 0) + mItemCount + (mMore ? 1 : 0);
        }
    }

    private class CollectionAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        @Override
        public int getItemCount() {
            // Recomputed on every call by walking all groups; no total is cached.
            int count = 0;
            for (InventoryGroup group : mInventory.mGroups) {
                count += group.getRowCount();
            }
            return count;
        }

        @Override
        public int getItemViewType(int position) {
            // Example: group A (header, 2 items, more) has 4 rows and group B (3 items) has 3.
            // Position 5 is not inside A, so 4 is subtracted and 1 is left. B has no header, and 1
            // < 3, so the row is an item and the type is B's id.
            for (InventoryGroup group : mInventory.mGroups) {
                if (position < group.getRowCount()) {
                    if (group.mShowHeader) {
                        if (position == 0) {
                            return VIEW_TYPE_HEADER;
                        }
                        position--;
                    }
                    return position < group.mItemCount ? group.mGroupId : VIEW_TYPE_MORE;
                }
                position -= group.getRowCount();
            }
            // Reached only for a position past all rows.
            return VIEW_TYPE_MORE;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            Context context = parent.getContext();
            if (viewType == VIEW_TYPE_HEADER) {
                return mCallbacks.createCollectionHeaderViewHolder(context, parent, viewType);
            } else if (viewType == VIEW_TYPE_MORE) {
                View view = LayoutInflater.from(context).inflate(R.layout.list_item_loading, parent, false);
                return new MoreViewHolder(view);
            }
            // Item holders are built by the callbacks with the group id as viewType.
            return mCallbacks.createCollectionViewHolder(context, parent, viewType);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            for (InventoryGroup group : mInventory.mGroups) {
                if (position < group.getRowCount()) {
                    if (group.mShowHeader) {
                        if (position == 0) {
                            // No data object is passed; the callbacks get only the group id.
                            mCallbacks.bindCollectionHeaderViewHolder(holder, group.mGroupId, null);
                            return;
                        }
                        position--;
                    }
                    if (position < group.mItemCount) {
                        // The index within the group is passed for both position arguments.
                        mCallbacks.bindCollectionViewHolder(holder, group.mGroupId, position, position, null);
                    } else if (!mLoadMoreFired) {
                        // Posted, so an answer that updates the inventory at once does not
                        // change the rows while the list is laid out.
                        mLoadMoreFired = true;
                        // Copied out of the loop variable so the posted Runnable reports the group
                        // whose "more" row was bound.
                        final int groupId = group.mGroupId;
                        post(new Runnable() {
                            @Override
                            public void run() {
                                mCallbacks.onLoadMore(groupId);
                            }
                        });
                    }
                    return;
                }
                // Moves past this group so the next one is tested against the rest of the
                // position.
                position -= group.getRowCount();
            }
        }
    }

    private static class MoreViewHolder extends RecyclerView.ViewHolder {
        MoreViewHolder(View itemView) {
            super(itemView);
        }
    }
}
