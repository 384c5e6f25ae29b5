/*
 * Downloads and lists the churches, then starts the first sync for the one picked. The list loads
 * on a background thread, which reads churchNames.json from the custom asset folder after
 * downloadChurchNames, and the names reach the list on the UI thread. Picking a church saves it,
 * resets the sync time, empties the asset folder, locks the list and starts doInitialSync on
 * another thread. The sync reports back through the static showProgress, which acts only while
 * this screen is current.
 */
package com.selriro.thesharefaithapp.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.selriro.thesharefaithapp.R;
import com.selriro.thesharefaithapp.base.SFAppData;
import com.selriro.thesharefaithapp.base.SFApplication;
import com.selriro.thesharefaithapp.base.SFBackgroundSync;
import com.selriro.thesharefaithapp.base.SFConfig;
import com.selriro.thesharefaithapp.base.SFConstants;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;

/**
 * Lists the server's churches. Picking one saves it (outside the database) and runs the first
 * sync, whose progress shows here; the sync then opens the church's first section.
 */
public class SFChurchChooserActivity extends Activity {

    private SFApplication mApplication;
    private ListView mChurchList;
    private TextView mStatus;
    private ProgressBar mProgress;
    /**
     * Kept in the same order as the adapter's names, so a list position indexes straight into it.
     */
    private final ArrayList<JSONObject> mChurches = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.sf_church_chooser);
        mApplication = SFApplication.getInstance();
        mChurchList = (ListView) findViewById(R.id.church_listView);
        mStatus = (TextView) findViewById(R.id.church_status_textView);
        mProgress = (ProgressBar) findViewById(R.id.church_sync_progressBar);
        mChurchList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                pickChurch(mChurches.get(position));
            }
        });
        mStatus.setText(R.string.church_list_loading);
        // The download and the file read run off the UI thread; only showChurches touches views.
        new Thread(new Runnable() {
            public void run() {
                SFBackgroundSync.downloadChurchNames();
                final ArrayList<JSONObject> churches = readChurchNames();
                runOnUiThread(new Runnable() {
                    public void run() {
                        showChurches(churches);
                    }
                });
            }
        }).start();
    }

    @Override
    protected void onResume() {
        super.onResume();
        mApplication.setCurrentActivity(this);
        mApplication.currentViewTag = "churchChooser";
        mApplication.logScreen("church_chooser");
    }

    /** The churches in churchNames.json, or none when the file is missing or unreadable. */
    private static ArrayList<JSONObject> readChurchNames() {
        // Any failure, from a missing file to a non-object entry, yields an empty list; clear
        // drops entries already added, so the list is never partial.
        ArrayList<JSONObject> churches = new ArrayList<>();
        File file = new File(new SFConfig().mCustomAssetPath + "churchNames.json");
        try {
            JSONArray list = new JSONArray(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
            for (int i = 0; i < list.length(); i++) {
                churches.add(list.getJSONObject(i));
            }
        } catch (Exception e) {
            churches.clear();
        }
        return churches;
    }

    /**
     * The held churches and the adapter are replaced together so their positions stay aligned.
     */
    private void showChurches(ArrayList<JSONObject> churches) {
        mChurches.clear();
        mChurches.addAll(churches);
        ArrayList<String> names = new ArrayList<>();
        for (JSONObject church : churches) {
            names.add(church.optString("name"));
        }
        mChurchList.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, names));
        // When no church was read, the status line stays visible with the empty message.
        if (names.isEmpty()) {
            mStatus.setText(R.string.church_list_empty);
        } else {
            mStatus.setVisibility(View.GONE);
        }
    }

    private void pickChurch(JSONObject church) {
        final String uaid;
        try {
            // Both id and uaid are required; getString throws when either is missing, and then
            // nothing is saved or started.
            uaid = church.getString("uaid");
            mApplication.saveSfCurrentChurch(church.getString("id"), uaid);
        } catch (JSONException e) {
            SFApplication.makeToast(getString(R.string.church_list_empty));
            return;
        }
        mApplication.logEvent("church", "chosen", uaid);
        // A new church starts from nothing: its first sync replaces whatever the last one left.
        SFAppData.saveSyncTime(0);
        // This removes the previous church's files from the asset folder before the new sync runs.
        mApplication.deleteFilesFromDir(new File(new SFConfig().mCustomAssetPath));

        // The list is disabled so a second pick cannot start a second sync.
        mChurchList.setEnabled(false);
        mStatus.setVisibility(View.VISIBLE);
        mStatus.setText(getString(R.string.church_syncing, church.optString("name")));
        mProgress.setProgress(0);
        mProgress.setVisibility(View.VISIBLE);
        // isSyncing is raised on the UI thread before the sync thread starts.
        mApplication.isSyncing = true;
        new Thread(new Runnable() {
            public void run() {
                new SFBackgroundSync(mApplication).doInitialSync();
            }
        }).start();
    }

    /** Shows the first sync's progress, in per mille, while the chooser is the current screen. */
    public static void showProgress(final int perMille) {
        // The current activity is read on each call. When another screen is current the update is
        // dropped; otherwise the value goes to setProgress unchanged.
        final Activity activity = SFApplication.getInstance().getCurrentActivity();
        if (activity instanceof SFChurchChooserActivity) {
            activity.runOnUiThread(new Runnable() {
                public void run() {
                    ((SFChurchChooserActivity) activity).mProgress.setProgress(perMille);
                }
            });
        }
    }
}
