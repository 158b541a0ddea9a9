// Part of the backend stand-in (see Backend.java): delivery addresses and the place lookups behind
// them, the store customer-service chat, voice transcripts, merchant applications, agreements and the
// membership figures. There is no map or speech service here: places come from the seed's small
// table, and a transcript is the text a voice message holds.
package com.solvizo.backend;

import java.math.BigDecimal;

import com.amap.api.location.Gcj02Shift;

import org.json.JSONArray;
import org.json.JSONObject;

public final class ServiceArea implements Backend.Area {
    private final Backend backend;
    /** Store customer-service messages of every user, each with userId and storeId. */
    public final JSONArray service = new JSONArray();
    public final JSONArray merchantApplications = new JSONArray();

    ServiceArea(Backend backend) {
        this.backend = backend;
        backend.on("POST", "/api/app/addresses", true, req -> saveAddress(req, null));
        backend.on("POST", "/api/app/addresses/{}", true, req -> saveAddress(req, address(req.user, req.id(0))));
        backend.on("POST", "/api/app/addresses/{}/default", true, this::makeDefault);
        backend.on("POST", "/api/app/addresses/{}/delete", true, this::deleteAddress);
        backend.on("GET", "/api/app/address-location/config", true, req -> new JSONObject()
                .put("androidKey", "stand-in-key").put("searchEnabled", true).put("message", ""));
        backend.on("GET", "/api/app/address-location/search", true, this::search);
        backend.on("GET", "/api/app/address-location/reverse", true, this::reverse);
        backend.on("GET", "/api/app/service/conversation", true, this::conversation);
        backend.on("POST", "/api/app/service/messages", true, this::serviceSend);
        backend.on("POST", "/api/app/voice-transcripts/{}/{}", true, this::transcript);
        backend.on("GET", "/api/app/voice-transcripts/{}/{}", true, this::transcript);
        backend.on("POST", "/api/app/merchant/applications", true, this::apply);
        backend.on("GET", "/api/app/agreements/{}", true, req -> new JSONObject()
                .put("type", req.param(0)).put("content", backend.seed.getJSONObject("agreements").optString(req.param(0))));
    }

    @Override
    public synchronized void snapshot(JSONObject user, JSONObject data) throws Exception {
        BigDecimal spent = BigDecimal.ZERO;
        JSONArray orders = backend.orders.orders;
        for (int i = 0; i < orders.length(); i++) {
            JSONObject order = orders.getJSONObject(i);
            if (order.getLong("userId") == user.getLong("id") && !"WAIT_PAYMENT".equals(order.getString("status"))) {
                spent = spent.add(new BigDecimal(order.getString("paidCash")));
            }
        }
        JSONArray rules = backend.seed.getJSONArray("vipLevelRules");
        int level = 0;
        for (int i = 0; i < rules.length(); i++) if (spent.compareTo(new BigDecimal(rules.getJSONObject(i).getString("minSpend"))) >= 0) level = i;
        data.getJSONObject("memberProfile").put("vipLevel", level).put("totalSpend", spent.toPlainString());
        data.put("vMembershipEnabled", true).put("vipLevelRules", rules)
                .put("shoppingDailyQuota", backend.seed.getJSONObject("shoppingDailyQuota"))
                .put("operationConfig", backend.seed.getJSONObject("operationConfig"));
    }

    // ---- addresses ----

    private static JSONObject address(JSONObject user, long id) throws Exception {
        JSONArray addresses = user.getJSONArray("addresses");
        for (int i = 0; i < addresses.length(); i++) if (addresses.getJSONObject(i).getLong("id") == id) return addresses.getJSONObject(i);
        throw Backend.refuse("地址不存在");
    }

