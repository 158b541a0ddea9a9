/*
 * Holds a static catalog for local-life listings: category records with a lookup key, display
 * name, blurb and color, and offer records whose fields are all strings. find resolves a key to a
 * category. Offer.detailText joins an offer's fields into one multi-line text block.
 */
package com.solvizo.sharepoints;

import android.graphics.Color;

final class LocalLifeCatalog {
    private LocalLifeCatalog() {}

    /**
     * Immutable category record; key is what find matches against.
     */
    static final class Cat {
        final String key, name, blurb;
        final int color;
        Cat(String key, String name, String blurb, int color) {
            this.key = key; this.name = name; this.blurb = blurb; this.color = color;
        }
    }

    /**
     * All fields, including score, are plain strings with no checks, and null values appear as
     * "null" in detailText through string concatenation.
     */
    static final class Offer {
        final String name, area, price, detail, phone, image, hours, tags, score, address;
        Offer(String name, String area, String price, String detail, String phone, String image,
              String hours, String tags, String score, String address) {
            this.name = name; this.area = area; this.price = price; this.detail = detail;
            this.phone = phone; this.image = image; this.hours = hours; this.tags = tags;
            this.score = score; this.address = address;
        }
        String detailText() {
            // Builds score with the unit and tags, then address, then hours, then a blank line and
            // the detail. A score of "4.8" starts the text with "4.8分  ·  " followed by the tags.
            return score + "分  ·  " + tags + "\n" + address + "\n营业时间 " + hours + "\n\n" + detail;
        }
    }

    /**
     * The compile-time constant joins the two sentences into one string with no separator between
     * them.
     */
    static final String LOCK_NOTICE = "开锁信息只接受已在公安局备案的经营者发布。"
            + "平台不提供开锁技术，也不承接未备案业务。";

    /**
     * The 22 entries are created at class load, where Color.parseColor throws
     * IllegalArgumentException on a malformed color. Order matters because find returns the first
     * key match and falls back to index 0. Keys are matched exactly and case-sensitively.
     */
    static final Cat[] CATS = {
        new Cat("recycle", "二手市场", "闲置当面验货，信息免费发布", Color.parseColor("#FF8A34")),
        new Cat("food", "餐饮美食", "附近好店、套餐和到店方式", Color.parseColor("#FF5A36")),
        new Cat("entertainment", "休闲娱乐", "电玩桌游，还有可玩的小游戏", Color.parseColor("#A484EE")),
        new Cat("hotel", "住宿民宿", "查看房源信息和联系发布人", Color.parseColor("#2E9BFF")),
        new Cat("massage", "按摩足疗", "足疗推拿，先看项目再预约", Color.parseColor("#FF6D8A")),
        new Cat("ktv", "KTV", "包厢人数、时长和低消写清楚", Color.parseColor("#D77DCD")),
        new Cat("bar", "夜店酒吧", "清吧驻唱和当晚局", Color.parseColor("#9D8CE8")),
        new Cat("flower", "浪漫鲜花", "花材、送达时间和配送范围", Color.parseColor("#FF4F86")),
        new Cat("kids", "亲子乐园", "适龄、门票和家长怎么陪", Color.parseColor("#3EC6FF")),
        new Cat("dental", "医疗牙科", "检查项目和预约方式", Color.parseColor("#22C1C3")),
        new Cat("repair", "上门维修", "上门范围、报价后再动手", Color.parseColor("#5DABED")),
        new Cat("pet", "宠物喂养", "上门喂养、洗护和寄养", Color.parseColor("#3DDC97")),
        new Cat("lock", "开锁", "只展示公安备案经营者", Color.parseColor("#F0B429")),
        new Cat("outdoor", "户外游玩", "集合点、路线和要带什么", Color.parseColor("#37C36B")),
        new Cat("beauty", "美容美发", "剪发护理，时长和价格写明", Color.parseColor("#FF7AB6")),
        new Cat("dating", "交友发布", "兴趣局，写清时间和地点", Color.parseColor("#FF5D73")),
        new Cat("rent", "租房", "户型、押付和看房时间", Color.parseColor("#FF9F1C")),
        new Cat("bath", "洗浴休闲", "通票包含什么、能不能过夜", Color.parseColor("#4CC3FF")),
        new Cat("travel", "旅游自驾游", "出发时间、人数和费用怎么分", Color.parseColor("#FF7A45")),
        new Cat("ride", "户外骑行", "约骑路线和装备要求", Color.parseColor("#20C997")),
        new Cat("elder", "老人看护", "陪护内容，不做医疗操作", Color.parseColor("#F6A34A")),
        new Cat("housekeeping", "家政服务", "保洁时长、范围和验收", Color.parseColor("#7BD35A"))
    };

    // Falls back to the first category when the key is unknown
    static Cat find(String key) {
        // Linear scan with equals on the stored key, so a null argument matches nothing.
        for (Cat cat : CATS) if (cat.key.equals(key)) return cat;
        // Never returns null; find("unknown") or find(null) both yield the "recycle" entry.
        return CATS[0];
    }
}
