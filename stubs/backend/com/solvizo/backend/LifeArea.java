// Part of the backend stand-in (see Backend.java): local-life posts (published after review), the
// mini-game list, game rewards and the shanhe challenge's runs and boards.
package com.solvizo.backend;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public final class LifeArea implements Backend.Area {
    private final Backend backend;
    /** Posts: {id, userId, category, title, body, city, district, address, images[], image, status, reviewRemark, time}. */
    public final JSONArray posts = new JSONArray();
    /** Claimed game rounds: roundBiz → points. */
    private final Map<String, Long> rounds = new HashMap<>();
    /** Shanhe runs: {runId, userId, province, rulesVersion, startedAt, score, finished}. */
    public final JSONArray runs = new JSONArray();
    private final Map<Long, String> provinces = new HashMap<>();

    LifeArea(Backend backend) {
        this.backend = backend;
        backend.on("GET", "/api/app/local-life/posts", true, req -> list(req.user, req.query("category")));
        backend.on("GET", "/api/app/local-life/posts/mine", true, req -> mine(req.user));
        backend.on("POST", "/api/app/local-life/posts", true, this::publish);
        backend.on("GET", "/api/app/games", true, req -> backend.seed.getJSONArray("games"));
        backend.on("POST", "/api/app/games/reward", true, this::reward);
        backend.on("GET", "/api/app/games/shanhe/profile", true, this::profile);
        backend.on("GET", "/api/app/games/shanhe/leaderboards", true, this::boards);
        backend.on("POST", "/api/app/games/shanhe/region", true, this::region);
        backend.on("POST", "/api/app/games/shanhe/runs", true, this::start);
        backend.on("POST", "/api/app/games/shanhe/finish", true, this::finish);
    }

    void seed() throws Exception {
        JSONArray seeded = backend.seed.optJSONArray("posts");
        for (int i = 0; seeded != null && i < seeded.length(); i++) {
            JSONObject post = new JSONObject(seeded.getJSONObject(i).toString());
            post.put("userId", backend.social.byPhone(post.getString("author")).getLong("id")).remove("author");
            store(post, "ONLINE");
        }
    }

    private JSONObject store(JSONObject post, String status) throws Exception {
        JSONArray images = post.optJSONArray("images") == null ? new JSONArray() : post.getJSONArray("images");
        post.put("id", backend.nextId()).put("images", images).put("image", images.length() > 0 ? images.getString(0) : "")
                .put("status", status).put("time", System.currentTimeMillis()).put("pinned", false);
        posts.put(post);
        return post;
    }

    private JSONObject shown(JSONObject post) throws Exception {
        JSONObject author = backend.users.get(post.getLong("userId"));
        return new JSONObject(post.toString()).put("authorName", Backend.ownName(author)).put("userNo", author.getString("inviteCode"));
    }

    /** The category's published posts, newest first. */
    private synchronized JSONArray list(JSONObject user, String category) throws Exception {
        JSONArray out = new JSONArray();
        for (int i = posts.length() - 1; i >= 0; i--) {
            JSONObject post = posts.getJSONObject(i);
            if ("ONLINE".equals(post.getString("status")) && (category.isEmpty() || category.equals(post.getString("category")))) out.put(shown(post));
        }
        return out;
    }

    private synchronized JSONArray mine(JSONObject user) throws Exception {
        JSONArray out = new JSONArray();
        for (int i = posts.length() - 1; i >= 0; i--) {
            if (posts.getJSONObject(i).getLong("userId") == user.getLong("id")) out.put(shown(posts.getJSONObject(i)));
        }
        return out;
    }

    /** A new post waits for review as PENDING; its photos must be uploads. */
    private synchronized Object publish(Backend.Req req) throws Exception {
        for (String key : new String[] {"category", "title", "body", "city"}) {
            if (req.text(key).isEmpty()) throw Backend.refuse("请填写完整的发布信息");
        }
        JSONArray images = req.body.optJSONArray("images") == null ? new JSONArray() : req.body.getJSONArray("images");
        for (int i = 0; i < images.length(); i++) {
            if (!images.getString(i).startsWith("/uploads/") || !backend.uploads.containsKey(images.getString(i))) throw Backend.refuse("图片未上传成功");
        }
        JSONObject post = new JSONObject().put("userId", req.user.getLong("id"));
        for (String key : new String[] {"category", "title", "body", "city", "district", "address"}) post.put(key, req.text(key));
        post.put("images", images);
        return shown(store(post, "PENDING"));
    }

    /** Reviews a post, as the platform would: ONLINE, REJECTED with a remark, or OFFLINE. */
    public synchronized void review(long postId, String status, String remark) throws Exception {
        for (int i = 0; i < posts.length(); i++) {
            if (posts.getJSONObject(i).getLong("id") == postId) posts.getJSONObject(i).put("status", status).put("reviewRemark", remark);
        }
    }

    // ---- games ----

    /** A round's reward, once per roundBiz: a point per ten score, up to the cap. */
    private synchronized Object reward(Backend.Req req) throws Exception {
        String round = req.text("roundBiz");
        if (!round.startsWith("MINI-")) throw Backend.refuse("无效的游戏局");
        if (rounds.containsKey(round)) throw Backend.refuse("本局奖励已领取");
        JSONObject rule = backend.seed.getJSONObject("gameReward");
        long points = Math.min(rule.getLong("maxPoints"), Math.max(0, req.body.optLong("score")) / 10 * rule.getLong("pointsPerTen"));
        rounds.put(round, points);
        if (points > 0) backend.points(req.user, points, "GAME", "小游戏奖励", round);
        return new JSONObject().put("roundBiz", round).put("points", points).put("balance", req.user.getLong("points"));
    }

    private String province(JSONObject user) throws Exception {
        return provinces.getOrDefault(user.getLong("id"), "");
    }

    private synchronized Object profile(Backend.Req req) throws Exception {
        long best = 0;
        int count = 0;
        for (int i = 0; i < runs.length(); i++) {
            JSONObject run = runs.getJSONObject(i);
            if (run.getLong("userId") == req.user.getLong("id") && run.getBoolean("finished")) {
                best = Math.max(best, run.getLong("score"));
                count++;
            }
        }
        return new JSONObject().put("nickname", req.user.optString("nickname")).put("province", province(req.user))
                .put("bestScore", best).put("runs", count).put("provinces", backend.seed.getJSONArray("shanheProvinces"))
                .put("rulesVersion", Integer.parseInt(req.query("rulesVersion").isEmpty() ? "1" : req.query("rulesVersion")));
    }

    private synchronized Object region(Backend.Req req) throws Exception {
        String province = req.text("province");
        if (!backend.seed.getJSONArray("shanheProvinces").toString().contains("\"" + province + "\"")) throw Backend.refuse("请选择有效的省份");
        provinces.put(req.user.getLong("id"), province);
        return new JSONObject().put("province", province);
    }

    private synchronized Object start(Backend.Req req) throws Exception {
        if (province(req.user).isEmpty()) throw Backend.refuse("请先选择代表的省份");
        JSONObject run = new JSONObject().put("runId", "R" + backend.nextId()).put("userId", req.user.getLong("id"))
                .put("province", province(req.user)).put("rulesVersion", req.body.optInt("rulesVersion", 1))
                .put("startedAt", System.currentTimeMillis()).put("score", 0).put("finished", false);
        runs.put(run);
        return new JSONObject().put("runId", run.getString("runId")).put("province", run.getString("province")).put("seconds", 30);
    }

    /** Scores a run once; gives the best score and the rank on the province's board. */
    private synchronized Object finish(Backend.Req req) throws Exception {
        for (int i = 0; i < runs.length(); i++) {
            JSONObject run = runs.getJSONObject(i);
            if (!run.getString("runId").equals(req.text("runId")) || run.getLong("userId") != req.user.getLong("id")) continue;
            if (run.getBoolean("finished")) throw Backend.refuse("本局已结算");
            run.put("score", Math.max(0, req.body.optLong("score"))).put("finished", true);
            JSONArray board = board(run.getString("province"));
            int rank = 0;
            for (int j = 0; j < board.length(); j++) if (board.getJSONObject(j).getLong("userId") == req.user.getLong("id")) rank = j + 1;
            return new JSONObject().put("runId", run.getString("runId")).put("score", run.getLong("score")).put("rank", rank)
                    .put("province", run.getString("province"));
        }
        throw Backend.refuse("对局不存在");
    }

    /** Each player's best finished score in the province, highest first. */
    private JSONArray board(String province) throws Exception {
        Map<Long, Long> best = new HashMap<>();
        for (int i = 0; i < runs.length(); i++) {
            JSONObject run = runs.getJSONObject(i);
            if (run.getBoolean("finished") && run.getString("province").equals(province)) best.merge(run.getLong("userId"), run.getLong("score"), Math::max);
        }
        java.util.List<Map.Entry<Long, Long>> sorted = new java.util.ArrayList<>(best.entrySet());
        sorted.sort((a, b) -> Long.compare(b.getValue(), a.getValue()));
        JSONArray out = new JSONArray();
        for (Map.Entry<Long, Long> entry : sorted) {
            JSONObject user = backend.users.get(entry.getKey());
            out.put(new JSONObject().put("rank", out.length() + 1).put("userId", entry.getKey())
                    .put("name", user.optString("nickname").isEmpty() ? Backend.mask(user.getString("phone")) : user.getString("nickname"))
                    .put("score", entry.getValue()));
        }
        return out;
    }

    private synchronized Object boards(Backend.Req req) throws Exception {
        String province = req.query("province").isEmpty() ? province(req.user) : req.query("province");
        return new JSONObject().put("province", province).put("entries", board(province));
    }

    @Override
    public void snapshot(JSONObject user, JSONObject data) {
    }
}
