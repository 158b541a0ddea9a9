// Part of the backend stand-in (see Backend.java): the "mine" area: withdrawals, the contribution
// ledger, real-name applications, footprints, favourites and follows, WeChat binding and releases.
package com.solvizo.backend;

import java.math.BigDecimal;

import org.json.JSONArray;
import org.json.JSONObject;

public final class AccountArea implements Backend.Area {
    private final Backend backend;
    public final JSONArray withdrawals = new JSONArray();
    public final JSONArray applications = new JSONArray();

    AccountArea(Backend backend) {
        this.backend = backend;
        backend.on("POST", "/api/app/wallet/withdrawals", true, this::withdraw);
        backend.on("POST", "/api/app/kyc/applications", true, this::apply);
        backend.on("GET", "/api/app/mine/lists", true, req -> lists(req.user));
        backend.on("POST", "/api/app/mine/footprints/{}", true, this::footprint);
        backend.on("POST", "/api/app/mine/favorites/{}", true, this::favorite);
        backend.on("POST", "/api/app/wechat/bind", true, this::bind);
        backend.on("GET", "/api/app/releases/latest", false, req -> backend.seed.getJSONObject("release"));
    }

    @Override
    public void welcome(JSONObject user) throws Exception {
        user.put("footprints", new JSONArray()).put("favorites", new JSONArray()).put("follows", new JSONArray())
                .put("equityLedger", new JSONArray()).put("withdrawing", "0.00");
    }

    void seed() throws Exception {
        JSONArray follows = backend.seed.optJSONArray("follows");
        for (int i = 0; follows != null && i < follows.length(); i++) {
            backend.social.byPhone(follows.getJSONArray(i).getString(0)).getJSONArray("follows")
                    .put(backend.social.byPhone(follows.getJSONArray(i).getString(1)).getLong("id"));
        }
    }

    @Override
    public synchronized void snapshot(JSONObject user, JSONObject data) throws Exception {
        data.getJSONObject("walletAccount").put("withdrawing", user.getString("withdrawing"));
        data.put("withdrawMinimum", backend.seed.getDouble("withdrawMinimum")).put("withdrawRules", backend.seed.getJSONObject("withdrawRules"));
        JSONArray mine = new JSONArray(), kyc = new JSONArray();
        for (int i = withdrawals.length() - 1; i >= 0; i--) if (withdrawals.getJSONObject(i).getLong("userId") == user.getLong("id")) mine.put(withdrawals.getJSONObject(i));
        for (int i = applications.length() - 1; i >= 0; i--) if (applications.getJSONObject(i).getLong("userId") == user.getLong("id")) kyc.put(applications.getJSONObject(i));
        data.put("withdrawals", mine).put("equityLedger", Backend.reversed(user.getJSONArray("equityLedger")));
        data.put("kycStatus", kyc.length() == 0 ? new JSONObject() : new JSONObject().put("latestApplication", kyc.getJSONObject(0)));
        data.getJSONObject("user").put("wechatBound", user.optBoolean("wechatBound"));
    }

    /** Takes the amount from the wallet into a PENDING withdrawal: above zero, at least the minimum, within the balance. */
    private synchronized Object withdraw(Backend.Req req) throws Exception {
        BigDecimal amount;
        try {
            amount = new BigDecimal(req.text("amount")).setScale(2, java.math.RoundingMode.HALF_UP);
        } catch (Exception notNumber) {
            throw Backend.refuse("请输入正确的金额");
        }
        JSONObject rules = backend.seed.getJSONObject("withdrawRules");
        if (amount.signum() <= 0) throw Backend.refuse("请输入正确的金额");
        if (amount.compareTo(new BigDecimal(rules.getString("minimumAmount"))) < 0) throw Backend.refuse("单次至少提现 ¥" + rules.getString("minimumAmount"));
        if (amount.compareTo(new BigDecimal(rules.getString("maximumAmount"))) > 0) throw Backend.refuse("单次最多提现 ¥" + rules.getString("maximumAmount"));
        if (req.text("account").isEmpty()) throw Backend.refuse("请填写收款账户");
        backend.wallet(req.user, amount.negate(), "提现");
        req.user.put("withdrawing", new BigDecimal(req.user.getString("withdrawing")).add(amount).toPlainString());
        JSONObject withdrawal = new JSONObject().put("id", backend.nextId()).put("userId", req.user.getLong("id"))
                .put("amount", amount.toPlainString()).put("account", req.text("account")).put("status", "PENDING").put("createdAt", Backend.now());
        withdrawals.put(withdrawal);
        return withdrawal;
    }

