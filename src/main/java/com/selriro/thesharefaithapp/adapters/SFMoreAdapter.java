/*
 * Shows a more section's child sections as a grid of thumbnail and title. The item layout for new
 * rows comes from the layout setting of the section at the application's currentMorePosition: 1
 * and 2 pick their own layouts, any other value, including -1 for no section, the third.
 * Thumbnails are decoded from the custom asset folder on every bind, with no caching.
 */
package com.selriro.thesharefaithapp.adapters;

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
import com.selriro.thesharefaithapp.models.SFMoreModel;

import java.io.File;

/** The grid of a more section's child sections: each child's image and title. */
public class SFMoreAdapter extends BaseAdapter {

    private final SFMoreModel[] mItems;
    /**
     * Read once per adapter; each thumbnail path is appended to it.
     */
    private final String mCustomAssetPath = new SFConfig().mCustomAssetPath;

    public SFMoreAdapter(SFMoreModel[] models) {
        mItems = models;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        SFApplication application = SFApplication.getInstance();
        View row = convertView;
        if (row == null) {
            // The layout is chosen only when a row is first inflated, so a recycled row keeps the
            // layout it was built with.
            int layout = new SFAppData().getLayout(application.currentMorePosition);
            row = LayoutInflater.from(application).inflate(layout == 1 ? R.layout.sf_nook_item
                    : layout == 2 ? R.layout.sf_reveal_item : R.layout.sf_gamut_item, parent, false);
        }
        SFMoreModel item = mItems[position];
        ImageView image = (ImageView) row.findViewById(R.id.imageView);
        File file = new File(mCustomAssetPath + item.mThumbnailPath);
        // With no thumbnail path or no file at the joined path the image is cleared, so a recycled
        // row shows no earlier child's picture.
        if (item.mThumbnailPath != null && item.mThumbnailPath.length() > 0 && file.exists()) {
            image.setImageBitmap(BitmapFactory.decodeFile(file.getAbsolutePath(), SFUtil.commonImgOpt()));
        } else {
            image.setImageBitmap(null);
        }
        ((TextView) row.findViewById(R.id.title_textView)).setText(item.mTitle);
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
        // The position serves as the id.
        return position;
    }
}
