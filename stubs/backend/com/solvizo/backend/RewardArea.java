// Part of the backend stand-in (see Backend.java): the task center, invitations and growth campaigns.
// Ads are an ad service that can't be had here: no ad is ever counted as watched.
package com.solvizo.backend;

import java.math.BigDecimal;
import java.time.LocalDateTime;
import java.time.temporal.ChronoUnit;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public final class RewardArea implements Backend.Area {
    private final Backend backend;
    /** Task grants, each {userId, taskId, date}. */
    private final JSONArray grants = new JSONArray();
    /** When each user was first seen today, for the online-time tiers. */
    private final Map<Long, LocalDateTime> online = new HashMap<>();

    RewardArea(Backend backend) {
        this.backend = backend;
        backend.on("POST", "/api/app/tasks/{}/claim", true, this::claim);
    }

    private JSONObject task(long id) throws Exception {
        JSONArray tasks = backend.seed.getJSONArray("tasks");
        for (int i = 0; i < tasks.length(); i++) if (tasks.getJSONObject(i).getLong("id") == id) return tasks.getJSONObject(i);
        throw Backend.refuse("任务不存在");
    }

    /** Completions today: a sign-in, a friend registered with the user's code; never an ad. */
    private int completed(JSONObject user, JSONObject task) throws Exception {
        String today = Backend.today();
        switch (task.getString("taskType")) {
            case "SIGN_IN":
                return user.getJSONArray("signInDates").toString().contains("\"" + today + "\"") ? 1 : 0;
            case "INVITE":
                int count = 0;
                for (JSONObject other : backend.users.values()) {
                    if (other.getLong("invitedBy") == user.getLong("id") && other.getString("registeredAt").startsWith(today)) count++;
                }
                return count;
            default:
                return 0;
        }
    }

    private int granted(JSONObject user, long taskId) throws Exception {
        int count = 0;
        for (int i = 0; i < grants.length(); i++) {
            JSONObject grant = grants.getJSONObject(i);
            if (grant.getLong("userId") == user.getLong("id") && grant.getLong("taskId") == taskId
                    && grant.getString("date").equals(Backend.today())) count++;
        }
        return count;
    }

    private synchronized Object claim(Backend.Req req) throws Exception {
        JSONObject task = task(req.id(0));
        if ("SIGN_IN".equals(task.getString("taskType"))) throw Backend.refuse("签到奖励请在每日签到领取");
        int granted = granted(req.user, task.getLong("id"));
        if (granted >= task.getInt("dailyLimit")) throw Backend.refuse("今日奖励已领取");
        if (completed(req.user, task) <= granted) throw Backend.refuse("任务尚未完成");
        grants.put(new JSONObject().put("userId", req.user.getLong("id")).put("taskId", task.getLong("id")).put("date", Backend.today()));
        backend.points(req.user, task.getLong("rewardPoints"), "TASK", task.getString("title"), task.getString("taskNo"));
        return new JSONObject().put("taskId", task.getLong("id")).put("title", task.getString("title"))
                .put("points", task.getLong("rewardPoints")).put("balance", req.user.getLong("points"));
    }

    @Override
    public synchronized void snapshot(JSONObject user, JSONObject data) throws Exception {
        JSONArray tasks = backend.seed.getJSONArray("tasks");
        JSONArray rows = new JSONArray();
        for (int i = 0; i < tasks.length(); i++) {
            JSONObject task = tasks.getJSONObject(i);
            rows.put(new JSONObject().put("taskId", task.getLong("id"))
                    .put("completedCount", completed(user, task)).put("grantedCount", granted(user, task.getLong("id"))));
        }
        LocalDateTime now = LocalDateTime.now(Backend.ZONE);
        LocalDateTime since = online.get(user.getLong("id"));
        if (since == null || !since.toLocalDate().equals(now.toLocalDate())) online.put(user.getLong("id"), since = now);
        data.put("rewardProgress", new JSONObject().put("date", Backend.today()).put("tasks", rows)
                .put("pendingProofs", new JSONArray()).put("verifiedAds", 0)
                .put("adReceipt", new JSONObject().put("completedCount", 0).put("levelReward", 0))
                .put("onlineMinutes", ChronoUnit.MINUTES.between(since, now)));
        data.put("onlineRewardRule", backend.seed.getJSONObject("onlineRewardRule"));
        data.put("adLevelRules", backend.seed.getJSONArray("adLevelRules"));
        data.put("memberProfile", new JSONObject().put("adLevel", 1).put("vipLevel", 0).put("adTasksToday", 0));
        // Invitations: everyone who registered with the user's code.
        JSONArray invites = new JSONArray();
        for (JSONObject other : backend.users.values()) {
            if (other.getLong("invitedBy") != user.getLong("id")) continue;
            invites.put(new JSONObject().put("nickname", Backend.mask(other.getString("phone")))
                    .put("registeredAt", other.getString("registeredAt"))
                    .put("validStatus", "VERIFIED".equals(other.optString("realNameStatus")) ? "VALID" : "PENDING"));
        }
        data.put("invites", invites);
        long earned = 0;
        JSONArray ledger = user.getJSONArray("pointsLedger");
        for (int i = 0; i < ledger.length(); i++) {
            if ("INVITE".equals(ledger.getJSONObject(i).optString("bizType"))) earned += ledger.getJSONObject(i).getLong("amount");
        }
        data.put("invitationRewards", new JSONObject().put("rules", backend.seed.getJSONObject("invitationRewards"))
                .put("earnedPoints", earned).put("records", invites).put("total", invites.length()));
        // Growth campaigns: the group one is always on; the newcomer one for the first validDays.
        JSONObject campaigns = backend.seed.getJSONObject("growthCampaigns");
        JSONObject group = new JSONObject(campaigns.getJSONObject("group").toString()).put("enabled", true);
        JSONObject newcomer = new JSONObject(campaigns.getJSONObject("newcomer").toString());
        LocalDateTime registered = LocalDateTime.parse(user.getString("registeredAt"), Backend.STAMP);
        LocalDateTime expires = registered.plusDays(newcomer.getInt("validDays"));
        JSONObject first = null;
        for (int i = 0; i < backend.home.draws.length() && first == null; i++) {
            if (backend.home.draws.getJSONObject(i).getLong("userId") == user.getLong("id")) first = backend.home.draws.getJSONObject(i);
        }
        boolean drew = first != null;
        newcomer.put("enabled", now.isBefore(expires)).put("eligible", !drew).put("expiresAt", expires.format(Backend.STAMP))
                .put("status", drew ? "PARTICIPATED" : "ELIGIBLE");
        // The first draw, within validDays and at the campaign's drawAmount, earns bonusAmount, pending until unlocked.
        if (drew && LocalDateTime.parse(first.getString("createdAt"), Backend.STAMP).isBefore(expires)
                && new BigDecimal(newcomer.getString("drawAmount")).compareTo(
                        BigDecimal.valueOf(backend.home.campaign(first.getLong("campaignId")).getLong("drawPrice"))) == 0) {
            newcomer.put("bonusSettlement", new JSONObject().put("status", "PENDING").put("pendingAmount", newcomer.getString("bonusAmount")));
        }
        data.put("growthCampaigns", new JSONObject().put("group", group).put("newcomer", newcomer));
    }
}
