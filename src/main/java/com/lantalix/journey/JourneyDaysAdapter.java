package com.lantalix.journey;

import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lantalix.R;
import com.lantalix.model.Journey;
import com.lantalix.model.JourneyDay;
import com.lantalix.ui.widget.EnhancedRecyclerAdapter;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

/**
 * The days of one journey, one row each ("Day N" and its date when known). Until a journey is
 * set the list shows its load-more row, whose listener is expected to load the journey.
 */
public class JourneyDaysAdapter extends EnhancedRecyclerAdapter<Object> {

    /**
     * Null until set, and a click with no listener does nothing.
     */
    private Function2<? super View, Object, Unit> mOnItemClickListener;

    public void setOnItemClickListener(Function2<? super View, Object, Unit> listener) {
        mOnItemClickListener = listener;
    }

    /**
     * A null journey shows the load-more row; a journey shows its days and no more row.
     */
    public void setJourney(Journey journey) {
        // A journey whose days are null is shown with no rows rather than failing. A journey with
        // 3 days gives 3 rows.
        Object[] days = journey != null && journey.days != null ? journey.days : new Object[0];
        updateData(days, journey == null, null);
    }

    @Override
    public RecyclerView.ViewHolder onCreateDataViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_two_lines_text, parent, false);
        return new DayViewHolder(view);
    }

    @Override
    public void onBindDataViewHolder(RecyclerView.ViewHolder holder, int position) {
        DayViewHolder vh = (DayViewHolder) holder;
        // Final so the click listener reports the day bound now, not whatever the holder shows
        // later.
        final Object data = getData(position);
        // setJourney fills the list only with journey.days, so every data row holds a JourneyDay.
        JourneyDay day = (JourneyDay) data;

        // Days are in order, so the row's position gives the day number.
        vh.textViewTitle.setText(vh.itemView.getContext().getString(R.string.title_number_of_days, position + 1));
        // Position 0 is titled with 1, position 2 with 3.
        vh.textViewDate.setText(day.dateString);
        // With no date the second line is hidden and the title stands alone.
        vh.textViewDate.setVisibility(TextUtils.isEmpty(day.dateString) ? View.GONE : View.VISIBLE);
        // Set on every bind because holders are reused. Each new listener reports the day now
        // bound.
        vh.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener is read at click time, so one set after binding still applies.
                if (mOnItemClickListener != null) {
                    mOnItemClickListener.invoke(v, data);
                }
            }
        });
    }

    private static class DayViewHolder extends RecyclerView.ViewHolder {
        TextView textViewTitle;
        TextView textViewDate;

        DayViewHolder(View itemView) {
            super(itemView);
            textViewTitle = (TextView) itemView.findViewById(R.id.text_primary);
            textViewDate = (TextView) itemView.findViewById(R.id.text_secondary);
        }
    }
}
