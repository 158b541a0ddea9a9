/*
 * Keeps the latest server snapshot as a single JSON tree and answers the app's display questions
 * from it. update replaces the tree, drops products whose status is not ONLINE, and makes messages
 * and notifications share one array. Most getters then read keys with defaults, so a missing key
 * gives an empty object or array, zero, or a fixed label instead of null. A separate map caches
 * product-detail packs by product id and mall type, and update does not clear it. Product lookup,
 * section filtering and price labels all rely on inferMallType. Time checks go through
 * serverCalendar, which depends on the elapsed-clock stamp that update takes.
 */
package com.solvizo.sharepoints;

import android.os.SystemClock;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

final class AppData {
    /**
     * The current snapshot. It starts empty, so hasData is false before the first update, and
     * every read falls back to its defaults.
     */
    private JSONObject root = new JSONObject();
    /**
     * Detail packs keyed as "id:TYPE" by detailCacheKey. The map lives outside root, so replacing
     * the snapshot in update leaves cached details in place.
     */
    private final JSONObject productDetails = new JSONObject();
    /**
     * The SystemClock.elapsedRealtime reading taken at the last update. serverCalendar uses it as
     * the anchor for serverEpochMillis.
     */
    private long updatedAtElapsed;

    void update(JSONObject data) {
        // The caller's object becomes the cache itself, with no copy, so the puts below also
        // change that object. A null argument resets the cache to empty.
        root = data == null ? new JSONObject() : data;
        JSONArray products = root.optJSONArray("products");
        if (products != null) {
            JSONArray visible = new JSONArray();
            for (int i = 0; i < products.length(); i++) {
                JSONObject product = products.optJSONObject(i);
                // A product with no status key counts as ONLINE because of the default. Entries
                // that are not objects are dropped along with offline ones.
                if (product != null && "ONLINE".equals(product.optString("status", "ONLINE"))) {
                    visible.put(product);
                }
            }
            try { root.put("products", visible); } catch (Exception ignored) { }
        }
        // The stamp is refreshed on every update, even when the new data has no serverEpochMillis,
        // so the offset in serverCalendar always measures from the latest snapshot.
        updatedAtElapsed = SystemClock.elapsedRealtime();
        // Whichever of messages or notifications is present gets stored under the other key as
        // well, so both keys refer to the same array instance. If both keys were sent, each keeps
        // its own array.
        if (root.optJSONArray("messages") == null && root.optJSONArray("notifications") != null) {
            try { root.put("messages", root.optJSONArray("notifications")); } catch (Exception ignored) { }
        }
        if (root.optJSONArray("notifications") == null && root.optJSONArray("messages") != null) {
            try { root.put("notifications", root.optJSONArray("messages")); } catch (Exception ignored) { }
        }
    }

    boolean hasData() { return root.length() > 0; }
    JSONObject raw() { return root; }
    /**
     * When the key is missing, a new detached array is returned, so writing into it does not
     * change root. mergeProduct puts the array back under the key for that reason.
     */
    JSONArray array(String key) { return root.optJSONArray(key) == null ? new JSONArray() : root.optJSONArray(key); }
    JSONObject object(String key) { return root.optJSONObject(key) == null ? new JSONObject() : root.optJSONObject(key); }

    /**
     * Ids of zero or below return an empty object straight away. Elsewhere, a missing id reads as
     * -1 and so never matches a positive id. products is searched before orderProducts, so a live
     * listing wins over an order snapshot that has the same id.
     */
    JSONObject product(long id) {
        if (id <= 0) return new JSONObject();
        JSONArray products = array("products");
        for (int i = 0; i < products.length(); i++) {
            JSONObject product = products.optJSONObject(i);
            if (product != null && product.optLong("id", -1) == id) return product;
        }
        JSONArray orderProducts = array("orderProducts");
        for (int i = 0; i < orderProducts.length(); i++) {
            JSONObject product = orderProducts.optJSONObject(i);
            if (product != null && product.optLong("id", -1) == id) return product;
        }
        return new JSONObject();
    }

    /**
     * Requires a non-empty product object inside the pack. The actual insert or replace is left to
     * mergeProduct.
     */
    void mergeProductFromDetail(JSONObject pack) {
        if (pack == null) return;
        JSONObject product = pack.optJSONObject("product");
        if (product == null || product.length() <= 0) return;
        mergeProduct(product);
    }

    /** 详情接口中的商品会覆盖全站缓存 */
    JSONObject productFromDetailPack(JSONObject pack, long productId) {
        if (pack != null) mergeProductFromDetail(pack);
        // The lookup is by productId, not by the merged product's id, so a pack that holds a
        // different product still returns whatever the cache has for productId.
        return product(productId);
    }

    /**
     * Replaces the first product with the same id in place, or appends the product if there is
     * none. Products without a positive id are ignored, so they can never be merged.
     */
    void mergeProduct(JSONObject product) {
        if (product == null || product.length() == 0) return;
        long productId = product.optLong("id", 0);
        if (productId <= 0) return;
        try {
            JSONArray products = array("products");
            for (int i = 0; i < products.length(); i++) {
                JSONObject current = products.optJSONObject(i);
                if (current != null && current.optLong("id", -1) == productId) {
                    products.put(i, product);
                    // This put matters when products was missing from root: array() then returned
                    // a detached array, and only this put attaches it.
                    root.put("products", products);
                    return;
                }
            }
            products.put(product);
            root.put("products", products);
        } catch (Exception ignored) { }
    }

