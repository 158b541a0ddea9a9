/*
 * Turns release-note text into display items by splitting on line breaks, or on full-width
 * semicolons if there is a single line, and stripping a leading number or bullet marker from each
 * part; a default note is used when nothing remains.
 */
package com.solvizo.sharepoints;

import java.util.ArrayList;
import java.util.List;

final class UpdateNotes {
    static String[] points(String raw) {
        String text = raw == null ? "" : raw.trim();
        String[] parts = text.split("[\\r\\n]+");
        if (parts.length == 1) parts = text.split("；");

        List<String> items = new ArrayList<>();
        for (String part : parts) {
            String item = part.trim()
                    .replaceFirst("^(?:[0-9]+[.、．)）]|[（(][0-9]+[)）]|[•●·\\-])\\s*", "")
                    .trim();
            if (!item.isEmpty()) items.add(item);
        }
        if (items.isEmpty()) items.add("优化使用体验，修复已知问题。");
        return items.toArray(new String[0]);
    }
}
