// Part of the backend stand-in (see Backend.java): the home tab's daily sign-in, lottery, activities
// and message center.
package com.solvizo.backend;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public final class HomeArea implements Backend.Area {
    private final Backend backend;
    /** Every draw of every user, oldest first. */
    public final JSONArray draws = new JSONArray();
    /** Every user's messages, each with its userId. */
    public final JSONArray messages = new JSONArray();
    private final java.util.Map<Long, Set<Long>> claims = new java.util.HashMap<>();

    HomeArea(Backend backend) {
        this.backend = backend;
        backend.on("POST", "/api/app/sign-in", true, this::signIn);
        backend.on("POST", "/api/app/lottery/draw", true, this::draw);
        backend.on("GET", "/api/app/lottery/winners", true, this::winners);
        backend.on("GET", "/api/app/lottery/draws", true, req -> mine(draws, req.user));
        backend.on("POST", "/api/app/activities/{}/claim", true, this::claim);
        backend.on("POST", "/api/app/messages/{}/read", true, this::read);
        backend.on("GET", "/api/app/messages", true, req -> Backend.reversed(mine(messages, req.user)));
    }

    @Override
    public void welcome(JSONObject user) throws Exception {
        JSONArray templates = backend.seed.optJSONArray("messages");
        for (int i = 0; templates != null && i < templates.length(); i++) {
            message(user.getLong("id"), templates.getJSONObject(i));
        }
    }

    /** Gives the user a message built from the template (title, content, type, bizType). */
    synchronized void message(long userId, JSONObject template) throws Exception {
        messages.put(new JSONObject(template.toString()).put("id", backend.nextId()).put("userId", userId)
                .put("readFlag", false).put("createdAt", Backend.now()));
    }

    @Override
    public synchronized void snapshot(JSONObject user, JSONObject data) throws Exception {
        data.put("tasks", backend.seed.optJSONArray("tasks"));
        data.put("signInDates", user.getJSONArray("signInDates"));
        JSONArray campaigns = new JSONArray();
        JSONArray seeded = backend.seed.optJSONArray("lotteryCampaigns");
        for (int i = 0; seeded != null && i < seeded.length(); i++) {
            JSONObject campaign = new JSONObject(seeded.getJSONObject(i).toString());
            campaign.put("remainingToday", campaign.getInt("dailyLimit") - drawsToday(user, campaign.getLong("id")));
            campaigns.put(campaign);
        }
        data.put("lotteryCampaigns", campaigns);
        data.put("activities", activities(user));
        data.put("messages", Backend.reversed(mine(messages, user)));
        data.put("promos", backend.seed.optJSONArray("promos"));
        data.put("earnings", Backend.reversed(backend.earnings));
        data.put("notice", backend.seed.optString("notice"));
    }

    private static JSONArray mine(JSONArray rows, JSONObject user) throws Exception {
        JSONArray out = new JSONArray();
        for (int i = 0; i < rows.length(); i++) {
            if (rows.getJSONObject(i).getLong("userId") == user.getLong("id")) out.put(rows.getJSONObject(i));
        }
        return out;
    }

    // ---- daily sign-in ----

    private synchronized Object signIn(Backend.Req req) throws Exception {
        String today = Backend.today();
        JSONArray dates = req.user.getJSONArray("signInDates");
        for (int i = 0; i < dates.length(); i++) {
            if (today.equals(dates.getString(i))) throw Backend.refuse("今日已签到，明天再来");
        }
        JSONObject task = backend.seed.getJSONArray("tasks").getJSONObject(0);
        long reward = task.getLong("rewardPoints");
        dates.put(today);
        backend.points(req.user, reward, "SIGN_IN", "每日签到", task.getString("taskNo"));
        int streak = 0;
        for (LocalDate day = LocalDate.parse(today); contains(dates, day.toString()); day = day.minusDays(1)) streak++;
        return new JSONObject().put("date", today).put("points", reward).put("streak", streak)
                .put("balance", req.user.getLong("points"));
    }

    private static boolean contains(JSONArray values, String value) {
        for (int i = 0; i < values.length(); i++) if (value.equals(values.optString(i))) return true;
        return false;
    }

    // ---- lottery ----

    JSONObject campaign(long id) throws Exception {
        JSONArray campaigns = backend.seed.getJSONArray("lotteryCampaigns");
        for (int i = 0; i < campaigns.length(); i++) {
            if (campaigns.getJSONObject(i).getLong("id") == id) return campaigns.getJSONObject(i);
        }
        throw Backend.refuse("抽奖活动不存在");
    }

    private int drawsToday(JSONObject user, long campaignId) throws Exception {
        int count = 0;
        for (int i = 0; i < draws.length(); i++) {
            JSONObject draw = draws.getJSONObject(i);
            if (draw.getLong("userId") == user.getLong("id") && draw.getLong("campaignId") == campaignId
                    && draw.getString("createdAt").startsWith(Backend.today())) count++;
        }
        return count;
    }

    private synchronized Object draw(Backend.Req req) throws Exception {
        JSONObject campaign = campaign(req.body.optLong("campaignId"));
        int remaining = campaign.getInt("dailyLimit") - drawsToday(req.user, campaign.getLong("id"));
        if (remaining <= 0) throw Backend.refuse("今日抽奖次数已用完");
        JSONArray prizes = campaign.getJSONArray("prizes");
        backend.points(req.user, -campaign.getLong("drawPrice"), "LOTTERY", "幸运抽奖", String.valueOf(campaign.getLong("id")));
        int total = 0;
        for (int i = 0; i < prizes.length(); i++) total += prizes.getJSONObject(i).getInt("weight");
        int roll = backend.random.nextInt(total);
        JSONObject prize = prizes.getJSONObject(0);
        for (int i = 0; i < prizes.length(); i++) {
            prize = prizes.getJSONObject(i);
            roll -= prize.getInt("weight");
            if (roll < 0) break;
        }
        String type = prize.getString("rewardType");
        JSONObject draw = new JSONObject().put("id", backend.nextId()).put("userId", req.user.getLong("id"))
                .put("campaignId", campaign.getLong("id")).put("slotIndex", prize.getInt("slotIndex"))
                .put("prizeName", prize.getString("name")).put("prizeIconUrl", prize.optString("iconUrl"))
                .put("winner", !"NONE".equals(type)).put("rewardType", type)
                .put("rewardAmount", prize.getString("amount")).put("createdAt", Backend.now())
                .put("displayName", nameOf(req.user));
        draw.put("drawNo", "LD" + draw.getLong("id"));
        switch (type) {
            case "POINTS":
                backend.points(req.user, Long.parseLong(prize.getString("amount")), "LOTTERY", "抽奖奖品", draw.getString("drawNo"));
                break;
            case "CASH":
                backend.wallet(req.user, new BigDecimal(prize.getString("amount")), "抽奖红包");
                break;
            case "COUPON":
                req.user.put("couponBalance", new BigDecimal(req.user.getString("couponBalance"))
                        .add(new BigDecimal(prize.getString("amount"))).setScale(2).toPlainString());
                break;
            case "PHYSICAL":
                draw.put("fulfillmentStatus", "WAIT_ADDRESS");
                break;
            default:
                draw.put("rewardAmount", "0");
        }
        draws.put(draw);
        return new JSONObject(draw.toString()).put("remainingToday", remaining - 1);
    }

    private static String nameOf(JSONObject user) {
        String nickname = user.optString("nickname");
        return nickname.isEmpty() ? Backend.mask(user.optString("phone")) : nickname.charAt(0) + "**";
    }

    private synchronized Object winners(Backend.Req req) throws Exception {
        long campaignId = Long.parseLong(req.query("campaignId"));
        JSONArray out = new JSONArray();
        for (int i = draws.length() - 1; i >= 0 && out.length() < 20; i--) {
            JSONObject draw = draws.getJSONObject(i);
            if (draw.getLong("campaignId") == campaignId && draw.getBoolean("winner")) {
                out.put(new JSONObject().put("displayName", draw.getString("displayName"))
                        .put("prizeName", draw.getString("prizeName")).put("source", "DRAW"));
            }
        }
        return out;
    }

    // ---- activities ----

    private JSONArray activities(JSONObject user) throws Exception {
        JSONArray out = new JSONArray();
        JSONArray seeded = backend.seed.optJSONArray("activities");
        LocalDate today = LocalDate.parse(Backend.today());
        for (int i = 0; seeded != null && i < seeded.length(); i++) {
            JSONObject activity = new JSONObject(seeded.getJSONObject(i).toString());
            long id = activity.getLong("id");
            Set<Long> claimed = claims.getOrDefault(id, new HashSet<>());
            boolean claimable = activity.has("rewardPoints");
            activity.put("startsAt", today.atStartOfDay().format(Backend.STAMP))
                    .put("endsAt", today.plusDays(activity.optInt("days", 30)).atStartOfDay().format(Backend.STAMP))
                    .put("claimable", claimable)
                    .put("claimed", claimed.contains(user.getLong("id")));
            if (claimable) {
                activity.put("claimState", claimed.contains(user.getLong("id")) ? "CLAIMED"
                        : claimed.size() >= activity.getInt("stock") ? "SOLD_OUT" : "OPEN");
            }
            out.put(activity);
        }
        return out;
    }

    private synchronized Object claim(Backend.Req req) throws Exception {
        long id = req.id(0);
        JSONArray seeded = backend.seed.optJSONArray("activities");
        for (int i = 0; seeded != null && i < seeded.length(); i++) {
            JSONObject activity = seeded.getJSONObject(i);
            if (activity.getLong("id") != id) continue;
            if (!activity.has("rewardPoints")) throw Backend.refuse("该活动暂不可领取");
            Set<Long> claimed = claims.computeIfAbsent(id, key -> new HashSet<>());
            if (claimed.contains(req.user.getLong("id"))) throw Backend.refuse("你已领取过该活动奖励");
            if (claimed.size() >= activity.getInt("stock")) throw Backend.refuse("奖励已领完");
            claimed.add(req.user.getLong("id"));
            backend.points(req.user, activity.getLong("rewardPoints"), "ACTIVITY", activity.getString("title"), "ACT" + id);
            return new JSONObject().put("activityId", id).put("points", activity.getLong("rewardPoints"))
                    .put("title", activity.getString("title"));
        }
        throw Backend.refuse("活动不存在");
    }

    // ---- message center ----

    private synchronized Object read(Backend.Req req) throws Exception {
        long id = req.id(0);
        for (int i = 0; i < messages.length(); i++) {
            JSONObject message = messages.getJSONObject(i);
            if (message.getLong("id") == id && message.getLong("userId") == req.user.getLong("id")) {
                message.put("readFlag", true);
                return message;
            }
        }
        throw Backend.refuse("消息不存在");
    }
}
