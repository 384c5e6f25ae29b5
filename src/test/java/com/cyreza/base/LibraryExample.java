/*
 * Runs the library's sample calls once and prints the results instead of asserting. It parses a
 * two-item document with AiXT, then fills one ObjectTemplate from a field map, checks it, stores
 * it and looks it up again.
 */
package com.cyreza.base;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;

/** The README's example of the com.cyreza.base library calls; not part of the tests. */
@RunWith(RobolectricTestRunner.class)
public class LibraryExample {

    @Test
    public void example() {
        String xml = AiXT.xmlHeader + "<title>Welcome</title><item><name>Choir</name><day>Thu</day></item>"
                + "<item><name>Youth</name><day>Fri</day></item>" + AiXT.xmlFooter;
        AiXT parser = new AiXT();
        System.out.println("values: " + parser.getValuesForNodes(new String[] { "title" }, xml));
        System.out.println("array: " + parser.getArrayForNodes("item", new String[] { "name", "day" }, xml));
        System.out.println("between: " + AiXT.stringArrayBetweenNode("name", xml));

        ObjectTemplate choir = new ObjectTemplate(0);
        HashMap<String, String> fields = new HashMap<>();
        fields.put("stringData", "Choir");
        fields.put("intData", "12");
        // populateMemberVars takes every value as a string keyed by member name, so the number is
        // passed as text.
        choir.populateMemberVars(fields);
        System.out.println("check: " + choir.checkMemberVars(true));
        int id = choir.add();
        // idFromTitle is given lower-case text here; ObjectTemplateTest shows that the lookup
        // ignores case.
        System.out.println("stored: id " + id + ", found by title: " + ObjectTemplate.idFromTitle("choir")
                + ", active ids: " + java.util.Arrays.toString(ObjectTemplate.getAllIds("id", false)));
    }
}