    /** 将 SKU 的价格/库存/规格名覆盖到商品副本上 */
    JSONObject applySkuToProduct(JSONObject product, JSONObject sku) {
        if (product == null) return new JSONObject();
        // The copy is shallow. Nested objects and arrays are shared with the original product, and
        // the original product is never modified.
        JSONObject merged = new JSONObject();
        try {
            Iterator<String> keys = product.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                merged.put(key, product.opt(key));
            }
            // With no SKU, the result is a plain copy with no _skuId.
            if (sku == null || sku.length() <= 0) return merged;
            // The fallback value is used only when the SKU has the key but the value is not
            // numeric. Example: product cashPrice 99 with SKU cashPrice 88 gives 88. rewardEquity
            // below falls back to 0 rather than to the product's value.
            if (sku.has("cashPrice")) merged.put("cashPrice", sku.optDouble("cashPrice", product.optDouble("cashPrice", 0)));
            if (sku.has("pointsPrice")) merged.put("pointsPrice", sku.optLong("pointsPrice", product.optLong("pointsPrice", 0)));
            if (sku.has("equityPrice")) merged.put("equityPrice", sku.optLong("equityPrice", product.optLong("equityPrice", 0)));
            if (sku.has("cashAddon")) merged.put("cashAddon", sku.optDouble("cashAddon", product.optDouble("cashAddon", 0)));
            if (sku.has("rewardEquity")) merged.put("rewardEquity", sku.optLong("rewardEquity", 0));
            if (sku.has("stock")) merged.put("stock", sku.optInt("stock", product.optInt("stock", 0)));
            String specLabel = sku.optString("specLabel", "");
            if (!specLabel.isEmpty()) merged.put("spec", specLabel);
            String skuImage = sku.optString("imageUrl", "");
            // A literal "null" image string is treated as absent, so the product keeps its own
            // image.
            if (!skuImage.isEmpty() && !"null".equalsIgnoreCase(skuImage)) merged.put("imageUrl", skuImage);
            merged.put("_skuId", sku.optLong("id", 0));
        } catch (Exception ignored) {
            // On failure the original product object is returned, not a partial copy.
            return product;
        }
        return merged;
    }

    /**
     * Changes only a pack that is already cached. productDetailPack returns the live cached
     * object, so the puts write into it directly, and cacheProductDetail stores it again under the
     * same key.
     */
    void patchProductDetailReviews(long productId, String mallType, JSONArray reviews, JSONObject stats) {
        if (productId <= 0 || reviews == null) return;
        JSONObject pack = productDetailPack(productId, mallType);
        if (pack.length() == 0) return;
        try {
            pack.put("reviews", reviews);
            if (stats != null) pack.put("reviewStats", stats);
            cacheProductDetail(productId, mallType, pack);
        } catch (Exception ignored) { }
    }

    JSONObject orderById(long id) {
        JSONArray orders = array("orders");
        for (int i = 0; i < orders.length(); i++) {
            JSONObject order = orders.optJSONObject(i);
            if (order != null && order.optLong("id", -1) == id) return order;
        }
        return new JSONObject();
    }

    JSONObject firstEquityProject() {
        JSONArray projects = array("contributionProjects");
        // contributionProjects takes precedence, and equityProjects is consulted only when the
        // first is missing or empty.
        if (projects.length() == 0) projects = array("equityProjects");
        return projects.length() > 0 ? projects.optJSONObject(0) : new JSONObject();
    }

    /**
     * Returns the dedicated list pointsProducts or contributionProducts when it is non-empty. For
     * any other type, or an empty dedicated list, it filters the main products by inferred mall
     * type, ignoring case.
     */
    JSONArray productsByMall(String type) {
        String key = "POINTS".equals(type) ? "pointsProducts" : "CONTRIBUTION".equals(type) ? "contributionProducts" : "";
        JSONArray source = key.isEmpty() ? new JSONArray() : array(key);
        if (source.length() > 0) return source;
        source = array("products");
        JSONArray filtered = new JSONArray();
        for (int i = 0; i < source.length(); i++) {
            JSONObject product = source.optJSONObject(i);
            if (product != null && type.equalsIgnoreCase(inferMallType(product))) {
                filtered.put(product);
            }
        }
        return filtered;
    }

    /**
     * An explicit mallType wins after trimming and upper-casing, with the literal "null" treated
     * as missing. Otherwise a points price beats an equity price. Example: pointsPrice 500 with
     * equityPrice 20 gives POINTS. No positive prices gives NORMAL.
     */
    String inferMallType(JSONObject product) {
        if (product == null) return "NORMAL";
        String explicit = product.optString("mallType", "").trim().toUpperCase(Locale.ROOT);
        if (!explicit.isEmpty() && !"NULL".equals(explicit)) return explicit;
        if (product.optLong("pointsPrice", 0) > 0) return "POINTS";
        if (product.optLong("equityPrice", 0) > 0) return "CONTRIBUTION";
        return "NORMAL";
    }

    double inviteCommissionRate() { return root.optDouble("inviteCommissionRate", 0); }
    boolean isDistributionPartner() { return root.optBoolean("distributionPartner", false); }

    JSONObject firstLotteryCampaign() {
        JSONArray campaigns = array("lotteryCampaigns");
        return campaigns.length() > 0 ? campaigns.optJSONObject(0) : new JSONObject();
    }

    JSONObject firstDividendPlan() {
        JSONArray dividends = array("dividends");
        return dividends.length() > 0 ? dividends.optJSONObject(0) : new JSONObject();
    }

    JSONObject signInTask() {
        JSONArray tasks = array("tasks");
        for (int i = 0; i < tasks.length(); i++) {
            JSONObject task = tasks.optJSONObject(i);
            // Returns the first SIGN_IN task that is inside its time window, using the non-holiday
            // window rules.
            if (task != null && "SIGN_IN".equals(task.optString("taskType")) && inRewardWindow(task, false)) return task;
        }
        return new JSONObject();
    }

    long signInRewardPoints() { return signInTask().optLong("rewardPoints", 0); }

    /**
     * Finds the rule whose levelNo equals the member's adLevel, which defaults to 0. If none
     * matches, the first rule is used.
     */
    JSONObject currentAdLevelRule() {
        JSONObject profile = object("memberProfile");
        int level = profile.optInt("adLevel", 0);
        JSONArray rules = array("adLevelRules");
        for (int i = 0; i < rules.length(); i++) {
            JSONObject rule = rules.optJSONObject(i);
            if (rule != null && rule.optInt("levelNo", -1) == level) return rule;
        }
        return rules.length() > 0 ? rules.optJSONObject(0) : new JSONObject();
    }

    String taskIcon(String type) {
        if ("SIGN_IN".equals(type)) return "check";
        if ("BROWSE".equals(type)) return "document";
        if ("INVITE".equals(type)) return "invite";
        if ("REBATE".equals(type)) return "points";
        if ("VIDEO".equals(type)) return "video";
        return "tasks";
    }

    String pointsTypeLabel(String type) {
        return "TRANSFERABLE".equals(type) ? "可转发积分" : "不可转发积分";
    }

    String taskRewardLabel(JSONObject task) {
        if (task == null || task.length() == 0) return "--";
        long points = task.optLong("rewardPoints", 0);
        // Example: rewardPoints 10 with type TRANSFERABLE gives "+10" followed by the
        // transferable-points label. Any other type, including a missing one, gets the
        // non-transferable label.
        if (points > 0) return "+" + points + pointsTypeLabel(task.optString("rewardPointsType", ""));
        if ("REBATE".equals(task.optString("taskType"))) return "按订单规则处理";
        return task.optString("completionRule", "奖励");
    }

    /**
     * The source must not be null, because switch on a null String throws. Codes that are not
     * mapped but look like upper-case identifiers get the generic account-change label. Anything
     * else, such as free text, is shown as it is.
     */
    String ledgerSource(String source) {
        switch (source) {
            case "ONLINE":
            case "ONLINE_REWARD": return "在线奖励";
            case "SIGN_IN": return "每日签到";
            case "SIGN_MAKEUP": return "补签奖励";
            case "AD_TASK":
            case "VIDEO": return "广告奖励";
            case "INVITE": return "邀请奖励";
            case "GAME": return "游戏奖励";
            case "LOTTERY": return "抽奖奖励";
            case "ORDER":
            case "PRODUCT_ORDER": return "商品订单";
            case "PRODUCT_REWARD": return "消费奖励";
            case "TASK": return "任务奖励";
            case "EQUITY_EXCHANGE": return "贡献值兑换";
            case "EQUITY_MONTHLY": return "每月贡献值兑换";
            case "ACTIVITY": return "活动奖励";
            case "NEWCOMER_BONUS": return "新人活动余额奖励";
            case "NEWCOMER_BONUS_PENDING": return "新人赠额待结算";
            case "NEWCOMER_BONUS_SETTLED": return "新人赠额解锁入账";
            case "NEWCOMER_BONUS_UNLOCK": return "新人赠额待结算转出";
            case "NEWCOMER_REFUND": return "新人首抽参与款返还";
            case "GROUP_VOUCHER_RETURN": return "拼团全员会员券发放";
            case "GROUP_VOUCHER_RECOVERY_RETURN": return "拼团售后返还奖励抵扣款";
            case "GROUP_VOUCHER_REVERSE": return "拼团退款收回会员券";
            case "AGREEMENT": return "协议确认";
            case "ADJUSTMENT":
            case "ADMIN": return "平台调整";
            default: return source.matches("[A-Z_0-9]+") ? "账户变动" : source;
        }
    }

    String pointsLedgerTitle(JSONObject row) {
        String bizType = row.optString("bizType", "");
        // bizType takes precedence over source. Because optString defaults to "", ledgerSource
        // never receives null from here.
        if (!bizType.isEmpty()) return ledgerSource(bizType);
        String source = row.optString("source", "");
        return source.isEmpty() ? "积分变动" : ledgerSource(source);
    }

    String equityLedgerTitle(JSONObject row) {
        String bizType = row.optString("bizType", "");
        if (!bizType.isEmpty()) return ledgerSource(bizType);
        return "贡献值变动";
    }

    String contributionLedgerTitle(JSONObject row) {
        return equityLedgerTitle(row);
    }

    /**
     * Tries the remark first, then peerName, ignoring the literal "null". Otherwise it shows the
     * id of the other party. Example: requesterId 5, receiverId 9, self 5 gives "#9". With self 9
     * it gives "#5". If neither id equals self, the requester id is shown.
     */
    String friendTitle(JSONObject relation, long selfUserId) {
        if (relation == null) return "--";
        String remark = relation.optString("remark", "").trim();
        if (!remark.isEmpty() && !"null".equalsIgnoreCase(remark)) return remark;
        String peerName = relation.optString("peerName", "");
        if (!peerName.isEmpty() && !"null".equalsIgnoreCase(peerName)) return peerName;
        long peerId = relation.optLong("requesterId", -1) == selfUserId
                ? relation.optLong("receiverId", -1)
                : relation.optLong("requesterId", -1);
        return "用户 #" + peerId;
    }

    String formatMoney(String value) {
        // Non-empty strings pass through unchanged and are not reformatted to two decimals.
        return value == null || value.isEmpty() ? "0.00" : value;
    }

    String formatMoney(double value) {
        return String.format(Locale.CHINA, "%.2f", value);
    }

    String notice() {
        String value = root.optString("notice", "");
        return value.isEmpty() ? "风险提示：会员权益不构成任何投资建议，市场有风险，参与需谨慎。" : value;
    }

    String[] mallCategoryLabels() {
        JSONArray source = root.optJSONArray("mallCategories");
        if (source != null && source.length() > 0) {
            ArrayList<String> labels = new ArrayList<>();
            for (int i = 0; i < source.length(); i++) {
                String label = source.optString(i, "").trim();
                if (!label.isEmpty()) labels.add(label);
            }
            // Blank entries are dropped. If every entry is blank, the defaults are used as if the
            // key were missing.
            if (!labels.isEmpty()) return labels.toArray(new String[0]);
        }
        // A clone is returned so that callers cannot change the shared default array.
        return MallLightUi.DEFAULT_CATEGORY_LABELS.clone();
    }

    void cacheProductDetail(long productId, String mallType, JSONObject pack) {
        if (productId <= 0 || pack == null) return;
        // The pack is stored by reference, so later changes to it, such as those in
        // patchProductDetailReviews, show up in the cache.
        try { productDetails.put(detailCacheKey(productId, mallType), pack); } catch (Exception ignored) { }
    }

    JSONObject productDetailPack(long productId, String mallType) {
        JSONObject pack = productDetails.optJSONObject(detailCacheKey(productId, mallType));
        return pack == null ? new JSONObject() : pack;
    }

    private static String detailCacheKey(long productId, String mallType) {
        // A null or blank mall type becomes CASH. Otherwise the type is trimmed and upper-cased,
        // so 42 with " points" and 42 with "POINTS" share the key "42:POINTS".
        String type = mallType == null || mallType.trim().isEmpty() ? "CASH" : mallType.trim().toUpperCase();
        return productId + ":" + type;
    }

    /**
     * Looks up the section's own notice, then the common notice, then a fixed placeholder.
     */
    String mallNotice(String section) {
        JSONObject notices = object("mallNotices");
        String key = mallNoticeKey(section);
        String notice = notices.optString(key, "");
        if (notice.isEmpty()) notice = notices.optString("common", "");
        return notice.isEmpty() ? "暂无商城公告" : notice;
    }

    private static String mallNoticeKey(String section) {
        if ("CASH".equals(section)) return "cash";
        if ("POINTS".equals(section)) return "points";
        if ("CONTRIBUTION".equals(section)) return "contribution";
        if ("SPECIAL".equals(section)) return "special";
        if ("GROUP".equals(section)) return "group";
        if ("common".equalsIgnoreCase(section)) return "common";
        // A section that is not listed is lower-cased and used as the key directly. A null section
        // reads the common key.
        return section == null ? "common" : section.toLowerCase(Locale.ROOT);
    }

    String inviteRewardDescription() {
        return object("invitationRewards").optJSONObject("rules") == null
                ? "新人实名并通过有效性校验后，双方获得邀请积分。"
                : object("invitationRewards").optJSONObject("rules").optString("description");
    }

    String inviteRewardTrigger() {
        JSONObject rules = object("invitationRewards").optJSONObject("rules");
        return rules == null ? "KYC" : rules.optString("trigger", "KYC");
    }

    long inviteEarnedPoints() { return object("invitationRewards").optLong("earnedPoints", 0); }
    JSONArray inviteRewardRecords() {
        JSONArray records = object("invitationRewards").optJSONArray("records");
        return records == null ? new JSONArray() : records;
    }

    long inviteRewardPoints() {
        JSONObject rules = object("invitationRewards").optJSONObject("rules");
        // When rules exists, its points value is final, even if that is 0. The INVITE task in
        // tasks is read only when rules is missing.
        if (rules != null) return rules.optLong("points", 0);
        JSONArray tasks = array("tasks");
        for (int i = 0; i < tasks.length(); i++) {
            JSONObject task = tasks.optJSONObject(i);
            if (task != null && "INVITE".equals(task.optString("taskType"))) return task.optLong("rewardPoints", 0);
        }
        return 0;
    }

    String userName() { return displayUserName(); }

    /** 昵称优先；无昵称时用手机号（已脱敏） */
    String displayUserName() {
        String nickname = object("user").optString("nickname", "").trim();
        // A nickname of "--" is treated as missing, and the masked phone is shown instead.
        if (!nickname.isEmpty() && !"--".equals(nickname)) return nickname;
        String phone = object("user").optString("phone", "").trim();
        if (!phone.isEmpty()) return maskPhone(phone);
        return "用户";
    }

    /**
     * Server time is the server's epoch at the last update plus the monotonic time elapsed since,
     * so changing the device clock does not move it. Example: serverEpochMillis 1,000,000 stamped
     * at elapsed 5,000, read at elapsed 65,000, gives 1,060,000. Without serverEpochMillis it is
     * the device clock. The zone defaults to Asia/Shanghai.
     */
    Calendar serverCalendar() {
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone(root.optString("serverTimeZone", "Asia/Shanghai")));
        calendar.setTimeInMillis(root.has("serverEpochMillis")
                ? root.optLong("serverEpochMillis") + SystemClock.elapsedRealtime() - updatedAtElapsed
                : System.currentTimeMillis());
        return calendar;
    }

    String serverDate() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        format.setTimeZone(serverCalendar().getTimeZone());
        // The date is formatted in the server zone, not the device zone. So near midnight it can
        // differ from the device's date: 23:30 UTC is already the next day in Asia/Shanghai.
        return format.format(serverCalendar().getTime());
    }

    boolean signedInToday() {
        // When signInDates is present, it alone decides the answer, even if it is empty. The
        // ledger scan runs only when the key is missing.
        if (root.has("signInDates")) {
            JSONArray dates = array("signInDates");
            for (int i = 0; i < dates.length(); i++) {
                if (serverDate().equals(dates.optString(i))) return true;
            }
            return false;
        }
        JSONArray ledger = array("pointsLedger");
        String today = serverDate();
        for (int i = 0; i < ledger.length(); i++) {
            JSONObject row = ledger.optJSONObject(i);
            String bizType = row == null ? "" : row.optString("bizType");
            // A row counts if it is a SIGN_IN entry, or a TASK entry whose bizNo matches the
            // current sign-in task's taskNo, and its createdAt begins with today's yyyy-MM-dd.
            if (row != null && ("SIGN_IN".equals(bizType)
                    || ("TASK".equals(bizType) && signInTask().optString("taskNo").equals(row.optString("bizNo"))))
                    && row.optString("createdAt", "").startsWith(today)) return true;
        }
        return false;
    }
    String userAvatar() { return object("user").optString("avatar", ""); }

    String orderLogisticsNo(JSONObject order) {
        if (order == null) return "";
        String no = order.optString("logisticsNo", "");
        // The literal "null" that some payloads carry is treated as having no tracking number.
        if (no == null || no.isEmpty() || "null".equalsIgnoreCase(no)) return "";
        return no;
    }

    String orderLogisticsLabel(JSONObject order) {
        String no = orderLogisticsNo(order);
        if (no.isEmpty()) return "";
        String company = order.optString("logisticsCompany");
        // With no usable company, only the tracking number is shown. Otherwise the company goes
        // through LogisticsTrackingViews.company and is joined to the number with " · ".
        if (company.isEmpty() || "null".equals(company)) return no;
        return LogisticsTrackingViews.company(company) + " · " + no;
    }

    /** 将相对路径拼到 apiBase 上，得到完整地址 */
    public String resolveAssetUrl(String url, String apiBase) {
        // Returns "" when either argument is null or empty. Absolute http(s) URLs are returned
        // unchanged.
        if (url == null || url.isEmpty() || apiBase == null || apiBase.isEmpty()) return "";
        if (url.startsWith("http://") || url.startsWith("https://")) return url;
        // One trailing slash is removed from the base so that exactly one slash joins the parts.
        // Example: base "/api/" with "img/a.png" gives "/api/img/a.png", and "/img/a.png" gives
        // the same result.
        String base = apiBase.endsWith("/") ? apiBase.substring(0, apiBase.length() - 1) : apiBase;
        if (url.startsWith("/")) return base + url;
        return base + "/" + url;
    }
    String userPhone() { return maskPhone(object("user").optString("phone", "")); }
    String inviteCode() { return object("user").optString("inviteCode", "--"); }
    String realNameStatus() {
        String status = object("user").optString("realNameStatus", "");
        if ("VERIFIED".equals(status)) return "已实名";
        if ("PENDING".equals(status)) return "待实名";
        return "未实名";
    }

    /** 平台人工实名审核状态：PENDING 人工审核中，APPROVED 已通过，REJECTED 已驳回 */
    String kycReviewStatus() {
        JSONObject application = object("kycStatus").optJSONObject("latestApplication");
        if (application == null || application.length() <= 0) return "";
        String status = application.optString("status", "");
        if ("PENDING".equals(status)) return "人工审核中";
        if ("APPROVED".equals(status)) return "已通过";
        if ("REJECTED".equals(status)) return "已驳回";
        return "";
    }

    String kycStatusLabel() {
        String review = kycReviewStatus();
        // A manual-review status, when present, takes the place of the plain real-name label.
        return review.isEmpty() ? realNameStatus() : review;
    }
    JSONArray couponRules() {
        return array("couponRules");
    }

    double couponBalance() {
        // wallet returns "0.00" for a missing value. Text that cannot be parsed gives 0.
        try { return Double.parseDouble(wallet("couponBalance")); } catch (Exception ignored) { return 0; }
    }

    /**
     * Picks the largest couponAmount whose orderThreshold is at most orderAmount and whose amount
     * is at most the coupon balance. Example: rules 100→10 and 200→30, balance 20, order 250: 30
     * is over the balance, so the result is 10. If no rule fits, the result is 0.
     */
    double bestApplicableCoupon(double orderAmount) {
        JSONArray rules = couponRules();
        double balance = couponBalance();
        double best = 0;
        for (int i = 0; i < rules.length(); i++) {
            JSONObject rule = rules.optJSONObject(i);
            if (rule == null) continue;
            double threshold = rule.optDouble("orderThreshold", 0);
            double amount = rule.optDouble("couponAmount", 0);
            if (orderAmount >= threshold && amount > best && amount <= balance) best = amount;
        }
        return best;
    }
    String maskedRealName() {
        String name = object("user").optString("realName", "");
        // Names of zero or one character give "--". Longer names show the first character and a
        // single asterisk, whatever the length.
        if (name.length() <= 1) return "--";
        return name.charAt(0) + "*";
    }
    String maskedIdCard() { return object("user").optString("idCardMasked", "--"); }
    long pointsAvailable() { return object("pointsAccount").optLong("availablePoints", 0); }
    long pointsTransferable() { return object("pointsAccount").optLong("transferablePoints", 0); }
    long pointsRestricted() { return object("pointsAccount").optLong("restrictedPoints", 0); }
    long pointsFrozen() { return object("pointsAccount").optLong("frozenPoints", 0); }
    String pointsCashValue() {
        double rate = root.optDouble("pointCashRate", 0);
        // Available points times pointCashRate, to four decimals. Example: 12345 points at 0.001
        // gives "12.3450". A missing rate gives "0.0000".
        return String.format(Locale.CHINA, "%.4f", pointsAvailable() * rate);
    }
    long energyValue() { return object("memberProfile").optLong("energyValue", 0); }
    String vipLevel() { return "V" + object("memberProfile").optInt("vipLevel", 0); }
    String adLevel() { return "P" + object("memberProfile").optInt("adLevel", 0); }
    int adTasksToday() { return object("memberProfile").optInt("adTasksToday", 0); }
    int dailyAdTaskCount() {
        int configured = currentAdLevelRule().optInt("dailyTaskCount", 0);
        // A configured count of zero or below comes back as 0.
        if (configured > 0) return configured;
        return 0;
    }
    double withdrawMinimum() { return root.optDouble("withdrawMinimum", 0); }
    String wallet(String key) {
        String value = object("walletAccount").optString(key, "");
        return value.isEmpty() ? "0.00" : value;
    }

    long equityAvailable() {
        // Sums availableEquity over contributionAccounts, or over equityAccounts when the first
        // list is empty. The frozen and restricted totals below read only equityAccounts.
        JSONArray accounts = array("contributionAccounts");
        if (accounts.length() == 0) accounts = array("equityAccounts");
        long value = 0;
        for (int i = 0; i < accounts.length(); i++) {
            JSONObject account = accounts.optJSONObject(i);
            if (account != null) value += account.optLong("availableEquity", 0);
        }
        return value;
    }

    long contributionAvailable() { return equityAvailable(); }

    long equityFrozen() {
        JSONArray accounts = array("equityAccounts");
        long value = 0;
        for (int i = 0; i < accounts.length(); i++) {
            JSONObject account = accounts.optJSONObject(i);
            if (account != null) value += account.optLong("frozenEquity", 0);
        }
        return value;
    }

    long equityRestricted() {
        JSONArray accounts = array("equityAccounts");
        long value = 0;
        for (int i = 0; i < accounts.length(); i++) {
            JSONObject account = accounts.optJSONObject(i);
            if (account != null) value += account.optLong("restrictedEquity", 0);
        }
        return value;
    }

    /**
     * Uses the server's total when it is present. Otherwise it counts the invites array.
     */
    int inviteTotal() { return object("invitationRewards").optInt("total", array("invites").length()); }
    int inviteValid() {
        JSONArray invites = array("invites");
        int count = 0;
        for (int i = 0; i < invites.length(); i++) {
            JSONObject invite = invites.optJSONObject(i);
            if (invite != null && "VALID".equals(invite.optString("validStatus"))) count++;
        }
        return count;
    }
    int orderCountByStatus(String status) {
        JSONArray orders = array("orders");
        int count = 0;
        for (int i = 0; i < orders.length(); i++) {
            JSONObject order = orders.optJSONObject(i);
            if (order != null && status.equals(order.optString("status"))) count++;
        }
        return count;
    }

    int orderCountPendingReview() {
        JSONArray orders = array("orders");
        int count = 0;
        for (int i = 0; i < orders.length(); i++) {
            JSONObject order = orders.optJSONObject(i);
            if (order != null && "COMPLETED".equals(order.optString("status")) && !order.optBoolean("reviewed", false)) count++;
        }
        return count;
    }

    /**
     * Takes the first limit non-null orders in the order they are stored. There is no sorting. A
     * limit of zero or below gives an empty array.
     */
    JSONArray recentOrders(int limit) {
        JSONArray orders = array("orders");
        JSONArray result = new JSONArray();
        if (limit <= 0) return result;
        for (int i = 0; i < orders.length() && result.length() < limit; i++) {
            JSONObject order = orders.optJSONObject(i);
            if (order != null) result.put(order);
        }
        return result;
    }

    int pendingOrderCount() {
        // Pending means waiting for confirmation, waiting to ship, or shipped. Each status is
        // counted by its own pass over orders.
        return orderCountByStatus("WAIT_CONFIRM") + orderCountByStatus("WAIT_SHIP") + orderCountByStatus("SHIPPED");
    }

    int orderAfterSaleCount() {
        JSONArray orders = array("orders");
        int count = 0;
        for (int i = 0; i < orders.length(); i++) {
            JSONObject order = orders.optJSONObject(i);
            if (order == null) continue;
            // A missing afterSaleStatus reads as NONE. Empty strings are also excluded, so only
            // real after-sale states are counted.
            String status = order.optString("afterSaleStatus", "NONE");
            if (status != null && !status.isEmpty() && !"NONE".equals(status)) count++;
        }
        return count;
    }

    boolean isAfterSaleOrder(JSONObject order) {
        if (order == null) return false;
        String status = order.optString("afterSaleStatus", "NONE");
        return status != null && !status.isEmpty() && !"NONE".equals(status);
    }

    String productName(long id) {
        return product(id).optString("name", "--");
    }

    String productPriceLabel(JSONObject product) {
        return productPriceLabelForSection(product, null);
    }

    String productPriceLabelForSection(JSONObject product, String detailSection) {
        if (product == null || product.length() == 0) return "--";
        // The cash add-on is included in the cash part. Parts appear in the order cash, points,
        // equity, joined by " + ". Example: cashPrice 10 and cashAddon 2 with 200 points gives
        // "¥12 + 200" and the points label.
        double cash = product.optDouble("cashPrice", 0) + product.optDouble("cashAddon", 0);
        long points = product.optLong("pointsPrice", 0);
        long equity = product.optLong("equityPrice", 0);
        StringBuilder builder = new StringBuilder();
        if (cash > 0) builder.append("¥").append(trimDecimal(cash));
        if (points > 0) {
            if (builder.length() > 0) builder.append(" + ");
            builder.append(points).append(" 积分");
        }
        if (equity > 0) {
            if (builder.length() > 0) builder.append(" + ");
            builder.append(equity).append(" 贡献值");
        }
        if (builder.length() > 0) return builder.toString();
        // With no positive price, a ZERO-type product shows ¥0. Anything else shows the
        // price-pending label.
        if ("ZERO".equals(inferMallType(product))) return "¥0";
        return "价格待确认";
    }

    /** 列表分区为 CASH 时，按商品推断的商城类型决定详情分区 */
    String productDetailSection(JSONObject product, String listSection) {
        // Non-CASH list sections pass through. A CASH listing of a product that infers as POINTS
        // opens the POINTS detail.
        if (!"CASH".equals(listSection)) return listSection;
        String mallType = inferMallType(product);
        if (!"NORMAL".equals(mallType)) return mallType;
        return "CASH";
    }

    long productRewardEquity(JSONObject product) {
        if (product == null) return 0;
        long reward = product.optLong("rewardEquity", 0);
        // Accepts the snake_case key when the camelCase value is missing or not positive.
        if (reward <= 0) reward = product.optLong("reward_equity", 0);
        return reward;
    }

    String productRewardEquityLabel(JSONObject product) {
        long reward = productRewardEquity(product);
        if (reward <= 0) return "";
        return "预计 +" + reward + " 贡献值";
    }

    /**
     * The main products list goes first, so it wins over the dedicated mall lists when ids repeat.
     */
    JSONArray allMallProducts() {
        JSONArray merged = new JSONArray();
        appendUniqueProducts(merged, array("products"));
        appendUniqueProducts(merged, productsByMall("POINTS"));
        appendUniqueProducts(merged, productsByMall("CONTRIBUTION"));
        return merged;
    }

    JSONArray productsForSection(String mallType) {
        JSONArray all = allMallProducts();
        JSONArray result = new JSONArray();
        for (int i = 0; i < all.length(); i++) {
            JSONObject product = all.optJSONObject(i);
            // Status is checked again here because pointsProducts and contributionProducts are not
            // filtered by update.
            if (product == null || !"ONLINE".equals(product.optString("status", "ONLINE"))) continue;
            if (matchesMallSection(product, mallType)) result.put(product);
        }
        return result;
    }

    private boolean matchesMallSection(JSONObject product, String mallType) {
        if ("ZERO".equals(mallType)) return "ZERO".equals(inferMallType(product));
        if ("CASH".equals(mallType)) {
            return "NORMAL".equals(inferMallType(product)) || "CASH".equals(inferMallType(product));
        }
        if ("POINTS".equals(mallType)) {
            // An explicit POINTS mallType is not enough for this section: the product must also
            // have a positive points price.
            return "POINTS".equals(inferMallType(product)) && product.optLong("pointsPrice", 0) > 0;
        }
        if ("CONTRIBUTION".equals(mallType)) return "CONTRIBUTION".equals(inferMallType(product));
        if ("SPECIAL".equals(mallType)) return isSpecialProduct(product);
        if ("GROUP".equals(mallType)) return isGroupProduct(product);
        // Any other section value matches every product.
        return true;
    }

    boolean isSpecialProduct(JSONObject product) {
        return product != null && "SPECIAL".equals(inferMallType(product));
    }

    boolean isGroupProduct(JSONObject product) {
        if (product == null) return false;
        if ("GROUP".equals(inferMallType(product))) return true;
        String groupSizes = product.optString("groupSizes", product.optString("group_sizes", ""));
        String tags = product.optString("tags", "");
        // A product counts as group-buy if its inferred type is GROUP, it has group sizes under
        // either key (ignoring the literal "null"), or its tags contain the group-buy word.
        return (!groupSizes.isEmpty() && !"null".equalsIgnoreCase(groupSizes)) || tags.contains("拼团");
    }

    private void appendUniqueProducts(JSONArray target, JSONArray source) {
        for (int i = 0; i < source.length(); i++) {
            JSONObject product = source.optJSONObject(i);
            if (product == null) continue;
            // Products without an id read as -1, and existing entries without an id read as -2, so
            // products with no id never count as duplicates of each other. All of them are kept.
            long id = product.optLong("id", -1);
            boolean duplicate = false;
            for (int j = 0; j < target.length(); j++) {
                JSONObject exist = target.optJSONObject(j);
                if (exist != null && exist.optLong("id", -2) == id) {
                    duplicate = true;
                    break;
                }
            }
            if (!duplicate) target.put(product);
        }
    }
    String productTag(JSONObject product) {
        if (product == null) return "--";
        String tags = product.optString("tags", "");
        if ("null".equalsIgnoreCase(tags)) tags = "";
        // A tag containing the rebate character wins, but the result is the first comma-separated
        // tag, which may be a different tag. The group-buy and third-party checks come next. The
        // third-party label depends on operationConfig.merchantEnabled.
        if (tags.contains("返")) return tags.split(",")[0];
        if (tags.contains("拼团")) return "拼团";
        if (tags.contains("第三方")) return object("operationConfig").optBoolean("merchantEnabled", false) ? "第三方商家" : "平台精选";
        if (!tags.isEmpty()) return tags.split(",")[0];
        String category = product.optString("category", "精选");
        // With no tags at all, the product's category is used, with a fallback for empty or
        // literal "null" categories.
        return category.isEmpty() || "null".equalsIgnoreCase(category) ? "精选" : category;
    }
    String orderStatusLabel(JSONObject order) {
        String status = order.optString("status");
        String onlineStatus = order.optString("onlinePaymentStatus");
        // For online-paid orders that were refunded or cancelled, the payment status text is shown
        // when it mentions a refund. Otherwise the plain status label is used.
        if (order.optBoolean("onlinePayment") && ("REFUNDED".equals(status) || "CANCELLED".equals(status)) && onlineStatus.contains("退款")) {
            return onlineStatus;
        }
        return orderStatusLabel(status);
    }

    String orderStatusLabel(String status) {
        if ("CANCELLED".equals(status)) return "已取消";
        if ("REFUNDED".equals(status)) return "已退款";
        if ("CLOSED".equals(status)) return "已关闭";
        if ("WAIT_PAYMENT".equals(status)) return "待付款";
        if ("WAIT_CONFIRM".equals(status)) return "待确认";
        if ("WAIT_SHIP".equals(status)) return "待发货";
        if ("SHIPPED".equals(status)) return "待收货";
        if ("COMPLETED".equals(status)) return "已完成";
        if ("REFUND".equals(status)) return "售后";
        // Statuses that are not known are shown as raw text. Null or empty statuses get the
        // in-progress label.
        return status == null || status.isEmpty() ? "处理中" : status;
    }
    String ledgerPointsLabel(JSONObject row) {
        long amount = row.optLong("amount", 0);
        // Negative amounts already carry their minus sign. Zero shows as "+0".
        return (amount >= 0 ? "+" : "") + amount;
    }
    /**
     * Colors are ARGB values. Zero is colored like a credit.
     */
    int ledgerColor(JSONObject row) { return row.optLong("amount", 0) >= 0 ? 0xFF67DBFF : 0xFFFF9A75; }
    String formatDateTime(String value) {
        // String.replace changes every 'T', not only the date-time separator.
        return value == null || value.isEmpty() ? "--" : value.replace('T', ' ');
    }
    /**
     * Tries the default address first, then the first saved address, then the first order's
     * address snapshot, then "--".
     */
    String latestAddress() {
        JSONArray addresses = array("addresses");
        for (int i = 0; i < addresses.length(); i++) {
            JSONObject address = addresses.optJSONObject(i);
            if (address != null && address.optBoolean("isDefault", false)) return formatAddress(address);
        }
        if (addresses.length() > 0) {
            JSONObject address = addresses.optJSONObject(0);
            if (address != null) return formatAddress(address);
        }
        JSONArray orders = array("orders");
        if (orders.length() > 0) {
            JSONObject order = orders.optJSONObject(0);
            if (order != null) return order.optString("addressSnapshot", "--");
        }
        return "--";
    }
    /**
     * The first pass prefers an activity in its window that is still claimable and not yet
     * claimed. The second pass accepts any activity of that type in its window, so already claimed
     * entries can still be returned for display. HOLIDAY uses the stricter holiday window.
     */
    JSONObject activityByType(String type) {
        JSONArray activities = array("activities");
        for (int i = 0; i < activities.length(); i++) {
            JSONObject activity = activities.optJSONObject(i);
            if (activity != null && type.equals(activity.optString("activityType", "")) && inRewardWindow(activity, "HOLIDAY".equals(type))
                    && !activity.optBoolean("claimed", false) && activity.optBoolean("claimable", true)) return activity;
        }
        for (int i = 0; i < activities.length(); i++) {
            JSONObject activity = activities.optJSONObject(i);
            if (activity != null && type.equals(activity.optString("activityType")) && inRewardWindow(activity, "HOLIDAY".equals(type))) return activity;
        }
        return new JSONObject();
    }

    boolean inRewardWindow(JSONObject activity, boolean holiday) {
        try {
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
            // Non-lenient parsing throws on impossible field values. The catch below then reports
            // the activity as outside its window.
            format.setLenient(false);
            format.setTimeZone(serverCalendar().getTimeZone());
            String start = activity.optString("startsAt", ""), end = activity.optString("endsAt", "");
            Long startMillis = start.isEmpty() || start.equals("null") ? null : format.parse(start).getTime();
            Long endMillis = end.isEmpty() || end.equals("null") ? null : format.parse(end).getTime();
            long now = serverCalendar().getTimeInMillis();
            // Holiday windows need both bounds and may last at most 31 days (2,678,400,000 ms). A
            // 32-day holiday is therefore never active.
            if (holiday && (startMillis == null || endMillis == null
                    || endMillis - startMillis > 31L * 24L * 60L * 60L * 1000L)) return false;
            // A missing bound leaves that side open. A start at or after the end always fails. The
            // window includes its start but not its end.
            if (startMillis != null && endMillis != null && startMillis >= endMillis) return false;
            if (startMillis != null && now < startMillis) return false;
            return endMillis == null || now < endMillis;
        } catch (Exception ignored) { return false; }
    }

    String activityAction(JSONObject activity) {
        if (activity.optBoolean("claimed", false) || "CLAIMED".equals(activity.optString("claimState"))) return "已领取";
        if ("SOLD_OUT".equals(activity.optString("claimState"))) return "已领完";
        // Already claimed wins over sold out. An empty activity, or one marked not claimable,
        // shows the pending-open label.
        return activity.length() == 0 || !activity.optBoolean("claimable", true) ? "待开放" : "领取";
    }

    String activityTitle(JSONObject activity, String fallback) {
        return activity == null || activity.length() == 0 ? fallback : activity.optString("title", "").isEmpty() ? fallback : activity.optString("title", "");
    }

    String activitySubtitle(JSONObject activity, String fallback) {
        if (activity == null || activity.length() == 0) return fallback;
        String subtitle = activity.optString("subtitle", "");
        // A subtitle containing "?" is treated as unusable text.
        if (!subtitle.isEmpty() && !subtitle.contains("?")) return subtitle;
        String start = activity.optString("startsAt", "");
        // Falls back to the HH:mm at characters 11-16 of startsAt. Example: "yyyy-MM-ddT19:30:00"
        // gives "19:30" followed by the opening-time text.
        return start.length() >= 16 ? start.substring(11, 16) + " 开场 · 库存限量" : fallback;
    }
    JSONObject firstRebatePlan() { JSONArray rebates = array("rebates"); return rebates.length() > 0 ? rebates.optJSONObject(0) : new JSONObject(); }
    JSONArray videoTasks() {
        JSONArray tasks = array("tasks");
        JSONArray result = new JSONArray();
        for (int i = 0; i < tasks.length(); i++) {
            JSONObject task = tasks.optJSONObject(i);
            if (task == null) continue;
            String type = task.optString("taskType", "");
            // VIDEO, BROWSE and REBATE tasks are grouped together here.
            if ("VIDEO".equals(type) || "BROWSE".equals(type) || "REBATE".equals(type)) result.put(task);
        }
        return result;
    }

    String formatAddress(JSONObject address) {
        if (address == null || address.length() == 0) return "--";
        String contact = address.optString("contactName", ""), phone = address.optString("contactPhone", ""), line = address.optString("addressLine", "");
        // If there is no contact name or phone, only the address line is shown. Otherwise all
        // three are joined with spaces, even when one of them is empty.
        return contact.isEmpty() && phone.isEmpty() ? (line.isEmpty() ? "--" : line) : line + " " + contact + " " + phone;
    }
    int unreadMessageCount() { return unreadMallMessageCount(); }

    /** 未读商城消息数 */
    int unreadMallMessageCount() {
        int count = 0;
        JSONArray messages = mallMessages();
        for (int i = 0; i < messages.length(); i++) {
            JSONObject message = messages.optJSONObject(i);
            // A message with no readFlag counts as unread.
            if (message != null && !message.optBoolean("readFlag", false)) count++;
        }
        return count;
    }

    /** 从消息列表中筛出商城消息 */
    JSONArray mallMessages() {
        JSONArray source = array("messages");
        // notifications is read only when messages is missing or empty. After update the two
        // usually share the same array.
        if (source.length() == 0) source = array("notifications");
        JSONArray result = new JSONArray();
        for (int i = 0; i < source.length(); i++) {
            JSONObject message = source.optJSONObject(i);
            if (message != null && isMallMessage(message)) result.put(message);
        }
        return result;
    }

    JSONObject mallMessageById(long id) {
        JSONArray source = mallMessages();
        for (int i = 0; i < source.length(); i++) {
            JSONObject message = source.optJSONObject(i);
            if (message != null && message.optLong("id", -1) == id) return message;
        }
        return new JSONObject();
    }

    boolean isMallMessage(JSONObject message) {
        if (message == null) return false;
        String bizType = message.optString("bizType", message.optString("biz_type", "")).toUpperCase();
        String type = message.optString("type", "").toUpperCase();
        // The excluded bizTypes are checked first, so a message of type ORDER with bizType TASK is
        // not a mall message. bizType falls back to the biz_type key.
        if ("INVITE".equals(bizType) || "TASK".equals(bizType) || "SIGN_MAKEUP".equals(bizType)) return false;
        if ("ORDER".equals(type) || "ACTIVITY".equals(type) || "SYSTEM".equals(type) || "RISK".equals(type)) {
            return true;
        }
        return "ORDER".equals(bizType) || "ACTIVITY".equals(bizType) || "MERCHANT".equals(bizType)
                || "SYSTEM".equals(bizType) || "TICKET".equals(bizType);
    }

    /** 按 Tab 筛选商城消息：全部 / 交易物流 / 通知 */
    boolean mallMessageMatchesTab(JSONObject message, String tab) {
        if (message == null) return false;
        if ("全部".equals(tab)) return true;
        String type = message.optString("type", "").toUpperCase();
        String bizType = message.optString("bizType", message.optString("biz_type", "")).toUpperCase();
        if ("通知".equals(tab)) {
            return "SYSTEM".equals(type) || "ACTIVITY".equals(type) || "RISK".equals(type)
                    || "SYSTEM".equals(bizType) || "ACTIVITY".equals(bizType) || "MERCHANT".equals(bizType);
        }
        if ("交易物流".equals(tab)) {
            return "ORDER".equals(type) || "ORDER".equals(bizType) || "TICKET".equals(bizType);
        }
        // A tab that is not one of the known ones shows every message.
        return true;
    }

    String mallSenderName(JSONObject message) {
        if (message == null) return "示例集市";
        String type = message.optString("type", "").toUpperCase();
        if ("ORDER".equals(type)) return "示例集市 · 订单助手";
        if ("ACTIVITY".equals(type)) return "示例集市 · 活动通知";
        if ("SYSTEM".equals(type) || "RISK".equals(type)) return "示例集市 · 系统消息";
        return "示例集市";
    }

    private String maskPhone(String phone) {
        // Values shorter than seven characters come back unmasked. Otherwise the first three and
        // last four characters are kept. Example: "12345678901" gives "123****8901".
        if (phone == null || phone.length() < 7) return phone == null ? "" : phone;
        return phone.substring(0, 3) + "****" + phone.substring(phone.length() - 4);
    }
    private String trimDecimal(double value) {
        // Whole values drop their decimals, so 12.0 gives "12" and 12.5 gives "12.50".
        if (Math.floor(value) == value) return String.valueOf((long) value);
        return String.format(Locale.CHINA, "%.2f", value);
    }

    /** 将商品 imageUrl/image_url 拼成可加载的完整地址（相对路径基于 apiBase） */
    public String resolveImageUrl(JSONObject product, String apiBase) {
        // Works like resolveAssetUrl, but it reads imageUrl and falls back to image_url.
        if (product == null || apiBase == null || apiBase.isEmpty()) return "";
        String url = product.optString("imageUrl", "");
        if (url.isEmpty()) url = product.optString("image_url", "");
        if (url.isEmpty()) return "";
        if (url.startsWith("http://") || url.startsWith("https://")) return url;

        String base = apiBase;
        if (base.endsWith("/")) base = base.substring(0, base.length() - 1);

        if (url.startsWith("/")) return base + url;
        return base + "/" + url;
    }
}
