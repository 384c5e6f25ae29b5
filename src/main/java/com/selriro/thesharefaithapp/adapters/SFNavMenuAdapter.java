/*
 * Backs the navigation menu list with one text row per top-level section model. A tap closes the
 * menu, records the section's position index as the current section, then routes by the section's
 * tag. Link and donate sections have their URL looked up by position and stored in the application
 * before the message screen slides in. Location sections go to the map helper, and every other tag
 * goes to the shared view switcher with its position.
 */
package com.selriro.thesharefaithapp.adapters;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.selriro.thesharefaithapp.R;
import com.selriro.thesharefaithapp.base.SFAppData;
import com.selriro.thesharefaithapp.base.SFApplication;
import com.selriro.thesharefaithapp.base.SFConfig;
import com.selriro.thesharefaithapp.models.SFNavMenuModel;
import com.selriro.thesharefaithapp.ui.SFMessageActivity;
import com.selriro.thesharefaithapp.ui.SFSharedUIMethods;

/** The nav menu's rows: the church's top-level sections, in their position order. */
public class SFNavMenuAdapter extends BaseAdapter {

    /**
     * Indexed by list position; each model carries its own position index, and the routing uses
     * that, not the list position.
     */
    private final SFNavMenuModel[] mItems;

    public SFNavMenuAdapter(SFNavMenuModel[] items) {
        mItems = items;
    }

    /**
     * Closes the menu and opens the tapped section: a link or donate entry through the
     * leaving-app screen, a location entry in a maps app, any other through its screen.
     */
    public AdapterView.OnItemClickListener handleTap(final Activity activity) {
        return new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                SFApplication application = SFApplication.getInstance();
                SFNavMenuModel item = mItems[position];
                SFSharedUIMethods.closeMenu();
                // Set before any route runs; SFAppData.setStreamData, for one, finds its section
                // from this value.
                application.currentSectionPosition = item.mPositionIndex;
                // Tags compare exactly, case included.
                if (item.mSfTag.equals("link") || item.mSfTag.equals("donate")) {
                    // May store null: getLinkURL gives null when the section is missing or its
                    // donateurl is empty.
                    application.currentLink = new SFAppData().getLinkURL(item.mPositionIndex);
                    activity.startActivity(new Intent(activity, SFMessageActivity.class));
                    activity.overridePendingTransition(R.anim.sf_activity_slidein_right, R.anim.sf_activity_slideout_left);
                } else if (item.mSfTag.equals("location")) {
                    SFSharedUIMethods.launchMap(item.mPositionIndex);
                } else {
                    SFSharedUIMethods.swapToViewWithTag(item.mSfTag, item.mPositionIndex);
                }
            }
        };
    }

    @Override
    public int getCount() {
        return mItems.length;
    }

    @Override
    public Object getItem(int position) {
        return mItems[position];
    }

    @Override
    public long getItemId(int position) {
        // The section model's own id.
        return mItems[position].mId;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView row = (TextView) (convertView != null ? convertView
                : LayoutInflater.from(parent.getContext()).inflate(R.layout.sf_nav_item, parent, false));
        row.setText(mItems[position].mDisplayLabel);
        // The colour comes from the config as hex without "#", read afresh for every row.
        row.setTextColor(Color.parseColor("#" + new SFConfig().customFontColorForNavColor()));
        return row;
    }
}
