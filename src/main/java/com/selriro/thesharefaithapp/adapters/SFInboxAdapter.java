/*
 * Binds inbox messages into recycled list rows, each showing stripped message text, a two-line
 * post date and an excerpt chosen by the message's object type. Post and sermon excerpts are
 * looked up by external id through SFAppData. A bitmap cache sized from the device's memory class
 * is held in a static field that every new adapter replaces and clearCache empties.
 */
package com.selriro.thesharefaithapp.adapters;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyreza.base.AiSTr;
import com.selriro.thesharefaithapp.R;
import com.selriro.thesharefaithapp.base.SFAppData;
import com.selriro.thesharefaithapp.base.SFApplication;
import com.selriro.thesharefaithapp.base.SFConfig;
import com.selriro.thesharefaithapp.base.SFUtil;
import com.selriro.thesharefaithapp.models.SFInboxItemModel;

import java.text.SimpleDateFormat;
import java.util.Date;

public class SFInboxAdapter extends BaseAdapter {

    /**
     * Static, so the instance created by the latest constructor is shared by all adapters.
     */
    private static LimitedMapCache<String, Bitmap> mBitMapCache;

    private SFApplication mApplication;
    private SFAppData mAppData;
    private BitmapFactory.Options mOptions;
    private SFInboxItemModel[] mItems;
    private SFConfig mConfig;

    public SFInboxAdapter(SFInboxItemModel[] _items) {
        mApplication = SFApplication.getInstance();
        mAppData = new SFAppData();
        mItems = _items;
        mOptions = SFUtil.commonImgOpt();
        mConfig = new SFConfig();

        ActivityManager activityManager = (ActivityManager)mApplication.getSystemService(Context.ACTIVITY_SERVICE);
        int memClass = activityManager.getMemoryClass();
        // getMemoryClass reports the per-app heap limit in megabytes, so a device reporting 192
        // gives a capacity argument of 96.
        mBitMapCache = new LimitedMapCache<>(memClass/2);

    }

    @Override
    public int getCount() {
        return mItems.length;
    }

    public void clearCache() {
        mBitMapCache.clear();
    }

    @Override
    public Object getItem(int position) {

        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    public class ViewHolder {
        public int position;
        public ImageView imageView;
        public TextView  titleView;
        public TextView  excerptView;
        public TextView  dateView;
    }


    @Override
    public View getView(int position, View convertView, final ViewGroup parent) {
        View view = convertView;
        final ViewHolder holder;
        final int pos = position;

        if(view == null) {
            LayoutInflater inflater = LayoutInflater.from(mApplication);
            view = inflater.inflate(R.layout.sf_inbox_item, null);

            holder = new ViewHolder();
            holder.titleView = (TextView) view.findViewById(R.id.title_textView);
            holder.excerptView = (TextView) view.findViewById(R.id.content_textView);
            holder.dateView = (TextView) view.findViewById(R.id.date_textView);

            // putting the holder in our view as a 'tag';
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }

        //get the current item from items array

        SFInboxItemModel item = mItems[pos];

        if (item != null) {
            // The row title shows the message content with HTML removed, not a separate title
            // field.
            String titleStr = SFUtil.stripHtml(item.mContent).toString();
            if(holder.titleView != null){
                holder.titleView.setText(titleStr);
            }
            if(holder.dateView != null) {
                // mPostDate is in seconds; the cast to long before multiplying by 1000 keeps, for
                // example, 1,500,000,000 seconds from overflowing an int.
                int timestamp = AiSTr.denullifyInt(item.mPostDate);
                Date d = new Date(((long) timestamp)*1000);
                // Pattern puts the month abbreviation and day number on two lines, upper-cased
                // below, in the default locale.
                SimpleDateFormat sdf = new SimpleDateFormat("MMM\nd");
                // Clears any click listener left on the date view by an earlier bind of this
                // recycled row.
                holder.dateView.setOnClickListener(null);
                holder.dateView.setText(sdf.format(d).toUpperCase());
            }

            if(holder.excerptView != null) {
               // The excerpt depends on mObjectType. Any other type has none.
               if (item.mObjectType.equals("simple")){
                    holder.excerptView.setText(item.mPayload);
                } else if (item.mObjectType.equals("post")) {
                    holder.excerptView.setText(SFUtil.stripHtml(mAppData.getPostContentByExternalId(item.mExternalId)));
                } else if (item.mObjectType.equals("sermon")) {
                    holder.excerptView.setText(SFUtil.stripHtml(mAppData.getSermonDescriptionByExternalId(item.mExternalId)));
                } else {
                    // Clearing the text keeps a recycled row from showing a previous message's
                    // excerpt.
                    holder.excerptView.setText("");
                }
            }
            // putting the holder in our view as a 'tag';
            view.setTag(holder);
        }

        return view;

    }

}
