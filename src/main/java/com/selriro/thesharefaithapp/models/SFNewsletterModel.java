package com.selriro.thesharefaithapp.models;

/** A newsletter item, looked up by its external id so that a sync can replace or remove it. */
public class SFNewsletterModel {

    private static final String OWNER = "Refresh, full refresh and reset: the incremental sync";

    public int mId;

    public static SFNewsletterModel objectFromExternalId(int externalId) {
        throw new UnsupportedOperationException(OWNER);
    }

    public static void setOrder() {
        throw new UnsupportedOperationException(OWNER);
    }

    public void remove() {
        throw new UnsupportedOperationException(OWNER);
    }
}
