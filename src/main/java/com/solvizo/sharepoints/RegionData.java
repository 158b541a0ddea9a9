/*
 * Loads a bundled JSON table of provinces, cities and counties once per process and answers region
 * questions from it. Each level is a code-sorted list of code/name pairs, and cities and districts
 * are tied to their parent only by shared leading code digits. names turns three separate names
 * into a Selection, parse splits one free-text address into a Selection plus leftover detail, and
 * detail strips a known Selection's names from the front of an address. Matching tries full names
 * first and suffix-stripped forms second.
 */
package com.solvizo.sharepoints;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

final class RegionData {
    /**
     * Code/name pair for one region; toString yields the name, so list widgets that render items
     * through toString show it.
     */
    static final class Area {
        final String code, name;

        Area(String code, String name) {
            this.code = code;
            this.name = name;
        }

        @Override
        public String toString() {
            return name;
        }
    }

    /**
     * Immutable three-level choice where any level may be null; the name accessors turn a missing
     * level into an empty string.
     */
    static final class Selection {
        final Area province, city, district;

        Selection(Area province, Area city, Area district) {
            this.province = province;
            this.city = city;
            this.district = district;
        }

        boolean complete() {
            return province != null && city != null && district != null;
        }

        String province() {
            return province == null ? "" : province.name;
        }

        String city() {
            return city == null ? "" : city.name;
        }

        String district() {
            return district == null ? "" : district.name;
        }

        /**
         * For the three city codes listed, the city's own code is returned even when a district is
         * set; otherwise the most specific code present is returned, or an empty string when
         * nothing is chosen.
         */
        String searchCode() {
            if (city != null && ("441900".equals(city.code)
                || "442000".equals(city.code)
                || "460400".equals(city.code))) return city.code;
            return district != null ? district.code : city != null ? city.code : "";
        }

        /**
         * Joins the names, dropping a level whose name equals the level above it; names "A", "A",
         * "B" give "AB", and missing levels add nothing.
         */
        String prefix() {
            return province() + (city().equals(province()) ? "" : city())
                + (district().equals(city()) ? "" : district());
        }

        /**
         * adcode is written only when a district exists; an exception from put is swallowed and
         * the partly filled object is returned.
         */
        JSONObject fields() {
            JSONObject value = new JSONObject();
            try {
                value.put("province", province()).put("city", city()).put("district", district());
                if (district != null) value.put("adcode", district.code);
            } catch (Exception ignored) {
            }
            return value;
        }
    }

    static final class Parsed {
        final Selection selection;
        final String detail;

        Parsed(Selection selection, String detail) {
            this.selection = selection;
            this.detail = detail;
        }
    }

    /**
     * volatile so the unsynchronized first check in get sees a fully built instance.
     */
    private static volatile RegionData instance;

    final List<Area> provinces;
    private final List<Area> cities, districts;

    /**
     * Double-checked locking: only the first successful call builds the data, and later calls
     * return it whatever context they pass.
     */
    static RegionData get(Context context) {
        if (instance == null) {
            synchronized (RegionData.class) {
                if (instance == null) instance = new RegionData(context.getApplicationContext());
            }
        }
        return instance;
    }