    private synchronized Object apply(Backend.Req req) throws Exception {
        String name = req.text("realName"), number = req.text("documentNo");
        if (name.length() < 2) throw Backend.refuse("请填写真实姓名");
        if (!backend.seed.getJSONArray("documentTypes").toString().contains("\"" + req.text("documentType") + "\"")) throw Backend.refuse("请选择证件类型");
        if ("ID_CARD".equals(req.text("documentType")) ? !number.matches("\\d{17}[\\dXx]") : number.length() < 6) throw Backend.refuse("证件号码格式不正确");
        if (!req.text("phone").matches("1\\d{10}")) throw Backend.refuse("请填写 11 位手机号");
        for (int i = 0; i < applications.length(); i++) {
            JSONObject earlier = applications.getJSONObject(i);
            if (earlier.getLong("userId") == req.user.getLong("id") && "PENDING".equals(earlier.getString("status"))) throw Backend.refuse("认证申请正在审核中");
        }
        JSONObject application = new JSONObject().put("id", backend.nextId()).put("userId", req.user.getLong("id")).put("realName", name)
                .put("documentType", req.text("documentType")).put("documentNoMasked", number.substring(0, 2) + "****" + number.substring(number.length() - 2))
                .put("phone", req.text("phone")).put("status", "PENDING").put("createdAt", Backend.now());
        applications.put(application);
        return application;
    }

    private synchronized Object lists(JSONObject user) throws Exception {
        JSONArray people = new JSONArray();
        JSONArray follows = user.getJSONArray("follows");
        for (int i = 0; i < follows.length(); i++) {
            JSONObject other = backend.users.get(follows.getLong(i));
            people.put(new JSONObject().put("userId", other.getLong("id")).put("name", backend.social.title(user, other)));
        }
        return new JSONObject().put("FOOTPRINT", user.getJSONArray("footprints")).put("FAVORITE", user.getJSONArray("favorites"))
                .put("FOLLOW", follows).put("people", people);
    }

    private synchronized Object footprint(Backend.Req req) throws Exception {
        long id = backend.mall.product(req.id(0)).getLong("id");
        JSONArray prints = req.user.getJSONArray("footprints"), next = new JSONArray().put(id);
        for (int i = 0; i < prints.length() && next.length() < 40; i++) if (prints.getLong(i) != id) next.put(prints.getLong(i));
        req.user.put("footprints", next);
        return new JSONObject().put("productId", id);
    }

    private synchronized Object favorite(Backend.Req req) throws Exception {
        long id = backend.mall.product(req.id(0)).getLong("id");
        JSONArray favorites = req.user.getJSONArray("favorites"), next = new JSONArray();
        boolean had = Backend.has(favorites, id);
        if (!had) next.put(id);
        for (int i = 0; i < favorites.length(); i++) if (favorites.getLong(i) != id) next.put(favorites.getLong(i));
        req.user.put("favorites", next);
        return new JSONObject().put("productId", id).put("favorite", !had);
    }

    /** Binds the WeChat account the auth code stands for; there is no WeChat service here to ask. */
    private synchronized Object bind(Backend.Req req) throws Exception {
        String code = req.text("code");
        if (code.isEmpty()) throw Backend.refuse("微信授权失败，请重试");
        req.user.put("wechatBound", true).put("wechatOpenId", "wx-" + Integer.toHexString(code.hashCode()));
        return new JSONObject().put("wechatBound", true);
    }
}
