// Part of the backend stand-in (see Backend.java): friends, group chats and the chat messages
// between users, with read cursors and the notification feed the app polls.
package com.solvizo.backend;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public final class SocialArea implements Backend.Area {
    private final Backend backend;
    /** Friendships: {userId, friendId, remark}, one row each way. */
    public final JSONArray friends = new JSONArray();
    /** Groups: {groupNo, name, ownerId, members[]}. */
    public final JSONArray groups = new JSONArray();
    /** Chat messages of every conversation, oldest first. */
    public final JSONArray messages = new JSONArray();
    /** The last message id each user has read in each conversation ("userId|key"). */
    private final Map<String, Long> read = new HashMap<>();

    SocialArea(Backend backend) {
        this.backend = backend;
        backend.on("GET", "/api/app/social/chat/sessions", true, req -> sessions(req.user));
        backend.on("POST", "/api/app/social/chat/sessions/open", true, this::open);
        backend.on("GET", "/api/app/social/chat/messages", true, this::list);
        backend.on("POST", "/api/app/social/chat/messages", true, this::send);
        backend.on("POST", "/api/app/social/chat/messages/{}/recall", true, this::recall);
        backend.on("POST", "/api/app/social/chat/read", true, this::markRead);
        backend.on("GET", "/api/app/social/chat/notification-feed", true, this::feed);
    }

    /** Seeds friendships, groups and first messages from the seed, by phone. */
    void seed() throws Exception {
        JSONArray pairs = backend.seed.optJSONArray("friends");
        for (int i = 0; pairs != null && i < pairs.length(); i++) {
            befriend(byPhone(pairs.getJSONArray(i).getString(0)), byPhone(pairs.getJSONArray(i).getString(1)));
        }
        JSONArray seeded = backend.seed.optJSONArray("groups");
        for (int i = 0; seeded != null && i < seeded.length(); i++) {
            JSONObject group = seeded.getJSONObject(i);
            JSONArray members = new JSONArray();
            for (int j = 0; j < group.getJSONArray("members").length(); j++) members.put(byPhone(group.getJSONArray("members").getString(j)).getLong("id"));
            group(group.getString("name"), byPhone(group.getString("owner")).getLong("id"), members);
        }
        JSONArray chats = backend.seed.optJSONArray("chats");
        for (int i = 0; chats != null && i < chats.length(); i++) {
            JSONObject chat = chats.getJSONObject(i);
            JSONObject body = new JSONObject().put("type", "TEXT").put("text", chat.getString("text"));
            if (chat.has("group")) body.put("groupNo", groupByName(chat.getString("group")).getString("groupNo"));
            else body.put("peerUserId", byPhone(chat.getString("to")).getLong("id"));
            post(byPhone(chat.getString("from")), body);
        }
    }

    JSONObject byPhone(String phone) throws Exception {
        for (JSONObject user : backend.users.values()) if (user.getString("phone").equals(phone)) return user;
        throw Backend.refuse("用户不存在");
    }

    private JSONObject groupByName(String name) throws Exception {
        for (int i = 0; i < groups.length(); i++) if (groups.getJSONObject(i).getString("name").equals(name)) return groups.getJSONObject(i);
        throw Backend.refuse("群聊不存在");
    }

    synchronized void befriend(JSONObject a, JSONObject b) throws Exception {
        if (friendship(a.getLong("id"), b.getLong("id")) != null) return;
        friends.put(new JSONObject().put("userId", a.getLong("id")).put("friendId", b.getLong("id")).put("remark", ""));
        friends.put(new JSONObject().put("userId", b.getLong("id")).put("friendId", a.getLong("id")).put("remark", ""));
    }

    JSONObject friendship(long userId, long friendId) throws Exception {
        for (int i = 0; i < friends.length(); i++) {
            JSONObject row = friends.getJSONObject(i);
            if (row.getLong("userId") == userId && row.getLong("friendId") == friendId) return row;
        }
        return null;
    }

    synchronized JSONObject group(String name, long ownerId, JSONArray members) throws Exception {
        long id = backend.nextId();
        JSONObject group = new JSONObject().put("groupNo", "G" + id).put("name", name).put("ownerId", ownerId).put("members", members);
        groups.put(group);
        return group;
    }

    JSONObject group(String groupNo, JSONObject user) throws Exception {
        for (int i = 0; i < groups.length(); i++) {
            JSONObject group = groups.getJSONObject(i);
            if (group.getString("groupNo").equals(groupNo)) {
                if (!Backend.has(group.getJSONArray("members"), user.getLong("id"))) throw Backend.refuse("你不在该群聊中");
                return group;
            }
        }
        throw Backend.refuse("群聊不存在");
    }

    /** What this user calls the other: the remark, else the nickname, else the masked phone. */
    String title(JSONObject user, JSONObject other) throws Exception {
        JSONObject friendship = friendship(user.getLong("id"), other.getLong("id"));
        if (friendship != null && !friendship.optString("remark").isEmpty()) return friendship.getString("remark");
        return other.optString("nickname").isEmpty() ? Backend.mask(other.getString("phone")) : other.getString("nickname");
    }

    JSONArray members(JSONObject group, JSONObject viewer) throws Exception {
        JSONArray out = new JSONArray();
        JSONArray ids = group.getJSONArray("members");
        for (int i = 0; i < ids.length(); i++) {
            JSONObject member = backend.users.get(ids.getLong(i));
            out.put(new JSONObject().put("userId", member.getLong("id")).put("name", title(viewer, member)).put("avatar", member.optString("avatar")));
        }
        return out;
    }

    private static String key(long userId, long peer, String groupNo) {
        return groupNo.isEmpty() ? "p:" + Math.min(userId, peer) + ":" + Math.max(userId, peer) : "g:" + groupNo;
    }

    private static String key(JSONObject message) throws Exception {
        return message.getString("conversation");
    }

    /** The conversation the request names, checked for this user: a friend's or a group's. */
    private String conversation(JSONObject user, long peer, String groupNo) throws Exception {
        if (!groupNo.isEmpty()) group(groupNo, user);
        else if (backend.users.get(peer) == null || peer == user.getLong("id")) throw Backend.refuse("聊天对象不存在");
        return key(user.getLong("id"), peer, groupNo);
    }

    // ---- sessions ----

    private synchronized JSONArray sessions(JSONObject user) throws Exception {
        long me = user.getLong("id");
        Map<String, JSONObject> latest = new HashMap<>();
        for (int i = 0; i < messages.length(); i++) {
            JSONObject message = messages.getJSONObject(i);
            if (visible(message, me)) latest.put(key(message), message);
        }
        JSONArray out = new JSONArray();
        for (JSONObject last : latest.values()) {
            String groupNo = last.getString("groupNo");
            long peer = groupNo.isEmpty() ? (last.getLong("senderId") == me ? last.getLong("peerUserId") : last.getLong("senderId")) : 0;
            int unread = 0;
            long cursor = read.getOrDefault(me + "|" + key(last), 0L);
            for (int i = 0; i < messages.length(); i++) {
                JSONObject message = messages.getJSONObject(i);
                if (key(message).equals(key(last)) && message.getLong("id") > cursor && message.getLong("senderId") != me) unread++;
            }
            JSONObject session = new JSONObject().put("peerUserId", peer).put("groupNo", groupNo).put("sysType", "")
                    .put("lastMessageId", last.getLong("id")).put("lastSenderId", last.getLong("senderId")).put("unread", unread)
                    .put("preview", preview(last)).put("time", last.getLong("createdAt"));
            if (groupNo.isEmpty()) {
                JSONObject other = backend.users.get(peer);
                session.put("name", title(user, other)).put("avatar", other.optString("avatar"));
            } else {
                JSONObject group = group(groupNo, user);
                session.put("name", group.getString("name")).put("members", members(group, user));
            }
            out.put(session);
        }
        return out;
    }

    private boolean visible(JSONObject message, long me) throws Exception {
        String groupNo = message.getString("groupNo");
        if (!groupNo.isEmpty()) {
            for (int i = 0; i < groups.length(); i++) {
                JSONObject group = groups.getJSONObject(i);
                if (group.getString("groupNo").equals(groupNo)) return Backend.has(group.getJSONArray("members"), me);
            }
            return false;
        }
        return message.getLong("senderId") == me || message.getLong("peerUserId") == me;
    }

    static String preview(JSONObject message) throws Exception {
        if (message.optBoolean("revoked")) return "撤回了一条消息";
        switch (message.getString("type")) {
            case "VOICE": return "[语音]";
            case "IMAGE": return "[图片]";
            case "FILE": return "[文件] " + message.optString("fileName");
            default: return message.optString("text");
        }
    }

    private synchronized Object open(Backend.Req req) throws Exception {
        long peer = req.body.optLong("peerUserId");
        String groupNo = req.text("groupNo");
        conversation(req.user, peer, groupNo);
        if (!groupNo.isEmpty()) {
            JSONObject group = group(groupNo, req.user);
            return new JSONObject().put("peerUserId", 0).put("groupNo", groupNo).put("name", group.getString("name"))
                    .put("members", members(group, req.user));
        }
        JSONObject other = backend.users.get(peer);
        return new JSONObject().put("peerUserId", peer).put("groupNo", "").put("name", title(req.user, other))
                .put("avatar", other.optString("avatar")).put("isFriend", friendship(req.user.getLong("id"), peer) != null);
    }

    // ---- messages ----

    private synchronized Object list(Backend.Req req) throws Exception {
        long peer = req.query("peerUserId").isEmpty() ? 0 : Long.parseLong(req.query("peerUserId"));
        String key = conversation(req.user, peer, req.query("groupNo"));
        long after = req.query("after").isEmpty() ? 0 : Long.parseLong(req.query("after"));
        JSONArray out = new JSONArray();
        for (int i = 0; i < messages.length(); i++) {
            JSONObject message = messages.getJSONObject(i);
            if (key(message).equals(key) && message.getLong("id") > after) out.put(message);
        }
        return out;
    }

    private synchronized Object send(Backend.Req req) throws Exception {
        return post(req.user, req.body);
    }

    synchronized JSONObject post(JSONObject user, JSONObject body) throws Exception {
        long peer = body.optLong("peerUserId");
        String groupNo = body.optString("groupNo", "");
        String key = conversation(user, peer, groupNo);
        String type = body.optString("type", "TEXT").toUpperCase();
        String text = body.optString("text", "").trim();
        if ("TEXT".equals(type) && text.isEmpty()) throw Backend.refuse("消息不能为空");
        if (!"TEXT".equals(type) && !body.optString("mediaUrl").startsWith("/uploads/")) throw Backend.refuse("请先上传文件");
        JSONObject message = new JSONObject().put("id", backend.nextId()).put("conversation", key)
                .put("senderId", user.getLong("id")).put("senderName", user.optString("nickname"))
                .put("senderAvatar", user.optString("avatar")).put("peerUserId", groupNo.isEmpty() ? peer : 0).put("groupNo", groupNo)
                .put("type", type).put("text", text).put("createdAt", System.currentTimeMillis()).put("revoked", false);
        for (String field : new String[] {"mediaUrl", "fileName", "mimeType"}) if (body.has(field)) message.put(field, body.getString(field));
        if (body.has("fileSize")) message.put("fileSize", body.getLong("fileSize"));
        if (body.has("voiceSec")) message.put("voiceSec", Math.max(1, body.getInt("voiceSec")));
        messages.put(message);
        read.put(user.getLong("id") + "|" + key, message.getLong("id"));
        return message;
    }

    private synchronized Object recall(Backend.Req req) throws Exception {
        for (int i = 0; i < messages.length(); i++) {
            JSONObject message = messages.getJSONObject(i);
            if (message.getLong("id") != req.id(0)) continue;
            if (message.getLong("senderId") != req.user.getLong("id")) throw Backend.refuse("只能撤回自己的消息");
            if (System.currentTimeMillis() - message.getLong("createdAt") > 120_000) throw Backend.refuse("超过 2 分钟的消息不能撤回");
            return message.put("revoked", true);
        }
        throw Backend.refuse("消息不存在");
    }

    private synchronized Object markRead(Backend.Req req) throws Exception {
        String key = conversation(req.user, req.body.optLong("peerUserId"), req.text("groupNo"));
        long last = 0;
        for (int i = 0; i < messages.length(); i++) if (key(messages.getJSONObject(i)).equals(key)) last = messages.getJSONObject(i).getLong("id");
        read.put(req.user.getLong("id") + "|" + key, last);
        return new JSONObject().put("lastReadId", last);
    }

    /** Messages to the user after the cursor; a negative cursor only learns where the feed stands. */
    private synchronized Object feed(Backend.Req req) throws Exception {
        long after = req.query("after").isEmpty() ? -1 : Long.parseLong(req.query("after"));
        long me = req.user.getLong("id");
        JSONArray items = new JSONArray();
        long cursor = Math.max(after, 0);
        for (int i = 0; i < messages.length(); i++) {
            JSONObject message = messages.getJSONObject(i);
            if (!visible(message, me) || message.getLong("senderId") == me) continue;
            cursor = Math.max(cursor, message.getLong("id"));
            if (after < 0 || message.getLong("id") <= after) continue;
            String groupNo = message.getString("groupNo");
            JSONObject sender = backend.users.get(message.getLong("senderId"));
            items.put(new JSONObject().put("id", message.getLong("id")).put("groupNo", groupNo)
                    .put("peerUserId", groupNo.isEmpty() ? sender.getLong("id") : 0)
                    .put("name", groupNo.isEmpty() ? title(req.user, sender) : group(groupNo, req.user).getString("name"))
                    .put("preview", (groupNo.isEmpty() ? "" : title(req.user, sender) + "：") + preview(message)));
        }
        return new JSONObject().put("items", items).put("cursor", cursor);
    }

    @Override
    public void snapshot(JSONObject user, JSONObject data) {
    }
}
