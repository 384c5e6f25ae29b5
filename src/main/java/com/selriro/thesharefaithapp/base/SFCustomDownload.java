package com.selriro.thesharefaithapp.base;

/**
 * Downloads one file into SFConfig.mCustomAssetPath. Made with the running SFBackgroundSync, it
 * reports the size and the bytes received to that sync's progress.
 */
public class SFCustomDownload {

    private static final String OWNER = "Church chooser and first sync";

    private SFBackgroundSync mSync;

    public SFCustomDownload() {
    }

    public SFCustomDownload(SFBackgroundSync sync) {
        mSync = sync;
    }

    /** Returns the saved file's name under mCustomAssetPath. */
    public String downloadFile(String url) throws Exception {
        throw new UnsupportedOperationException(OWNER);
    }
}
