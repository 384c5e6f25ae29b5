/*
 * Binds post models into the grid of a posts or newsletter section, choosing the item layout from
 * the section at the application's currentPostPosition. Thumbnails are decoded from the custom
 * asset folder with one shared options object and kept in a size-limited cache keyed by absolute
 * path, so scrolling back reuses bitmaps instead of decoding again. Titles and excerpts have their
 * HTML stripped. The post date, held in seconds, is shown as a medium-length local date.
 * clearCache empties the bitmap cache.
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

import com.selriro.thesharefaithapp.R;
import com.selriro.thesharefaithapp.base.SFAppData;
import com.selriro.thesharefaithapp.base.SFApplication;
import com.selriro.thesharefaithapp.base.SFConfig;
import com.selriro.thesharefaithapp.base.SFUtil;
import com.selriro.thesharefaithapp.models.SFPostModel;

import java.io.File;
import java.text.DateFormat;
import java.util.Date;

/** The grid of a posts or newsletter section: each post's image, title, date and excerpt. */
public class SFPostAdapter extends BaseAdapter {

    private final SFPostModel[] mItems;
    private final SFApplication mApplication = SFApplication.getInstance();
    private final SFConfig mConfig = new SFConfig();
    private final SFAppData mAppData = new SFAppData();
    /**
     * One options object serves every decode of this adapter.
     */
    private final BitmapFactory.Options mOptions = SFUtil.commonImgOpt();
    private final LimitedMapCache<String, Bitmap> mBitMapCache;

    public SFPostAdapter(Context context, SFPostModel[] posts) {
        mItems = posts;
        // The memory class is the app's heap limit in megabytes, and half of it sets the entry
        // count: a 64 MB class allows 32 cached bitmaps.
        int memclass = ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).getMemoryClass();
        mBitMapCache = new LimitedMapCache<String, Bitmap>(memclass / 2);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        if (row == null) {
            int layout = mAppData.getLayout(mApplication.currentPostPosition);
            // Fixed when the row is first inflated: layout 1 and 2 pick their own item layouts,
            // anything else, including -1 for no section, the third.
            row = LayoutInflater.from(mApplication).inflate(layout == 1 ? R.layout.sf_nook_item
                    : layout == 2 ? R.layout.sf_reveal_item : R.layout.sf_gamut_item, parent, false);
        }
        SFPostModel post = mItems[position];
        ImageView image = (ImageView) row.findViewById(R.id.imageView);
        File file = new File(mConfig.mCustomAssetPath + post.mThumbnail);
        // An empty thumbnail or a missing file clears the image, so a recycled row shows no
        // earlier post's picture.
        if (post.mThumbnail.length() > 0 && file.exists()) {
            // A hit skips the decode; a miss decodes and stores the bitmap, which can push out the
            // least recently used entry once the cache is full.
            Bitmap bitmap = mBitMapCache.get(file.getAbsolutePath());
            if (bitmap == null) {
                bitmap = BitmapFactory.decodeFile(file.getAbsolutePath(), mOptions);
                mBitMapCache.add(file.getAbsolutePath(), bitmap);
            }
            image.setImageBitmap(bitmap);
        } else {
            image.setImageBitmap(null);
        }
        TextView title = (TextView) row.findViewById(R.id.title_textView);
        title.setText(SFUtil.stripHtml(post.mTitle));
        // The title shows when the section enables titles, or when there is no image to show.
        title.setVisibility(mAppData.getIsTitleEnabled(mApplication.currentPostPosition) || post.mThumbnail.length() == 0
                ? View.VISIBLE : View.GONE);
        ((TextView) row.findViewById(R.id.date_textView)).setText(
                DateFormat.getDateInstance(DateFormat.MEDIUM).format(new Date(post.mPostDate * 1000L)));
        ((TextView) row.findViewById(R.id.content_textView)).setText(SFUtil.stripHtml(post.mContent));
        return row;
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
        // The post model's own id.
        return mItems[position].mId;
    }

    public void clearCache() {
        // After this, each row's image is decoded again the next time it binds.
        mBitMapCache.clear();
    }
}
