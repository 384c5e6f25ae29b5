/*
 * Turns horizontal flings into navigation: on the bible screen a fast fling changes chapter, and
 * elsewhere it opens or closes the nav drawer. SFApplication's currentViewTag, which activities
 * such as SFContactActivity set in onResume, decides which case applies.
 */
package com.selriro.thesharefaithapp.ui;

import android.view.GestureDetector;
import android.view.MotionEvent;

import com.selriro.thesharefaithapp.base.SFApplication;

public class SFGestureListener extends GestureDetector.SimpleOnGestureListener {

	SFApplication mApplication = SFApplication.getInstance();

	@Override
	public boolean onDown(MotionEvent event) {
		return false;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		// A positive velocityX means a rightward fling; the bible screen needs more than 5000 px/s
		// and other screens more than 4000 px/s.
		if (mApplication.currentViewTag.equals("bible")) {
			if (velocityX > 5000) {
				((SFBibleActivity) mApplication.getCurrentActivity()).previousChapter();
				return true;
			} else if (velocityX < -5000){
				((SFBibleActivity) mApplication.getCurrentActivity()).nextChapter();
				return true;
			}
			return false;
		} else {
			if (velocityX > 4000 && !mApplication.isNavOpen){
				SFSharedUIMethods.openMenu();
				return true;
			} else if (velocityX < -4000 && mApplication.isNavOpen) {
				SFSharedUIMethods.closeMenu();
				return true;
			}
			return false;
		}
	}
	
	
}