    private RegionData(Context context) {
        // Reads the whole asset into memory before decoding it as UTF-8; a missing asset, bad JSON
        // or a missing list key all surface as IllegalStateException, and because instance is then
        // never assigned, the next get tries again.
        try (InputStream in = context.getAssets().open("china_regions.json");
             ByteArrayOutputStream bytes = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[8192];
            for (int count; (count = in.read(buffer)) != -1; ) bytes.write(buffer, 0, count);
            JSONObject root = new JSONObject(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
            provinces = read(root.getJSONObject("province_list"));
            cities = read(root.getJSONObject("city_list"));
            districts = read(root.getJSONObject("county_list"));
        } catch (Exception exception) {
            throw new IllegalStateException("省市区数据读取失败", exception);
        }
    }

    private List<Area> read(JSONObject source) throws Exception {
        List<String> codes = new ArrayList<>();
        Iterator<String> keys = source.keys();
        while (keys.hasNext()) codes.add(keys.next());
        // Keys are sorted as strings, so each list is in code order and the first-match lookups
        // below prefer the lowest code.
        Collections.sort(codes);
        List<Area> values = new ArrayList<>();
        for (String code : codes) values.add(new Area(code, source.getString(code)));
        return Collections.unmodifiableList(values);
    }

    List<Area> cities(Area province) {
        return children(cities, province, 2);
    }

    List<Area> districts(Area city) {
        return children(districts, city, 4);
    }

    /**
     * Keeps pool entries whose code begins with the parent's first length characters, e.g. parent
     * code "120000" with length 2 keeps every code starting "12"; a null parent yields an empty
     * list, which later steps rely on to leave lower levels unset.
     */
    private List<Area> children(List<Area> pool, Area parent, int length) {
        List<Area> values = new ArrayList<>();
        if (parent == null) return values;
        for (Area area : pool) {
            if (area.code.startsWith(parent.code.substring(0, length))) values.add(area);
        }
        return values;
    }

    /** Returns a stable matching form that ignores common Chinese administrative-area suffixes. */
    private String base(String name) {
        return name.replaceFirst("(?:特别行政区|维吾尔自治区|壮族自治区|回族自治区|自治区|省|市)$", "");
    }

    private Area named(List<Area> areas, String name) {
        // Blank names resolve to nothing; otherwise an exact name wins over a suffix-stripped
        // match, and in each pass the first area in code order is taken.
        if (name == null || name.isEmpty()) return null;
        for (Area area : areas) if (area.name.equals(name)) return area;
        String target = base(name);
        for (Area area : areas) if (base(area.name).equals(target)) return area;
        return null;
    }

    /** Resolves province, city and district names into a structured selection. */
    Selection names(String province, String city, String district) {
        Area provinceArea = named(provinces, province);
        // Only when no province name was given is the province inferred, from the first two digits
        // of a city found among all cities; an unknown non-blank province name leaves every level
        // null, since cities(null) is empty.
        if (provinceArea == null && (province == null || province.isEmpty())) {
            Area cityArea = named(cities, city);
            if (cityArea != null) for (Area candidate : provinces) {
                if (cityArea.code.startsWith(candidate.code.substring(0, 2))) {
                    provinceArea = candidate;
                    break;
                }
            }
        }
        List<Area> cityOptions = cities(provinceArea);
        Area cityArea = named(cityOptions, city);
        // A province with exactly one city gets that city even when the city name did not match,
        // so its districts can still resolve.
        if (cityArea == null && cityOptions.size() == 1) cityArea = cityOptions.get(0);
        Area districtArea = named(districts(cityArea), district);
        return new Selection(provinceArea, cityArea, districtArea);
    }

    private String trimStart(String value) {
        // Drops leading whitespace, ASCII and full-width commas, middle dots and slashes left
        // between area names and the rest.
        return value.replaceFirst("^[\\s,，·/]+", "");
    }

    /** Matches the full area name, or its suffix-free form when that is at least two characters long. */
    private int prefixLength(String value, Area area) {
        if (area == null) return 0;
        if (value.startsWith(area.name)) return area.name.length();
        String alias = base(area.name);
        return alias.length() >= 2 && value.startsWith(alias) ? alias.length() : 0;
    }

    private Area prefix(List<Area> areas, String value) {
        // The longest matching prefix wins and, as the comparison is strict, a tie keeps the
        // earlier area; with text starting "AB" and names "A" and "AB", the second is picked.
        Area result = null;
        int length = 0;
        for (Area area : areas) {
            int candidate = prefixLength(value, area);
            if (candidate > length) {
                result = area;
                length = candidate;
            }
        }
        return result;
    }

    /** Splits one flat address into structured area cascades plus the remaining detail. */
    Parsed parse(String address) {
        String text = address == null ? "" : address.trim();
        Area province = prefix(provinces, text);
        // Without a recognizable province nothing else is attempted and the whole trimmed text
        // becomes the detail.
        if (province == null) return new Parsed(new Selection(null, null, null), text);
        text = trimStart(text.substring(prefixLength(text, province)));
        List<Area> cityOptions = cities(province);
        Area city = prefix(cityOptions, text);
        if (city != null) text = trimStart(text.substring(prefixLength(text, city)));
        else if (cityOptions.size() == 1) city = cityOptions.get(0);
        // A null city gives an empty district list, leaving the district unset and the text as it
        // is.
        Area area = prefix(districts(city), text);
        if (area != null) text = trimStart(text.substring(prefixLength(text, area)));
        return new Parsed(new Selection(province, city, area), text);
    }

    /** Removes the selection's province/city/district prefix from an address. */
    String detail(String address, Selection selection) {
        // Each level is stripped independently in order, so a level that does not match does not
        // stop later ones; a null level contributes a length of zero.
        if (address == null) return "";
        String text = address.trim();
        boolean removed = false;
        for (Area area : new Area[]{selection.province, selection.city, selection.district}) {
            int length = prefixLength(text, area);
            if (length > 0) {
                text = trimStart(text.substring(length));
                removed = true;
            }
        }
        // Returns the trimmed address unchanged when no level name was found at the front.
        return removed ? text : address.trim();
    }
}
