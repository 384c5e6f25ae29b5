/*
 * Checks AiXT's string-based XML helpers on small documents: looking up values by tag, building
 * one map for each repeated container element, and extracting text between tags either greedily or
 * reluctantly.
 */
package com.cyreza.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

@RunWith(RobolectricTestRunner.class)
public class AiXTTest {

    /**
     * Adds AiXT's own header and footer around the fragment, so each fragment reaches the parser
     * as a whole document.
     */
    private static String xml(String body) {
        return AiXT.xmlHeader + body + AiXT.xmlFooter;
    }

    @Test
    public void valuesTakeTheLastOccurrenceAndSkipNodesWithChildren() {
        HashMap<String, String> values = new AiXT().getValuesForNodes(new String[] { "a", "b" },
                xml("<a>first</a><a>second</a><b>x<c>y</c></b>"));

        assertEquals("second", values.get("a"));
        // The b element holds a child element c, so b gets no entry at all rather than its mixed
        // text.
        assertTrue(!values.containsKey("b"));
        // An unclosed tag, given without the header or footer, yields an empty map rather than an
        // exception.
        assertTrue(new AiXT().getValuesForNodes(new String[] { "a" }, "<a>unclosed").isEmpty());
    }

    @Test
    public void arraysHoldOneMapPerContainerWithMissingNodesNull() {
        // The name outside any item is ignored, because only item containers produce maps. A
        // requested node that a container lacks maps to null.
        ArrayList<HashMap<String, String>> items = new AiXT().getArrayForNodes("item", new String[] { "name", "day" },
                xml("<name>outside</name><item><name>Choir</name></item><item><name>Youth</name><day>Fri</day></item>"));

        assertEquals(2, items.size());
        assertEquals("Choir", items.get(0).get("name"));
        assertNull(items.get(0).get("day"));
        assertEquals("Fri", items.get(1).get("day"));
    }

    @Test
    public void betweenHelpersMatchGreedilyAndReluctantly() {
        String text = "x<p>one</p>y<p>two</p>z";

        // The greedy form keeps everything from the first opening tag to the last closing tag, so
        // the text between the two p elements survives. Input without the tag comes back
        // unchanged.
        assertEquals("one</p>y<p>two", AiXT.stripTextOutsideOfNode("p", text));
        assertEquals("no tags", AiXT.stripTextOutsideOfNode("p", "no tags"));
        assertEquals(Arrays.asList("one", "two"), AiXT.stringArrayBetweenNode("p", text));
    }
}
