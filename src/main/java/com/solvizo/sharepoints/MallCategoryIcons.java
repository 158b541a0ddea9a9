/*
 * Maps a category label to a drawable resource id, returning the same icon as the 百货 entry when
 * the label is null or not listed, so callers always get an icon to show.
 */
package com.solvizo.sharepoints;

/**
 * 按分类名称返回对应图标。
 */
final class MallCategoryIcons {
    /**
     * The private constructor leaves the class as a static-only helper with no instances.
     */
    private MallCategoryIcons() {}

    /**
     * Matching is exact and case-sensitive on the whole label, so a label with extra spaces, such
     * as "手机 ", falls through to the default icon.
     */
    static int iconResForCategory(String name) {
        // This check must come before the switch, because switching on a null String throws
        // NullPointerException.
        if (name == null) {
            return R.drawable.ic_mall_cat_baihuo;
        }
        switch (name) {
            case "推荐":
                return R.drawable.ic_mall_cat_star;
            case "家纺":
                return R.drawable.ic_mall_cat_jiafang;
            case "家具":
                return R.drawable.ic_mall_cat_furniture;
            case "家电":
                return R.drawable.ic_mall_cat_jiadian;
            case "男装":
                return R.drawable.ic_mall_cat_nanzhuang;
            case "女装":
                return R.drawable.ic_mall_cat_nvzhuang;
            case "内衣":
                return R.drawable.ic_mall_cat_neiyi;
            case "鞋包":
                return R.drawable.ic_mall_cat_xiebao;
            case "手机":
                return R.drawable.ic_mall_cat_phone;
            case "电脑配件":
                return R.drawable.ic_mall_cat_diannao;
            case "食品":
                return R.drawable.ic_mall_cat_shipin;
            case "水果":
                return R.drawable.ic_mall_cat_shuiguo;
            case "医药":
                return R.drawable.ic_mall_cat_yiyao;
            case "母婴":
                return R.drawable.ic_mall_cat_muying;
            case "美妆":
                return R.drawable.ic_mall_cat_meizhuang;
            case "百货":
                return R.drawable.ic_mall_cat_baihuo;
            case "车品":
                return R.drawable.ic_mall_cat_chepin;
            case "办公用品":
                return R.drawable.ic_mall_cat_bangong;
            case "饰品":
                return R.drawable.ic_mall_cat_shishi;
            // The default returns the same icon as 百货, so an unknown label looks the same as that
            // category.
            default:
                return R.drawable.ic_mall_cat_baihuo;
        }
    }
}