    private synchronized Object saveAddress(Backend.Req req, JSONObject existing) throws Exception {
        String name = req.text("contactName"), phone = req.text("contactPhone");
        if (name.isEmpty()) throw Backend.refuse("请填写收货人");
        if (!phone.matches("1\\d{10}")) throw Backend.refuse("请填写 11 位手机号");
        for (String key : new String[] {"province", "city", "district", "detail"}) {
            if (req.text(key).isEmpty()) throw Backend.refuse("请填写完整的收货地址");
        }
        JSONArray addresses = req.user.getJSONArray("addresses");
        JSONObject address = existing != null ? existing : new JSONObject().put("id", backend.nextId());
        for (String key : new String[] {"contactName", "contactPhone", "province", "city", "district", "detail", "location"}) {
            address.put(key, req.text(key));
        }
        address.put("addressLine", req.text("province") + req.text("city") + req.text("district") + req.text("detail"));
        if (existing == null) {
            address.put("isDefault", addresses.length() == 0);
            addresses.put(address);
        }
        if (req.body.optBoolean("isDefault")) markDefault(addresses, address.getLong("id"));
        return address;
    }

    private static void markDefault(JSONArray addresses, long id) throws Exception {
        for (int i = 0; i < addresses.length(); i++) addresses.getJSONObject(i).put("isDefault", addresses.getJSONObject(i).getLong("id") == id);
    }

    private synchronized Object makeDefault(Backend.Req req) throws Exception {
        JSONObject address = address(req.user, req.id(0));
        markDefault(req.user.getJSONArray("addresses"), address.getLong("id"));
        return address;
    }

    private synchronized Object deleteAddress(Backend.Req req) throws Exception {
        JSONObject address = address(req.user, req.id(0));
        JSONArray addresses = req.user.getJSONArray("addresses");
        for (int i = addresses.length() - 1; i >= 0; i--) if (addresses.getJSONObject(i) == address) addresses.remove(i);
        if (address.optBoolean("isDefault") && addresses.length() > 0) addresses.getJSONObject(0).put("isDefault", true);
        return new JSONObject().put("deleted", address.getLong("id"));
    }

    // ---- places ----

    private Object search(Backend.Req req) throws Exception {
        String keyword = req.query("keyword");
        if (keyword.length() < 2) throw Backend.refuse("请输入至少 2 个字");
        JSONArray places = backend.seed.getJSONArray("places"), found = new JSONArray();
        for (int i = 0; i < places.length(); i++) {
            JSONObject place = places.getJSONObject(i);
            if ((place.getString("name") + place.getString("address")).contains(keyword)) found.put(place);
        }
        return new JSONObject().put("places", found);
    }

    /** The nearest place in the table (GCJ-02) to the point; a GPS point is shifted to GCJ-02 first. */
    private Object reverse(Backend.Req req) throws Exception {
        double[] point = {Double.parseDouble(req.query("longitude")), Double.parseDouble(req.query("latitude"))};
        if ("GPS".equals(req.query("coordinateSystem"))) point = Gcj02Shift.of(point[0], point[1]);
        double longitude = point[0], latitude = point[1];
        JSONArray places = backend.seed.getJSONArray("places");
        JSONObject nearest = null;
        double best = Double.MAX_VALUE;
        for (int i = 0; i < places.length(); i++) {
            String[] at = places.getJSONObject(i).getString("location").split(",");
            double distance = Math.hypot(Double.parseDouble(at[0]) - longitude, Double.parseDouble(at[1]) - latitude);
            if (distance < best) {
                best = distance;
                nearest = places.getJSONObject(i);
            }
        }
        if (nearest == null || best > 0.5) return new JSONObject().put("address", "");
        return new JSONObject().put("address", nearest.getString("address") + nearest.getString("name"))
                .put("province", nearest.getString("pname")).put("city", nearest.getString("cityname"))
                .put("district", nearest.getString("adname")).put("location", nearest.getString("location"))
                .put("coordinateSystem", "GCJ02");
    }

    // ---- store customer service ----

    private JSONObject store(long id) throws Exception {
        JSONArray stores = backend.seed.getJSONArray("stores");
        for (int i = 0; i < stores.length(); i++) if (stores.getJSONObject(i).getLong("id") == id) return stores.getJSONObject(i);
        throw Backend.refuse("店铺不存在");
    }

    /** The user's conversation with a store: its identities, reception and messages, newest first. */
    private synchronized Object conversation(Backend.Req req) throws Exception {
        JSONObject store = store(Long.parseLong(req.query("storeId")));
        JSONArray mine = new JSONArray();
        for (int i = service.length() - 1; i >= 0; i--) {
            JSONObject message = service.getJSONObject(i);
            if (message.getLong("userId") == req.user.getLong("id") && message.getLong("storeId") == store.getLong("id")) mine.put(message);
        }
        return new JSONObject().put("store", store).put("reception", backend.seed.getJSONObject("serviceReception")).put("messages", mine);
    }

