package com.selriro.thesharefaithapp.base;

/** Downloads one bible chapter into sf_bibles_path/<version>/<book>/<chapter>.html. */
public class SFBibleDownloader {

    public void downloadChapter(String url, int bookIndex, int chapter) {
        throw new UnsupportedOperationException("Bible");
    }
}
