/*
 * Exercises ObjectTemplate against the app database. Objects are built with populateMemberVars and
 * add, then reloaded by id, looked up by text, soft-removed and hard-removed. They are also
 * validated with checkMemberVars, whose result is either the word ok or a run of 10-digit string
 * resource ids that messages turns back into text.
 */
package com.cyreza.base;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.selriro.thesharefaithapp.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;

@RunWith(RobolectricTestRunner.class)
public class ObjectTemplateTest {

    /**
     * Builds and stores an object the way field input arrives, with the number converted to text.
     * The returned object's mId is what the tests use to reload it.
     */
    private static ObjectTemplate added(String text, int number) {
        ObjectTemplate object = new ObjectTemplate(0);
        HashMap<String, String> fields = new HashMap<>();
        fields.put("stringData", text);
        fields.put("intData", Integer.toString(number));
        object.populateMemberVars(fields);
        object.add();
        return object;
    }

    @Test
    public void storedObjectsLoadBackAndSoftRemovalOnlyHidesThem() {
        ObjectTemplate choir = added("Choir's night", 7);
        ObjectTemplate youth = added("Youth", 9);

        ObjectTemplate loaded = new ObjectTemplate(choir.mId);
        assertEquals("Choir's night", loaded.mStringData);
        assertEquals(7, loaded.mIntData);
        assertEquals(1, loaded.mActive);
        // The lookup ignores case and copes with the apostrophe in the stored text. An unknown
        // title gives 0.
        assertEquals(choir.mId, ObjectTemplate.idFromTitle("CHOIR'S NIGHT"));
        assertEquals(0, ObjectTemplate.idFromTitle("nobody"));

        // Passing 2 to setActive returns false.
        assertFalse(youth.setActive(2));
        // remove(false) only hides youth. The active-only id list drops it, while getAll with true
        // still returns both objects, with youth first under id DESC.
        youth.remove(false);
        assertArrayEquals(new Integer[] { choir.mId }, ObjectTemplate.getAllIds("id", false));
        assertEquals(2, ObjectTemplate.getAll("id DESC", true).length);
        assertEquals(youth.mId, ObjectTemplate.getAll("id DESC", true)[0].mId);
        // remove(true) deletes the row, so even the list that includes inactive objects shrinks to
        // one.
        youth.remove(true);
        assertEquals(1, ObjectTemplate.getAllIds("id", true).length);
    }

    /** The messages of the string resources whose ids a check's result strings together. */
    private static String messages(String codes) {
        StringBuilder text = new StringBuilder();
        // Each code is exactly ten characters long, so the string is cut every ten characters and
        // each piece is parsed as a resource id. A length that is not a multiple of ten throws
        // from substring.
        for (int at = 0; at < codes.length(); at += 10) {
            text.append(' ').append(RuntimeEnvironment.getApplication().getString(Integer.parseInt(codes.substring(at, at + 10))));
        }
        return text.toString().trim();
    }

    @Test
    public void checksReportBlankTextAndDuplicatesExceptTheObjectItself() {
        ObjectTemplate choir = added("Choir", 7);

        ObjectTemplate copy = new ObjectTemplate(0);
        copy.mStringData = "Choir";
        copy.mIntData = 7;
        // A new object with id 0 that has the same text and number as a stored one fails both
        // duplicate checks. The two codes come back concatenated with no separator, the text's
        // code first.
        assertEquals("21314929602131492958", copy.checkMemberVars(true));
        assertEquals("The text is already used. The number is already used.", messages(copy.checkMemberVars(true)));
        // The stored object itself reports ok when checked with the flag false.
        assertEquals("ok", choir.checkMemberVars(false));
        // Text of only whitespace counts as blank, and the number 8 no longer duplicates anything,
        // so only the blank-text code remains.
        copy.mStringData = "  ";
        copy.mIntData = 8;
        assertEquals(Integer.toString(R.string.error_stringDataBlank), copy.checkMemberVars(true));
        assertEquals("The text may not be blank.", messages(copy.checkMemberVars(true)));
        // The number's blank check can't fail for an int, but its code names a message too.
        assertEquals("The number may not be blank.", messages("2131492957"));
        // Passing choir's own id as the id to exclude makes checkDuplicates return true for its
        // own text.
        assertTrue(new AiICs().checkDuplicates("Choir", "ObjectTemplate", "string_data", "id", choir.mId));
    }
}
