/*
 * Backs a list of video streams, each row showing a title, a description, an image fetched from
 * its URL and a status badge. As in the sermon adapter, the row layout and title visibility come
 * from SFAppData settings for the current video stream position. Images load through
 * SFImageLoaderFromURL, and the badge text depends on the stream type.
 */
package com.selriro.thesharefaithapp.adapters;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;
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
import com.selriro.thesharefaithapp.base.SFImageLoaderFromURL;
import com.selriro.thesharefaithapp.base.SFUtil;
import com.selriro.thesharefaithapp.models.SFVideoStreamModel;

public class SFVideoStreamAdapter extends BaseAdapter{

    private SFAppData mAppData = new SFAppData();
    private SFApplication mApplication = SFApplication.getInstance();
    private BitmapFactory.Options mOptions;

    private static LimitedMapCache<String, Bitmap> mBitMapCache;
	private SFVideoStreamModel[] mItems = null;
	public SFConfig mConfig;

	/**
	 * The cache limit is half the memory class, read from the application context, so 64 gives 32;
	 * each new adapter replaces the static shared cache with an empty one.
	 */
	public SFVideoStreamAdapter(SFVideoStreamModel[] items) {
		this.mItems = items;
		mOptions = SFUtil.commonImgOpt();
		mConfig = new SFConfig();

		int memclass = ((ActivityManager) mApplication.getSystemService(Context.ACTIVITY_SERVICE))
				.getMemoryClass();
		mBitMapCache = new LimitedMapCache<String, Bitmap>(memclass / 2);
	}

	/**
	 * This is the important part of the adapter. It is responsible for each row displayed in the
	 * list and each row is built from a … well, a view == row definition.
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// We'll save our list item's sub-views to make scrolling smoother
		// during fast scrolling. The convertView is really just an old view we can reuse
		if (convertView == null) {
			LayoutInflater inflater = LayoutInflater.from(mApplication);
			// The layout is chosen only when a row is inflated, so recycled rows keep their
			// original layout.
			convertView = getLayout(inflater, mAppData.getLayout(mApplication.currentVideoStreamPosition));
			holder = new ViewHolder();
			holder.status = (TextView) convertView.findViewById(R.id.sf_textview_status);

			holder.imageView = (ImageView) convertView.findViewById(R.id.imageView);
			holder.imgFile = null;
			holder.titleView = (TextView) convertView.findViewById(R.id.title_textView);
			holder.excerptView = (TextView) convertView.findViewById(R.id.content_textView);
			holder.dateView = (TextView) convertView.findViewById(R.id.date_textView);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder)convertView.getTag();
		}

		SFVideoStreamModel item = mItems[position];
		holder.position = position;

		if (item != null) {
			// Here's where we want to write the title of the stream being viewed.
			String title = SFUtil.stripHtml(item.mTitle).toString();
			holder.dateView.setVisibility(View.VISIBLE);

			// The title shows when the stream list enables titles, or when the item has no image
			// URL.
			if (holder.titleView!=null && mAppData.getIsTitleEnabled(mApplication.currentVideoStreamPosition)){
				holder.titleView.setText(title);
				holder.titleView.setVisibility(View.VISIBLE);
			}else if (holder.titleView!=null && item.mImageURL.length() < 1){
				holder.titleView.setText(title);
				holder.titleView.setVisibility(View.VISIBLE);
			}else{
				holder.titleView.setVisibility(View.GONE);
			}

			// The description goes to the excerpt line when the layout has one.
			String dateString = item.mDescription;
			if (holder.excerptView != null) holder.excerptView.setText(dateString);

			// A non-empty image URL is handed to the loader, and the date view is hidden; an empty
			// URL clears the image and shows the date view.
			if (item.mImageURL.length() > 0) {
				try {
					SFImageLoaderFromURL imageLoader = new SFImageLoaderFromURL();
					imageLoader.loadImageFromURL(item.mImageURL, holder.imageView);
					holder.dateView.setVisibility(View.GONE);

				} catch (OutOfMemoryError e) {
					System.gc();
					Log.e("Error", "Error: OutOfMemory");
				}

			} else {
				holder.imageView.setImageDrawable(null);
				holder.dateView.setVisibility(View.VISIBLE);
			}

			// "archive" hides the badge, "upcoming" shows UPCOMING, and any other type shows LIVE.
			if (item.mType.equals("archive")){
				holder.status.setVisibility(View.GONE);
			}else if(item.mType.equals("upcoming")){
				holder.status.setText("UPCOMING");
				holder.status.setVisibility(View.VISIBLE);
			}else{
				holder.status.setText("LIVE");
				holder.status.setVisibility(View.VISIBLE);
			}

			convertView.setTag(holder);

		}
		return convertView;
	}

	public int getCount() {
		return mItems.length;
	}

	public void clearCache() {
		mBitMapCache.clear();
	}

	private View getLayout (LayoutInflater inflater, int position ) {
		LayoutInflater inflate = inflater;
		View row = null;

		switch( position ) {
			case 0:
				row = inflate.inflate(R.layout.sf_gamut_item, null);
				break;

			case 1:
				row = inflate.inflate(R.layout.sf_nook_item, null);
				break;

			case 2:
				row = inflate.inflate(R.layout.sf_reveal_item, null);
				break;
		}
		return row;
	}


	public Object getItem(int position) {
		return null;
	}


	public long getItemId(int position) {
		return 0;
	}

}
