package com.selriro.thesharefaithapp.base;

public class SFConstants {

    /** The chosen church's app id; set when a church is picked and restored at every start. */
    public static String UAID_KEY = "";

    /** Preferences that live outside the database, so that they survive "reset app data". */
    public static final String PREFS_NAME = "sf_church";
    public static final String PREF_CHURCH = "current_church";
    public static final String PREF_UAID = "uaid";
}