    private JSONObject serviceMessage(JSONObject user, long storeId, String sender, String type, String content, JSONObject payload, String kind) throws Exception {
        JSONObject message = new JSONObject().put("id", backend.nextId()).put("userId", user.getLong("id")).put("storeId", storeId)
                .put("sender_type", sender).put("messageType", type).put("content", content).put("replyKind", kind)
                .put("created_at", Backend.now()).put("read_flag", 0);
        if (payload != null) message.put("payload", payload);
        service.put(message);
        return message;
    }

    /** A message to the store; the reception answers each one with its auto-reply. A repeated requestKey is sent once. */
    private synchronized Object serviceSend(Backend.Req req) throws Exception {
        long storeId = req.body.getLong("storeId");
        JSONObject store = store(storeId);
        String key = req.text("requestKey");
        for (int i = 0; i < service.length() && !key.isEmpty(); i++) {
            if (key.equals(service.getJSONObject(i).optString("requestKey"))) return service.getJSONObject(i);
        }
        String type = req.text("type");
        JSONObject payload = null;
        String content = req.text("text");
        switch (type) {
            case "PRODUCT":
                JSONObject product = backend.mall.product(req.body.getLong("productId"));
                payload = MallArea.listed(product);
                content = product.getString("name");
                break;
            case "IMAGE":
            case "VOICE":
                payload = new JSONObject().put("url", req.text("url")).put("seconds", req.body.optInt("seconds"));
                break;
            case "HUMAN":
                content = "转人工客服";
                break;
            case "BOT":
                content = "自动接待";
                break;
            default:
                type = "TEXT";
                if (content.isEmpty()) throw Backend.refuse("请输入咨询内容");
        }
        JSONObject message = serviceMessage(req.user, storeId, "USER", "HUMAN".equals(type) || "BOT".equals(type) ? "TEXT" : type, content, payload, "HUMAN")
                .put("requestKey", key);
        String reply = "HUMAN".equals(type) ? "已为你转接人工客服，请稍候。" : backend.seed.getJSONObject("serviceReception").getString("autoReply");
        serviceMessage(req.user, storeId, "STORE", "TEXT", reply, null, "HUMAN".equals(type) ? "SYSTEM" : "AUTO")
                .put("senderName", store.getString("name")).put("senderAvatar", store.getString("logoUrl"));
        return message;
    }

    /** A voice message's transcript: the text it holds; EMPTY when it holds none. */
    private synchronized Object transcript(Backend.Req req) throws Exception {
        long id = Long.parseLong(req.param(1));
        JSONObject voice = null;
        JSONArray source = "store".equals(req.param(0)) ? service : backend.voices();
        for (int i = 0; i < source.length(); i++) {
            JSONObject message = source.getJSONObject(i);
            if (message.getLong("id") == id && message.optLong("userId", req.user.getLong("id")) == req.user.getLong("id")) voice = message;
        }
        if (voice == null) throw Backend.refuse("语音消息不存在");
        String text = voice.optString(voice.has("content") ? "content" : "text");
        return text.isEmpty() ? new JSONObject().put("status", "EMPTY").put("message", "没有识别到清晰的人声，请重新录制或重试")
                : new JSONObject().put("status", "DONE").put("text", text);
    }

    // ---- merchant ----

    private synchronized Object apply(Backend.Req req) throws Exception {
        for (String key : new String[] {"storeName", "contactName", "contactPhone", "category"}) {
            if (req.text(key).isEmpty()) throw Backend.refuse("请填写完整的入驻信息");
        }
        if (!req.text("contactPhone").matches("1\\d{10}")) throw Backend.refuse("请填写 11 位手机号");
        JSONObject application = new JSONObject(req.body.toString()).put("id", backend.nextId())
                .put("userId", req.user.getLong("id")).put("status", "PENDING").put("createdAt", Backend.now());
        merchantApplications.put(application);
        return application;
    }
}
