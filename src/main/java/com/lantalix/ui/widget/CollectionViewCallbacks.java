package com.lantalix.ui.widget;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

/**
 * Positions and sections are the collection's own indexes; onLoadMore receives the position that
 * triggered paging.
 */
public interface CollectionViewCallbacks {

    RecyclerView.ViewHolder createCollectionViewHolder(Context context, ViewGroup collectionView, int position);

    void bindCollectionViewHolder(RecyclerView.ViewHolder holder, int section, int position, int type, Object data);

    RecyclerView.ViewHolder createCollectionHeaderViewHolder(Context context, ViewGroup parent, int viewType);

    void bindCollectionHeaderViewHolder(RecyclerView.ViewHolder vh, int position, String title);

    void onLoadMore(int position);

}
