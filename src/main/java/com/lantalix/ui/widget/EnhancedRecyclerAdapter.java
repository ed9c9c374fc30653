package com.lantalix.ui.widget;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lantalix.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Adapter for a list of data rows, followed by one load-more row while more data is expected, or
 * by one empty row (built through EmptyViewCallbacks) when there is neither data nor more.
 * Data positions equal adapter positions, since no row comes before the data. Only the position
 * argument is used, so the adapter also works when driven without a RecyclerView.
 */
public abstract class EnhancedRecyclerAdapter<T> extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Kept apart from the small numbers subclasses use for their own data row types.
     */
    public static final int VIEW_TYPE_DATA = 1000;
    public static final int VIEW_TYPE_MORE = 1001;
    public static final int VIEW_TYPE_EMPTY_VIEW = 1002;

    /**
     * One handler on the main looper, shared by all instances.
     */
    private static final Handler sMainHandler = new Handler(Looper.getMainLooper());

    protected List<T> mData = new ArrayList<>();

    private boolean mHasMore;
    /**
     * Set when the load-more row fires the listener; cleared when data or the more state arrives.
     */
    private boolean mLoading;
    private Bundle mLoadMoreBundle;
    private OnLoadMoreListener mOnLoadMoreListener;
    private EmptyViewCallbacks mEmptyViewCallbacks;

    public interface OnLoadMoreListener {
        /**
         * Receives the bundle given with the last data, or null before any.
         */
        void onLoadMore(Bundle loadMoreBundle);
    }

    public interface EmptyViewCallbacks {
        /**
         * Creates the holder of the empty row.
         */
        RecyclerView.ViewHolder onCreateEmptyViewHolder(ViewGroup parent);

        /**
         * Binds the empty row.
         */
        void onBindEmptyViewHolder(RecyclerView.ViewHolder holder);
    }

    public abstract RecyclerView.ViewHolder onCreateDataViewHolder(ViewGroup parent, int viewType);

    /**
     * position is the index in mData.
     */
    public abstract void onBindDataViewHolder(RecyclerView.ViewHolder holder, int position);

    /**
     * Throws for a position outside mData, such as the load-more or empty row.
     */
    public T getData(int position) {
        return mData.get(position);
    }

    /**
     * Returns -1 for the load-more and empty rows.
     */
    public int getDataPosition(int adapterPosition) {
        // Example: 3 data rows and more give data positions 0 to 2, while adapter position 3 gives
        // -1.
        return adapterPosition < mData.size() ? adapterPosition : -1;
    }

    /**
     * Replaces the data.
     */
    public void updateData(T[] data, boolean hasMore, Bundle loadMoreBundle) {
        // Copied into an ArrayList because Arrays.asList is fixed-size, and a later addData would
        // throw on it.
        mData = new ArrayList<>(Arrays.asList(data));
        setMoreState(hasMore, loadMoreBundle);
    }

    /**
     * Appends to the data.
     */
    public void addData(T[] data, boolean hasMore, Bundle loadMoreBundle) {
        // mData must be mutable here.
        mData.addAll(Arrays.asList(data));
        setMoreState(hasMore, loadMoreBundle);
    }

    public void setHasMoreData(boolean hasMore) {
        // Keeps the bundle from the last data.
        setMoreState(hasMore, mLoadMoreBundle);
    }

    private void setMoreState(boolean hasMore, Bundle loadMoreBundle) {
        mHasMore = hasMore;
        mLoadMoreBundle = loadMoreBundle;
        // New data re-arms the load-more row.
        mLoading = false;
        notifyDataSetChanged();
    }

    public void setOnLoadMoreListener(OnLoadMoreListener listener) {
        mOnLoadMoreListener = listener;
    }

    public void setEmptyViewCallback(EmptyViewCallbacks callbacks) {
        mEmptyViewCallbacks = callbacks;
    }

    @Override
    public int getItemCount() {
        // The load-more row takes precedence over the empty row; with more and no data, only the
        // load-more row shows.
        if (mHasMore) {
            return mData.size() + 1;
        }
        // Without empty-view callbacks, empty data shows no rows at all.
        if (mData.isEmpty() && mEmptyViewCallbacks != null) {
            return 1;
        }
        return mData.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Subclasses may override this to split data rows into their own types; onCreateViewHolder
        // hands any such type to onCreateDataViewHolder.
        return getBaseViewType(position);
    }

    /**
     * The type this class gives a row, whatever subclasses make of data rows.
     */
    private int getBaseViewType(int position) {
        if (getDataPosition(position) > -1) {
            return VIEW_TYPE_DATA;
        }
        return mHasMore ? VIEW_TYPE_MORE : VIEW_TYPE_EMPTY_VIEW;
    }

    /**
     * Types other than the load-more and empty rows are data types, created by the subclass.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == VIEW_TYPE_MORE) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_loading, parent, false);
            return new LoadingViewHolder(view);
        } else if (viewType == VIEW_TYPE_EMPTY_VIEW) {
            return mEmptyViewCallbacks.onCreateEmptyViewHolder(parent);
        }
        return onCreateDataViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Uses the base type, not getItemViewType, so subclass types still bind as data rows.
        int viewType = getBaseViewType(position);
        if (viewType == VIEW_TYPE_DATA) {
            onBindDataViewHolder(holder, getDataPosition(position));
        } else if (viewType == VIEW_TYPE_EMPTY_VIEW) {
            mEmptyViewCallbacks.onBindEmptyViewHolder(holder);
        } else if (!mLoading && mOnLoadMoreListener != null) {
            // Fires once until new data or a new more state arrives. The call is posted, so a
            // listener that answers at once does not change the data while the list is laid out.
            mLoading = true;
            // Listener and bundle are captured at bind time; changes made before the post runs do
            // not affect this call.
            final OnLoadMoreListener listener = mOnLoadMoreListener;
            final Bundle bundle = mLoadMoreBundle;
            sMainHandler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onLoadMore(bundle);
                }
            });
        }
    }

    /**
     * Title of a section header row kept in mData.
     */
    public static class SectionHeader {
        public String title;

        public SectionHeader(String title) {
            this.title = title;
        }
    }

    /**
     * Holder for R.layout.list_item_section.
     */
    public static class SectionHeaderViewHolder extends HeaderViewHolder {
        public TextView textViewTitle;

        public SectionHeaderViewHolder(View itemView) {
            super(itemView);
            textViewTitle = mTextViewTitle;
        }
    }

    private static class LoadingViewHolder extends RecyclerView.ViewHolder {
        LoadingViewHolder(View itemView) {
            super(itemView);
        }
    }
}
