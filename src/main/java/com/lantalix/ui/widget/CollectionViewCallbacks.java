package com.lantalix.ui.widget;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

/**
 * Callbacks of CollectionView. Item rows have the group id as their view type; an item is bound
 * with its group id and its index within the group (passed twice, as the implementers read it from
 * either argument); onLoadMore receives the id of the group whose "more" row was shown.
 */
public interface CollectionViewCallbacks {

    RecyclerView.ViewHolder createCollectionViewHolder(Context context, ViewGroup collectionView, int groupId);

    void bindCollectionViewHolder(RecyclerView.ViewHolder holder, int groupId, int indexInGroup, int index, Object tag);

    RecyclerView.ViewHolder createCollectionHeaderViewHolder(Context context, ViewGroup parent, int viewType);

    void bindCollectionHeaderViewHolder(RecyclerView.ViewHolder vh, int groupId, String title);

    void onLoadMore(int groupId);

}
