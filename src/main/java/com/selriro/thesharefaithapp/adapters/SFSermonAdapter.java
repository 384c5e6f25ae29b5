/*
 * Backs a list of sermon series whose row layout, title visibility and image use depend on the
 * current playlist's settings from SFAppData. getView inflates one of three layouts for new rows,
 * fills title, description or preacher, and loads a thumbnail from the custom asset path. Decoded
 * thumbnails are kept in a static size-limited cache keyed by absolute file path. A row whose
 * series has a thumbnail hides its date view, and one without shows it along with the title.
 */
package com.selriro.thesharefaithapp.adapters;

import android.app.ActivityManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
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
import com.selriro.thesharefaithapp.models.SFSermonSeriesModel;

import java.io.File;

public class SFSermonAdapter extends BaseAdapter{
	private SFSermonSeriesModel[] mItems = null;
	private SFApplication mApplication = SFApplication.getInstance();
	public SFConfig mConfig;
	private BitmapFactory.Options mOptions;

	private SFAppData mAppData;

	private static LimitedMapCache<String, Bitmap> mBitMapCache;

    /**
     * The cache limit is half the device memory class, so 64 gives 32; assigning the static cache
     * here gives every adapter instance a new, empty shared cache.
     */
    public SFSermonAdapter(Context context, SFSermonSeriesModel[] items) {
        this.mItems = items;
        mConfig = new SFConfig();
        mAppData = new SFAppData();
        mOptions = SFUtil.commonImgOpt();
        int memclass = ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE))
                .getMemoryClass();
        mBitMapCache = new LimitedMapCache<String, Bitmap>(memclass / 2);
    }

	private static class ViewHolder {
		public File imageFile;
		public int position;
		public ImageView imageView;
		public TextView dateView;
		public TextView titleView;
		public TextView contentView;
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
			// The layout is chosen only when a row is inflated, so recycled rows keep the layout
			// they were created with.
			convertView = getLayout(inflater, mAppData.getLayout(mApplication.currentPlaylistPosition));

			holder = new ViewHolder();

			holder.imageView = (ImageView) convertView.findViewById(R.id.imageView);
			holder.dateView = (TextView) convertView.findViewById(R.id.date_textView);
			holder.titleView = (TextView) convertView.findViewById(R.id.title_textView);
			holder.contentView = (TextView) convertView.findViewById(R.id.content_textView);

			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		SFSermonSeriesModel item = mItems[position];
		// Records the row's current position so LoadImage can tell whether the row was recycled
		// before its decode finished.
		holder.position = position;

		// We should get a sermon object for this position each time.
		if (item!=null) {
			File image = new File(mConfig.mCustomAssetPath + item.mThumbnail);
			// An empty thumbnail name or a missing file clears the image and shows the date view
			// instead.
			if (item.mThumbnail.length() > 0 && image.exists()) {
				holder.imageFile = image;
				String key = image.getAbsolutePath();

				Bitmap bm = mBitMapCache.get(key);
				if (bm == null) {
					// On OutOfMemoryError it runs gc and decodes once more, and that second bitmap
					// is shown but not cached.
					try {
						bm = BitmapFactory.decodeFile(key, mOptions);
						mBitMapCache.add(key, bm);
					} catch (OutOfMemoryError e) {
						System.gc();
						bm = BitmapFactory.decodeFile(key, mOptions);
					}
				}
				holder.imageView.setImageBitmap(bm);

				holder.dateView.setVisibility(View.GONE);

			}else{
				holder.imageView.setImageBitmap(null);
				holder.dateView.setVisibility(View.VISIBLE);
			}

			if(holder.contentView!=null){
				// The description is shown when non-empty; otherwise the preacher fills the
				// content line.
				if (!"".equals(item.mDescription)){
					holder.contentView.setText(item.mDescription);
				}else{
					holder.contentView.setText(item.mPreacher);
				}
			}
			// The title shows when the playlist enables titles, or when there is no thumbnail, so
			// an image-less row is never left unlabeled.
			if (holder.titleView!=null && mAppData.getIsTitleEnabled(mApplication.currentPlaylistPosition)){
				String label = SFUtil.stripHtml(item.mShowSeriesTitle).toString();
				holder.titleView.setText(label);
				holder.titleView.setVisibility(View.VISIBLE);
			}else if(holder.titleView!=null && item.mThumbnail.length() < 1){
				String label = SFUtil.stripHtml(item.mShowSeriesTitle).toString();
				holder.titleView.setText(label);
				holder.titleView.setVisibility(View.VISIBLE);
			}else{
				holder.titleView.setVisibility(View.GONE);
			}

		}
		return convertView;
	}

	public int getCount() {
		return mItems.length;
	}

	public void clearCache() {
		mBitMapCache.clear();
	}

	/**
	 * Maps the playlist layout setting to a row layout: 0 gives gamut, 1 nook and 2 reveal; any
	 * other value yields null.
	 */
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

	/**
	 * Decodes a thumbnail off the main thread and sets it only if the holder still shows the same
	 * position, so a recycled row never gets another row's image.
	 */
	private class LoadImage extends AsyncTask<Void, Void, String> {

		private int mPosition;
		private ViewHolder mHolder;
		private String mFile;
		private Bitmap mBitmap;

		public LoadImage (int position, ViewHolder holder, String file) {
			mPosition = position;
			mHolder = holder;
			mFile = file;
		}

		@Override
		protected String doInBackground(Void... params) {
			mBitmap = BitmapFactory.decodeFile(mFile, SFUtil.commonImgOpt());
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			if (mHolder.position == mPosition) {
				mHolder.imageView.setImageBitmap(mBitmap);
			}
		}
	}
}
