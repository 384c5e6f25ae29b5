/*
 * Builds a book from a row map and creates one chapter model per chapter, numbered from 1 up to
 * the book's last_chapter value.
 */
package com.selriro.thesharefaithapp.models;

import com.cyreza.base.AiSTr;

import java.util.HashMap;

public class SFBookModel {

    public String mAbbreviation;
    public String mFullname;
    public int    mBookId;
    public int    mNumChapters;
    public int    mPriority;
    public SFChapterModel[] mChapters;

    public SFBookModel(HashMap<String,String> data){
        updateMembers(data);
        // The array is sized once from last_chapter; a later updateMembers call changes
        // mNumChapters but not this array.
        mChapters = new SFChapterModel[mNumChapters];
        for(int i = 0; i < mNumChapters; i++){
            mChapters[i] = new SFChapterModel((i + 1));
        }
    }

    public void updateMembers(HashMap<String,String> data){
        mAbbreviation = data.get("abbreviation");
        mFullname     = data.get("full_name");
        mBookId       = AiSTr.denullifyInt(data.get("book_id"));
        mNumChapters  = AiSTr.denullifyInt(data.get("last_chapter"));
        mPriority     = AiSTr.denullifyInt(data.get("book_order"));
    }
}
