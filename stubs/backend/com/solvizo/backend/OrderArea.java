// Part of the backend stand-in (see Backend.java): each user's cart, orders, payment, logistics,
// group buying and replies to mall messages.
package com.solvizo.backend;

import java.math.BigDecimal;

import org.json.JSONArray;
import org.json.JSONObject;

public final class OrderArea implements Backend.Area {
    private final Backend backend;
    /** Cart lines of every user, each with its userId. */
    public final JSONArray cart = new JSONArray();
    /** Orders of every user, each with its userId. */
    public final JSONArray orders = new JSONArray();
    /** Group buys: {groupNo, productId, requiredSize, currentSize, status, members[]}. */
    public final JSONArray groups = new JSONArray();

    OrderArea(Backend backend) {
        this.backend = backend;
        backend.on("GET", "/api/app/mall/cart", true, req -> lines(req.user));
        backend.on("POST", "/api/app/mall/cart", true, this::addToCart);
        backend.on("POST", "/api/app/mall/orders", true, this::place);
        backend.on("POST", "/api/app/mall/orders/{}/pay", true, this::pay);
        backend.on("GET", "/api/app/mall/orders/{}/logistics", true, req -> logistics(order(req.user, req.id(0))));
        backend.on("POST", "/api/app/mall/orders/{}/confirm", true, this::confirm);
        backend.on("POST", "/api/app/messages/{}/reply", true, this::reply);
    }

    @Override
    public void welcome(JSONObject user) throws Exception {
        user.put("equity", user.optLong("equity", 0));
    }

    @Override
    public synchronized void snapshot(JSONObject user, JSONObject data) throws Exception {
        JSONArray mine = new JSONArray(), products = new JSONArray();
        for (int i = orders.length() - 1; i >= 0; i--) {
            JSONObject order = orders.getJSONObject(i);
            if (order.getLong("userId") != user.getLong("id")) continue;
            mine.put(order);
            products.put(MallArea.listed(backend.mall.product(order.getLong("productId"))));
        }
        data.put("orders", mine).put("orderProducts", products).put("addresses", user.getJSONArray("addresses"));
        JSONArray open = new JSONArray();
        for (int i = 0; i < groups.length(); i++) if ("OPEN".equals(groups.getJSONObject(i).getString("status"))) open.put(groups.getJSONObject(i));
        data.put("groups", open);
        JSONObject equity = new JSONObject().put("availableEquity", user.getLong("equity")).put("frozenEquity", 0).put("restrictedEquity", 0);
        data.put("contributionAccounts", new JSONArray().put(equity)).put("equityAccounts", new JSONArray().put(equity));
    }

    // ---- cart ----

    private synchronized JSONArray lines(JSONObject user) throws Exception {
        JSONArray out = new JSONArray();
        for (int i = 0; i < cart.length(); i++) {
            JSONObject line = cart.getJSONObject(i);
            if (line.getLong("userId") != user.getLong("id")) continue;
            JSONObject product = backend.mall.product(line.getLong("productId"));
            JSONObject sku = sku(product, line.optLong("skuId"));
            JSONObject shown = new JSONObject(line.toString()).put("name", product.getString("name"))
                    .put("imageUrl", sku != null && sku.has("imageUrl") ? sku.getString("imageUrl") : product.getString("imageUrl"))
                    .put("mallType", product.getString("mallType")).put("status", product.getString("status"))
                    .put("storeStatus", "ACTIVE").put("skuCount", product.getJSONArray("skus").length())
                    .put("availableStock", sku != null ? sku.getInt("stock") : product.getInt("stock"))
                    .put("specLabel", sku != null ? sku.getString("specLabel") : product.optString("spec"));
            if (sku != null) shown.put("skuStatus", "ONLINE");
            for (String key : new String[] {"cashPrice", "pointsPrice", "equityPrice"}) {
                if (sku != null && sku.has(key)) shown.put(key, sku.get(key));
                else if (product.has(key)) shown.put(key, product.get(key));
            }
            out.put(shown);
        }
        return out;
    }

