/*
 * Field holder that SFVideoStreamAdapter stores on each row with setTag, so recycled rows skip the
 * findViewById lookups.
 */
package com.selriro.thesharefaithapp.adapters;

import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;

public class ViewHolder {
    public File imgFile;
    public int position;
    public ImageView imageView;
    public TextView dateView;
    public TextView titleView;
    public TextView status;
    public TextView excerptView;
}
