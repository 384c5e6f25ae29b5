/*
 * Binds an array of calendar events into list rows that show title and description, recycling rows
 * through a ViewHolder stored as the view's tag. Tapping a row passes that event to the current
 * SFCalendarActivity, which shows its details and hides the event list.
 */
package com.selriro.thesharefaithapp.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.selriro.thesharefaithapp.R;
import com.selriro.thesharefaithapp.base.SFApplication;
import com.selriro.thesharefaithapp.models.SFCalendarEventModel;
import com.selriro.thesharefaithapp.ui.SFCalendarActivity;

public class SFEventAdapter extends BaseAdapter {

    private SFCalendarEventModel[] mEventModels;
    private SFApplication mApplication = SFApplication.getInstance();

    public SFEventAdapter(SFCalendarEventModel[] _eventModels) {
        mEventModels = _eventModels;
    }

    @Override
    public int getCount() {
        return mEventModels.length;
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View view = convertView;
        // This holder is used only for a newly inflated view; a recycled view's tagged holder
        // replaces it.
        ViewHolder holder = new ViewHolder();

        if (view == null) {
            view = LayoutInflater.from(mApplication)
                    .inflate(R.layout.sf_event_item, parent, false);

            holder.mTitle = (TextView) view.findViewById(R.id.textView_title);
            holder.mDescription = (TextView) view.findViewById(R.id.textView_description);

            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }

        // Null checks cover a layout that lacks either TextView.
        if (holder.mTitle != null) {
            holder.mTitle.setText(mEventModels[position].mTitle);
        }
        if (holder.mDescription != null) {
            holder.mDescription.setText(mEventModels[position].mDescription);
        }

        // The listener is set on every bind so a recycled view opens the event for its new
        // position.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The cast assumes the foreground activity is an SFCalendarActivity.
                SFCalendarActivity activity = (SFCalendarActivity) mApplication.getCurrentActivity();
                activity.populateEventDetails(mEventModels[position]);
                activity.mEventListContainer.setVisibility(View.INVISIBLE);
            }
        });

        return view;
    }

    static class ViewHolder {
        TextView mTitle;
        TextView mDescription;
    }
}
