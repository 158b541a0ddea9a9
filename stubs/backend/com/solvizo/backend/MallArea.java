// Part of the backend stand-in (see Backend.java): the mall's products, stores, SKUs and reviews.
package com.solvizo.backend;

import org.json.JSONArray;
import org.json.JSONObject;

public final class MallArea implements Backend.Area {
    private final Backend backend;

    MallArea(Backend backend) {
        this.backend = backend;
        backend.on("GET", "/api/app/mall/products/{}", true, req -> detail(req.id(0)));
        backend.on("GET", "/api/app/mall/products/{}/reviews", true, req -> reviews(product(req.id(0)), req.query("filter")));
    }

    JSONObject product(long id) throws Exception {
        JSONArray products = backend.seed.getJSONArray("products");
        for (int i = 0; i < products.length(); i++) if (products.getJSONObject(i).getLong("id") == id) return products.getJSONObject(i);
        throw Backend.refuse("商品不存在或已下架");
    }

    /** The product as lists show it: without its SKUs, reviews and detail blocks. */
    static JSONObject listed(JSONObject product) throws Exception {
        JSONObject copy = new JSONObject(product.toString());
        copy.remove("skus");
        copy.remove("reviews");
        copy.remove("detailBlocks");
        return copy;
    }

    @Override
    public void snapshot(JSONObject user, JSONObject data) throws Exception {
        JSONArray all = backend.seed.getJSONArray("products");
        JSONArray products = new JSONArray(), points = new JSONArray(), contribution = new JSONArray();
        for (int i = 0; i < all.length(); i++) {
            JSONObject product = listed(all.getJSONObject(i));
            String type = product.getString("mallType");
            (type.equals("POINTS") ? points : type.equals("CONTRIBUTION") ? contribution : products).put(product);
        }
        data.put("products", products).put("pointsProducts", points).put("contributionProducts", contribution);
        data.put("mallCategories", backend.seed.getJSONArray("mallCategories"));
        data.put("mallNotices", new JSONObject().put("common", "平台商品均为正品，七天无理由退货")
                .put("points", "积分兑换商品不支持退换，请确认后兑换").put("group", "拼团人满即成团，未成团自动退款"));
    }

    private JSONObject detail(long id) throws Exception {
        JSONObject product = product(id);
        JSONObject store = null;
        int count = 0;
        JSONArray stores = backend.seed.getJSONArray("stores");
        for (int i = 0; i < stores.length(); i++) {
            if (stores.getJSONObject(i).getLong("id") == product.getLong("storeId")) store = new JSONObject(stores.getJSONObject(i).toString());
        }
        JSONArray products = backend.seed.getJSONArray("products");
        for (int i = 0; i < products.length(); i++) if (products.getJSONObject(i).getLong("storeId") == product.getLong("storeId")) count++;
        if (store != null) store.put("productCount", count);
        JSONObject reviews = reviews(product, "ALL");
        JSONArray guarantees = new JSONArray().put(product.optString("deliveryMode", "EXPRESS")).put("正品保障");
        if (product.optBoolean("returnFreeShipping")) guarantees.put("退货包邮");
        return new JSONObject().put("product", listed(product)).put("skus", product.getJSONArray("skus"))
                .put("reviews", reviews.getJSONArray("reviews")).put("reviewStats", reviews.getJSONObject("reviewStats"))
                .put("store", store).put("media", new JSONArray().put(new JSONObject().put("mediaType", "IMAGE").put("url", product.getString("imageUrl"))))
                .put("serviceGuarantees", guarantees).put("detailBlocks", product.getJSONArray("detailBlocks"))
                .put("openGroups", openGroups(id));
    }

    private JSONArray openGroups(long productId) throws Exception {
        JSONArray open = new JSONArray();
        JSONArray groups = backend.orders.groups;
        for (int i = 0; i < groups.length(); i++) {
            JSONObject group = groups.getJSONObject(i);
            if (group.getLong("productId") == productId && "OPEN".equals(group.getString("status"))) open.put(group);
        }
        return open;
    }

    /** The product's reviews under a filter (ALL, IMAGE with pictures, VIDEO with a video), with stats over all of them. */
    static JSONObject reviews(JSONObject product, String filter) throws Exception {
        JSONArray all = product.getJSONArray("reviews");
        JSONArray shown = new JSONArray();
        int good = 0, neutral = 0, bad = 0, images = 0, videos = 0;
        double sum = 0;
        for (int i = 0; i < all.length(); i++) {
            JSONObject review = all.getJSONObject(i);
            int rating = review.getInt("rating");
            sum += rating;
            if (rating >= 4) good++;
            else if (rating == 3) neutral++;
            else bad++;
            boolean image = new JSONArray(review.optString("imageUrls", "[]")).length() > 0;
            boolean video = !review.optString("videoUrl").isEmpty();
            if (image) images++;
            if (video) videos++;
            if ("IMAGE".equals(filter) && !image || "VIDEO".equals(filter) && !video) continue;
            shown.put(review);
        }
        int total = all.length();
        JSONObject stats = new JSONObject().put("total", total).put("withImage", images).put("withVideo", videos)
                .put("avgRating", total == 0 ? 0 : Math.round(sum / total * 10) / 10.0)
                .put("goodRate", total == 0 ? 0 : good * 100 / total).put("neutralRate", total == 0 ? 0 : neutral * 100 / total)
                .put("badRate", total == 0 ? 0 : bad * 100 / total);
        return new JSONObject().put("reviews", shown).put("reviewStats", stats);
    }
}
