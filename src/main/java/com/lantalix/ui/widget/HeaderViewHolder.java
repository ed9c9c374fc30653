/*
 * Holds a section header's title text and its "more" button, looked up once by id from the header
 * view so binding code can set them directly.
 */
package com.lantalix.ui.widget;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.lantalix.R;

public class HeaderViewHolder extends RecyclerView.ViewHolder {
    public View mButtonMore;
    public TextView mTextViewTitle;

    public HeaderViewHolder(View itemView) {
        super(itemView);
        mTextViewTitle = (TextView) itemView.findViewById(R.id.title);
        mButtonMore = itemView.findViewById(R.id.button_more);
    }
}
