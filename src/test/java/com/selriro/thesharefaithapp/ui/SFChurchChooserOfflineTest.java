/*
 * Robolectric test that the church chooser, with no content server started, shows the empty-list
 * message and lists no churches. It waits for the status text because the list load finishes
 * asynchronously.
 */
package com.selriro.thesharefaithapp.ui;

import static org.junit.Assert.assertEquals;

import android.widget.ListView;
import android.widget.TextView;

import com.selriro.thesharefaithapp.R;
import com.selriro.thesharefaithapp.testing.AppFlow;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** No content server runs for this class. */
@RunWith(RobolectricTestRunner.class)
public class SFChurchChooserOfflineTest {

    @Test
    public void anUnreachableListSaysSoAndOffersNoPick() throws Exception {
        SFChurchChooserActivity chooser = Robolectric.buildActivity(SFChurchChooserActivity.class).setup().get();
        TextView status = chooser.findViewById(R.id.church_status_textView);
        String empty = chooser.getString(R.string.church_list_empty);

        // contentEquals compares the string against the label's CharSequence, which need not be a
        // String.
        AppFlow.waitUntil("the empty list message", () -> empty.contentEquals(status.getText()));
        // With zero rows there is nothing the user can pick.
        assertEquals(0, ((ListView) chooser.findViewById(R.id.church_listView)).getCount());
    }
}
