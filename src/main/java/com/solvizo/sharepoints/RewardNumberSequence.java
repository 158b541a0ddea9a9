/*
 * Produces partial forms of a text by scaling the numbers in it. The constructor records, for each
 * unsigned decimal token, its position, its decimal places and its value as an unscaled integer;
 * at rebuilds the text with each token multiplied by the fraction and truncated, copying every
 * other character as it was. With decimal false no tokens are recorded and at always returns the
 * text unchanged.
 */
package com.solvizo.sharepoints;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Preserves a template's affixes and separators while scaling its appearing numeric tokens. */
final class RewardNumberSequence {
    private static final Pattern NUMBER = Pattern.compile("[0-9]+(?:\\.[0-9]+)?");

    private final String original;
    private final List<Part> parts = new ArrayList<>();

    RewardNumberSequence(String value, boolean decimal) {
        original = value;
        if (decimal) {
            Matcher matcher = NUMBER.matcher(value);
            while (matcher.find()) parts.add(new Part(matcher));
        }
    }

    boolean hasNumbers() {
        return !parts.isEmpty();
    }

    /** Scales each number by the fraction, truncating to the number's own decimal places. */
    String at(float fraction) {
        if (fraction >= 1f || parts.isEmpty()) return original;
        // NaN and negative fractions count as zero, so every number shows as zero at its own
        // number of places.
        BigDecimal factor = BigDecimal.valueOf(Math.max(0f, Float.isNaN(fraction) ? 0f : fraction));
        StringBuilder formatted = new StringBuilder();
        int cursor = 0;
        for (Part part : parts) {
            formatted.append(original, cursor, part.start);
            // "12.50" at 0.5 gives 1250 × 0.5 = 625, shown as "6.25"; "7" at 0.5 gives 3.5,
            // truncated to "3".
            formatted.append(part.units.multiply(factor).setScale(0, RoundingMode.DOWN)
                .movePointLeft(part.scale).setScale(part.scale).toPlainString());
            cursor = part.end;
        }
        return formatted.append(original, cursor, original.length()).toString();
    }

    private static final class Part {
        final int start;
        final int end;
        final int scale;
        final BigDecimal units;

        Part(Matcher matcher) {
            start = matcher.start();
            end = matcher.end();
            BigDecimal exact = new BigDecimal(matcher.group());
            scale = exact.scale();
            // "12.50" gives scale 2 and units 1250; a leading minus sign is not part of any token.
            units = exact.movePointRight(scale);
        }
    }
}
