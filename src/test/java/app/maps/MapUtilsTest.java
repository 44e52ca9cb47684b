/*
 * Checks the MapUtils helpers. mapEquals compares by mappings whatever the map class, mapToString
 * follows the map's iteration order, and the key and value functions each pull their half out of
 * an entry.
 */
package app.maps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.AbstractMap.SimpleEntry;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;

import org.junit.Test;

public class MapUtilsTest {
    /**
     * LinkedHashMap keeps the insertion order b then a, which mapToString must reproduce and which
     * a TreeMap would reorder.
     */
    private static Map<String, Integer> ba() {
        Map<String, Integer> map = new LinkedHashMap<>();
        map.put("b", 2);
        map.put("a", 1);
        return map;
    }

    @Test
    public void mapEqualsComparesMappingsAcrossImplementations() {
        assertTrue(MapUtils.mapEquals(ba(), new TreeMap<>(ba())));
        assertFalse(MapUtils.mapEquals(ba(), Collections.singletonMap("a", 1)));
        // Null and non-map arguments give false, even a string equal to the map's printed form.
        assertFalse(MapUtils.mapEquals(ba(), null));
        assertFalse(MapUtils.mapEquals(ba(), "{b=2, a=1}"));
    }

    @Test
    public void mapToStringListsEntriesInOrder() {
        assertEquals("{b=2, a=1}", MapUtils.mapToString(ba()));
        assertEquals("{}", MapUtils.mapToString(Collections.emptyMap()));
    }

    @Test
    public void keyAndValueFunctionsSelectFromAnEntry() {
        SimpleEntry<String, Integer> entry = new SimpleEntry<>("k", 7);
        assertEquals("k", MapUtils.<String>keyFunction().apply((Map.Entry) entry));
        assertEquals(Integer.valueOf(7), MapUtils.<Integer>valueFunction().apply((Map.Entry) entry));
    }
}
