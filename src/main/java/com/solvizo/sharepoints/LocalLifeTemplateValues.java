/*
 * Keeps string arrays keyed by type in memory and hands them back resized to a requested length.
 */
package com.solvizo.sharepoints;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

final class LocalLifeTemplateValues {
    private final Map<String, String[]> values = new HashMap<>();

    void save(String type, String[] fieldValues) {
        // The array is cloned, so later changes the caller makes to its own array do not alter
        // what was saved.
        values.put(type, fieldValues.clone());
    }

    String[] restore(String type, int fieldCount) {
        String[] saved = values.get(type);
        String[] restored = new String[fieldCount];
        Arrays.fill(restored, "");
        if (saved == null) return restored;
        // Copies what fits and leaves the rest as "". For example, 3 saved values with fieldCount
        // 5 give the 3 values followed by two empty strings, and with fieldCount 2 only the first
        // two are copied.
        System.arraycopy(saved, 0, restored, 0,
                Math.min(saved.length, fieldCount));
        return restored;
    }
}