    private static JSONObject sku(JSONObject product, long skuId) throws Exception {
        JSONArray skus = product.getJSONArray("skus");
        for (int i = 0; i < skus.length(); i++) if (skus.getJSONObject(i).getLong("id") == skuId) return skus.getJSONObject(i);
        if (skuId != 0) throw Backend.refuse("该规格已失效");
        return null;
    }

    private synchronized Object addToCart(Backend.Req req) throws Exception {
        JSONObject product = backend.mall.product(req.body.getLong("productId"));
        long skuId = req.body.optLong("skuId");
        if (skuId == 0 && product.getJSONArray("skus").length() > 0) throw Backend.refuse("请先选择规格");
        sku(product, skuId);
        int quantity = Math.max(1, req.body.optInt("quantity", 1));
        for (int i = 0; i < cart.length(); i++) {
            JSONObject line = cart.getJSONObject(i);
            if (line.getLong("userId") == req.user.getLong("id") && line.getLong("productId") == product.getLong("id")
                    && line.optLong("skuId") == skuId) {
                line.put("quantity", line.getInt("quantity") + quantity);
                return line;
            }
        }
        JSONObject line = new JSONObject().put("id", backend.nextId()).put("userId", req.user.getLong("id"))
                .put("productId", product.getLong("id")).put("skuId", skuId).put("quantity", quantity);
        cart.put(line);
        return line;
    }

    // ---- orders ----

    JSONObject order(JSONObject user, long id) throws Exception {
        for (int i = 0; i < orders.length(); i++) {
            JSONObject order = orders.getJSONObject(i);
            if (order.getLong("id") == id && order.getLong("userId") == user.getLong("id")) return order;
        }
        throw Backend.refuse("订单不存在");
    }

