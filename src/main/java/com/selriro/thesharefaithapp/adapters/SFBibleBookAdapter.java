/*
 * Builds the book list of the bible screen: one row per book model, each row holding a tappable
 * number for every chapter of that book. A chapter tap writes the book's list position and the
 * zero-based chapter into the shared application object. It then has the current activity, cast to
 * the bible screen, close the book picker and redraw from that state. The adapter keeps only the
 * array it is given, and the reading position lives in the application object.
 */
package com.selriro.thesharefaithapp.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selriro.thesharefaithapp.R;
import com.selriro.thesharefaithapp.base.SFApplication;
import com.selriro.thesharefaithapp.models.SFBookModel;
import com.selriro.thesharefaithapp.models.SFChapterModel;
import com.selriro.thesharefaithapp.ui.SFBibleActivity;

/** The list of the version's books, each with its chapters; tapping a chapter opens it. */
public class SFBibleBookAdapter extends BaseAdapter {

    /**
     * Indexed by list position, and that same index is what a chapter tap stores as the
     * application's book index.
     */
    private final SFBookModel[] mBooks;

    public SFBibleBookAdapter(SFBookModel[] books) {
        mBooks = books;
    }

    @Override
    public int getCount() {
        return mBooks.length;
    }

    @Override
    public Object getItem(int position) {
        return mBooks[position];
    }

    @Override
    public long getItemId(int position) {
        // The id comes from the book model itself, not from the list position.
        return mBooks[position].mBookId;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        // convertView is never reused, so each call inflates a new row and builds its chapter
        // strip anew; the number of chapter views differs from book to book.
        LinearLayout row = (LinearLayout) inflater.inflate(R.layout.sf_bible_book_item, parent, false);
        ((TextView) row.findViewById(R.id.bible_book_name)).setText(mBooks[position].mFullname);
        LinearLayout chapters = (LinearLayout) row.findViewById(R.id.bible_book_chapters);
        for (final SFChapterModel chapter : mBooks[position].mChapters) {
            TextView number = (TextView) inflater.inflate(R.layout.sf_bible_chapter_item, chapters, false);
            number.setText(Integer.toString(chapter.mChapter));
            number.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    SFApplication app = SFApplication.getInstance();
                    app.bookIndex = position;
                    // Chapter numbers start at 1 and the stored index at 0, so tapping chapter 5
                    // stores 4.
                    app.chapterIndex = chapter.mChapter - 1;
                    // The current activity must be the bible screen here; any other activity fails
                    // the cast.
                    SFBibleActivity bible = (SFBibleActivity) app.getCurrentActivity();
                    bible.toggleBookSelect();
                    bible.refreshView();
                }
            });
            chapters.addView(number);
        }
        return row;
    }
}
