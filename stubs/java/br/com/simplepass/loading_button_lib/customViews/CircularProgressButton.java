/*
 * Stand-in for the loading-button library's CircularProgressButton, which is not served as a
 * plain jar. It is a Button: startAnimation() turns it into a busy state (disabled, text
 * cleared) that revertAnimation() undoes; the spinning-bar colour is kept for that state.
 */
package br.com.simplepass.loading_button_lib.customViews;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

public class CircularProgressButton extends Button {

    private int mSpinningBarColor;
    private boolean mAnimating;
    private CharSequence mIdleText;

    public CircularProgressButton(Context context) {
        super(context);
    }

    public CircularProgressButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setSpinningBarColor(int color) {
        mSpinningBarColor = color;
    }

    public void startAnimation() {
        if (!mAnimating) {
            mAnimating = true;
            mIdleText = getText();
            setText("");
            setEnabled(false);
        }
    }

    public void revertAnimation() {
        if (mAnimating) {
            mAnimating = false;
            setText(mIdleText);
            setEnabled(true);
        }
    }
}