    /** Places one order per line: from cart lines (cartIds) or for one product; spends points and contribution at once. */
    private synchronized Object place(Backend.Req req) throws Exception {
        JSONObject user = req.user;
        JSONArray addresses = user.optJSONArray("addresses");
        JSONObject address = null;
        for (int i = 0; addresses != null && i < addresses.length(); i++) {
            JSONObject candidate = addresses.getJSONObject(i);
            if (candidate.getLong("id") == req.body.optLong("addressId") || address == null && candidate.optBoolean("isDefault")) address = candidate;
        }
        if (address == null) throw Backend.refuse("请先添加收货地址");
        JSONArray wanted = new JSONArray();
        JSONArray cartIds = req.body.optJSONArray("cartIds");
        if (cartIds != null) {
            for (int i = 0; i < cartIds.length(); i++) {
                boolean found = false;
                for (int j = 0; j < cart.length(); j++) {
                    JSONObject line = cart.getJSONObject(j);
                    if (line.getLong("id") == cartIds.getLong(i) && line.getLong("userId") == user.getLong("id")) {
                        wanted.put(line);
                        found = true;
                    }
                }
                if (!found) throw Backend.refuse("购物车商品已变化，请刷新");
            }
        } else {
            wanted.put(new JSONObject().put("productId", req.body.getLong("productId")).put("skuId", req.body.optLong("skuId"))
                    .put("quantity", Math.max(1, req.body.optInt("quantity", 1))));
        }
        if (wanted.length() == 0) throw Backend.refuse("请选择要结算的商品");
        // Checks everything first, so a refusal leaves no order behind.
        long points = 0, equity = 0;
        for (int i = 0; i < wanted.length(); i++) {
            JSONObject line = wanted.getJSONObject(i);
            JSONObject product = backend.mall.product(line.getLong("productId"));
            JSONObject sku = sku(product, line.optLong("skuId"));
            if (sku == null && product.getJSONArray("skus").length() > 0) throw Backend.refuse("请先选择规格");
            int stock = sku != null ? sku.getInt("stock") : product.getInt("stock");
            if (line.getInt("quantity") > stock) throw Backend.refuse(product.getString("name") + " 库存不足");
            points += product.optLong("pointsPrice") * line.getInt("quantity");
            equity += product.optLong("equityPrice") * line.getInt("quantity");
        }
        if (points > user.getLong("points")) throw Backend.refuse("积分不足");
        if (equity > user.getLong("equity")) throw Backend.refuse("贡献值不足");
        String groupNo = req.body.optString("groupNo");
        JSONObject group = null;
        if (!groupNo.isEmpty()) {
            for (int i = 0; i < groups.length(); i++) if (groups.getJSONObject(i).getString("groupNo").equals(groupNo)) group = groups.getJSONObject(i);
            if (group == null || !"OPEN".equals(group.getString("status"))) throw Backend.refuse("该团已满或已结束");
            if (Backend.has(group.getJSONArray("members"), user.getLong("id"))) throw Backend.refuse("你已在该团中");
        }
        JSONArray placed = new JSONArray();
        for (int i = 0; i < wanted.length(); i++) {
            JSONObject line = wanted.getJSONObject(i);
            JSONObject product = backend.mall.product(line.getLong("productId"));
            JSONObject sku = sku(product, line.optLong("skuId"));
            int quantity = line.getInt("quantity");
            (sku != null ? sku : product).put("stock", (sku != null ? sku : product).getInt("stock") - quantity);
            BigDecimal cash = new BigDecimal(sku != null && sku.has("cashPrice") ? sku.getString("cashPrice") : product.optString("cashPrice", "0"))
                    .add(new BigDecimal(product.optString("cashAddon", "0"))).multiply(BigDecimal.valueOf(quantity)).setScale(2);
            long id = backend.nextId();
            JSONObject order = new JSONObject().put("id", id).put("orderNo", "SO" + id).put("userId", user.getLong("id"))
                    .put("productId", product.getLong("id")).put("skuId", line.optLong("skuId")).put("quantity", quantity)
                    .put("specLabel", sku != null ? sku.getString("specLabel") : product.optString("spec"))
                    .put("paidCash", cash.toPlainString()).put("paidPoints", product.optLong("pointsPrice") * quantity)
                    .put("consumedEquity", product.optLong("equityPrice") * quantity)
                    .put("status", cash.signum() > 0 ? "WAIT_PAYMENT" : "WAIT_SHIP").put("afterSaleStatus", "NONE")
                    .put("reviewed", false).put("onlinePayment", false).put("remark", req.body.optString("remark"))
                    .put("addressSnapshot", address.getString("addressLine") + " " + address.getString("contactName") + " " + address.getString("contactPhone"))
                    .put("createdAt", Backend.now());
            if (order.getLong("paidPoints") > 0) backend.points(user, -order.getLong("paidPoints"), "ORDER", product.getString("name"), order.getString("orderNo"));
            if (order.getLong("consumedEquity") > 0) {
                user.put("equity", user.getLong("equity") - order.getLong("consumedEquity"));
                user.getJSONArray("equityLedger").put(new JSONObject().put("amount", -order.getLong("consumedEquity"))
                        .put("bizType", "ORDER").put("source", product.getString("name")).put("createdAt", Backend.now()));
            }
            if (req.body.optBoolean("startGroup") || group != null) {
                if (group == null) {
                    group = new JSONObject().put("groupNo", "G" + id).put("productId", product.getLong("id"))
                            .put("requiredSize", Integer.parseInt(product.optString("groupSizes", "2"))).put("currentSize", 0)
                            .put("status", "OPEN").put("members", new JSONArray());
                    groups.put(group);
                }
                group.getJSONArray("members").put(user.getLong("id"));
                group.put("currentSize", group.getInt("currentSize") + 1);
                if (group.getInt("currentSize") >= group.getInt("requiredSize")) group.put("status", "COMPLETE");
                order.put("groupNo", group.getString("groupNo"));
            }
            orders.put(order);
            placed.put(order);
            if ("WAIT_SHIP".equals(order.getString("status"))) message(order, "订单已支付", "等待商家发货");
        }
        for (int i = cart.length() - 1; cartIds != null && i >= 0; i--) {
            if (Backend.has(cartIds, cart.getJSONObject(i).getLong("id"))) cart.remove(i);
        }
        return new JSONObject().put("orders", placed);
    }

