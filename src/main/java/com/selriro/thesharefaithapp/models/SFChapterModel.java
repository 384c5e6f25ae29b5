/*
 * Holds a single chapter number, set once at construction.
 */
package com.selriro.thesharefaithapp.models;

public class SFChapterModel {

    public int mChapter;


    public SFChapterModel(int chapter){
        mChapter = chapter;
    }


}
