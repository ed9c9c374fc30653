/*
 * Binds one ListItem to a RecyclerView row and opens the item's url when the row is tapped.
 * setListItem stores the item as the row's tag, and onClick reads it back from the clicked view,
 * so the holder keeps no item field of its own.
 */
package com.lantalix.ui.widget;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.lantalix.R;
import com.lantalix.model.ListItem;
import com.lantalix.util.ContextUtils;
import com.lantalix.util.ImageLoader;

public class ListItemViewHolder extends RecyclerView.ViewHolder
    implements View.OnClickListener {
    public ImageView imageView;
    public TextView textViewTitle;
    public TextView textViewCaption;
    public TextView textViewBody;

    public ListItemViewHolder(View view) {
        super(view);
        imageView = (ImageView)view.findViewById(R.id.image);
        textViewTitle = (TextView)view.findViewById(R.id.title);
    }

    public void setListItem(ListItem listItem) {
        // Replacing the tag on every bind means a recycled row, when clicked, opens the item it
        // was bound to most recently.
        itemView.setTag(listItem);
        ImageLoader.load(listItem.image_url, imageView);
        textViewTitle.setText(listItem.title);
        textViewBody.setText(listItem.getFormattedBody());
        textViewCaption.setText(listItem.caption);
        itemView.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        ListItem listItem = (ListItem)view.getTag();
        Intent intent = ContextUtils.INSTANCE.getDispatchedIntent(view.getContext(), listItem.url);
        // No activity is started when no intent is returned for the url.
        if (intent != null) {
            view.getContext().startActivity(intent);
        }
    }
}