    /** BALANCE takes the amount from the wallet; WECHAT gives the pay request, and the order waits for WeChat. */
    private synchronized Object pay(Backend.Req req) throws Exception {
        JSONObject order = order(req.user, req.id(0));
        if (!"WAIT_PAYMENT".equals(order.getString("status"))) throw Backend.refuse("订单无需支付");
        String channel = req.text("channel");
        if ("BALANCE".equals(channel)) {
            backend.wallet(req.user, new BigDecimal(order.getString("paidCash")).negate(), "订单支付");
            order.put("status", "WAIT_SHIP").put("paidAt", Backend.now()).put("payChannel", channel);
            message(order, "订单已支付", "已支付 ¥" + order.getString("paidCash") + "，等待商家发货");
            return order;
        }
        if ("WECHAT".equals(channel)) {
            byte[] nonce = new byte[8];
            backend.random.nextBytes(nonce);
            order.put("onlinePayment", true).put("onlinePaymentStatus", "待支付");
            // The appId, partnerId and sign are fixed strings here, and the prepayId is made from
            // the order number with no call to WeChat Pay. A real app payment needs a prepay id
            // issued by WeChat Pay's own order API and a sign computed with the merchant's key, so
            // this request cannot open a real payment, and the order stays WAIT_PAYMENT.
            return new JSONObject().put("order", order).put("appId", "wx-stand-in").put("partnerId", "1900000001")
                    .put("prepayId", "prepay-" + order.getString("orderNo")).put("packageValue", "Sign=WXPay")
                    .put("nonceStr", new BigDecimal(new java.math.BigInteger(1, nonce)).toPlainString())
                    .put("timeStamp", String.valueOf(System.currentTimeMillis() / 1000)).put("sign", "stand-in");
        }
        throw Backend.refuse("不支持的支付方式");
    }

    /** Ships an order, as the merchant would: a carrier, a number and the first trace. */
    public synchronized void ship(long orderId, String company, String number) throws Exception {
        for (int i = 0; i < orders.length(); i++) {
            JSONObject order = orders.getJSONObject(i);
            if (order.getLong("id") != orderId) continue;
            order.put("status", "SHIPPED").put("logisticsCompany", company).put("logisticsNo", number)
                    .put("events", new JSONArray().put(new JSONObject().put("time", Backend.now().replace('T', ' '))
                            .put("description", "商家已发货，快递已揽收").put("location", "杭州市")));
            message(order, "订单已发货", "运单号 " + number);
        }
    }

    private synchronized Object logistics(JSONObject order) throws Exception {
        if (order.optString("logisticsNo").isEmpty()) throw Backend.refuse("订单尚未发货");
        JSONArray events = order.getJSONArray("events");
        return new JSONObject().put("logisticsNo", order.getString("logisticsNo")).put("companyCode", order.getString("logisticsCompany"))
                .put("stateLabel", "COMPLETED".equals(order.getString("status")) ? "已签收" : "运输中")
                .put("events", Backend.reversed(events)).put("queriedAt", Backend.now().replace('T', ' ')).put("cached", false);
    }

    private synchronized Object confirm(Backend.Req req) throws Exception {
        JSONObject order = order(req.user, req.id(0));
        if (!"SHIPPED".equals(order.getString("status"))) throw Backend.refuse("订单尚未发货");
        order.put("status", "COMPLETED");
        order.getJSONArray("events").put(new JSONObject().put("time", Backend.now().replace('T', ' ')).put("description", "已签收"));
        message(order, "订单已签收", "感谢你的购买");
        return order;
    }

    /** Keeps an ORDER message for the buyer at a step of the order. */
    private void message(JSONObject order, String title, String step) throws Exception {
        backend.home.message(order.getLong("userId"), new JSONObject().put("title", title)
                .put("content", "订单 " + order.getString("orderNo") + "：" + step).put("type", "ORDER").put("bizType", "ORDER"));
    }

    private synchronized Object reply(Backend.Req req) throws Exception {
        String content = req.text("content");
        if (content.isEmpty()) throw Backend.refuse("请输入回复内容");
        for (int i = 0; i < backend.home.messages.length(); i++) {
            JSONObject message = backend.home.messages.getJSONObject(i);
            if (message.getLong("id") != req.id(0) || message.getLong("userId") != req.user.getLong("id")) continue;
            if (!message.has("replies")) message.put("replies", new JSONArray());
            message.getJSONArray("replies").put(new JSONObject().put("content", content).put("createdAt", Backend.now()));
            return message;
        }
        throw Backend.refuse("消息不存在");
    }
}
