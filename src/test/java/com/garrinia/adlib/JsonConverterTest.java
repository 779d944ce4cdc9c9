/*
 * Checks JsonConverter in both directions. Output of toJson for Written is parsed back with
 * org.json, which proves that the escaping held and that an array and an enum name come out as
 * plain JSON values. fromJson must fill Read's public fields from text, turning numbers into byte
 * and Long, a one-letter string into char, arrays into a Set and a Queue, and object keys into
 * Integer keys of a nested map. Robolectric runs it so that the Android org.json classes are
 * present.
 */
package com.garrinia.adlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;
import java.util.Queue;
import java.util.Set;

import unnamed.JsonConverter;

/** The converter that writes the reports and reads the config replies. */
@RunWith(RobolectricTestRunner.class)
public class JsonConverterTest {

    public enum Kind { BANNER }

    public static class Written {
        /**
         * A backslash, a newline and two double quotes: all three must be escaped, or the
         * JSONObject parse in the test fails or reads a different string.
         */
        public String text = "C:\\ads\n\"a\"";
        /**
         * A double quote as a char checks that char values are escaped the same way as strings.
         */
        public char mark = '"';
        public JSONArray list = new JSONArray().put("x");
        public Kind kind = Kind.BANNER;
    }

    public static class Read {
        public byte level;
        public char grade;
        public Set<String> tags;
        public Queue<Integer> waiting;
        public Map<String, Map<Integer, Long>> totals;
    }

    @Test
    public void writtenJsonParsesBackWithEveryValue() throws Exception {
        JSONObject json = new JSONObject(JsonConverter.getInstance().toJson(new Written()));

        assertEquals("C:\\ads\n\"a\"", json.getString("text"));
        assertEquals("\"", json.getString("mark"));
        assertEquals("x", json.getJSONArray("list").getString(0));
        assertEquals("BANNER", json.getString("kind"));
    }

    @Test
    public void readBeanGetsCharByteSetQueueAndNestedMapTypes() {
        Read read = JsonConverter.getInstance().fromJson("{\"level\":7,\"grade\":\"B\",\"tags\":[\"a\",\"a\",\"b\"],"
                + "\"waiting\":[1,2],\"totals\":{\"day\":{\"3\":40}}}", Read.class);

        assertNotNull(read);
        assertEquals(7, read.level);
        assertEquals('B', read.grade);
        // "a" is sent twice, so a size of 2 shows the array was collected into a Set, which drops
        // the duplicate.
        assertEquals(2, read.tags.size());
        assertEquals(Integer.valueOf(1), read.waiting.peek());
        // get(3) boxes to Integer, so this only matches if the key "3" was converted to Integer
        // and 40 to Long.
        assertEquals(Long.valueOf(40), read.totals.get("day").get(3));
    }
}
