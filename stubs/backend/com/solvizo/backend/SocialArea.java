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
    /** Moments: {id, authorId, text, createdAt, likers[]}; wishes: {id, authorId, text, createdAt, supporters[]}. */
    public final JSONArray moments = new JSONArray();
    public final JSONArray wishes = new JSONArray();
    /** Calls: {id, callerId, calleeId, mediaType, status, createdAt}. */
    public final JSONArray calls = new JSONArray();

    SocialArea(Backend backend) {
        this.backend = backend;
        backend.on("GET", "/api/app/social/chat/sessions", true, req -> sessions(req.user));
        backend.on("POST", "/api/app/social/chat/sessions/open", true, this::open);
        backend.on("GET", "/api/app/social/chat/messages", true, this::list);
        backend.on("POST", "/api/app/social/chat/messages", true, this::send);
        backend.on("POST", "/api/app/social/chat/messages/{}/recall", true, this::recall);
        backend.on("POST", "/api/app/social/chat/read", true, this::markRead);
        backend.on("GET", "/api/app/social/chat/notification-feed", true, this::feed);
        backend.on("GET", "/api/app/social/friends", true, req -> contacts(req.user));
        backend.on("POST", "/api/app/social/friends", true, this::addFriend);
        backend.on("POST", "/api/app/social/friends/{}/remark", true, this::remark);
        backend.on("POST", "/api/app/social/groups", true, this::createGroup);
        backend.on("GET", "/api/app/social/moments", true, req -> moments(req.user));
        backend.on("POST", "/api/app/social/moments", true, req -> publish(moments, "likers", req));
        backend.on("POST", "/api/app/social/moments/{}/like", true, req -> toggle(moments, "likers", req));
        backend.on("GET", "/api/app/social/wishes", true, req -> wishes(req.user));
        backend.on("POST", "/api/app/social/wishes", true, req -> publish(wishes, "supporters", req));
        backend.on("POST", "/api/app/social/wishes/{}/support", true, req -> toggle(wishes, "supporters", req));
        backend.on("POST", "/api/app/social/calls", true, this::startCall);
        backend.on("GET", "/api/app/social/calls/incoming", true, this::incoming);
        backend.on("GET", "/api/app/social/calls/{}", true, req -> callView(call(req), req.user));
        backend.on("GET", "/api/app/social/calls/{}/credentials", true, this::credentials);
        backend.on("POST", "/api/app/social/calls/{}/{}", true, this::callAction);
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
        for (String[] kind : new String[][] {{"moments", "likers"}, {"wishes", "supporters"}}) {
            JSONArray rows = backend.seed.optJSONArray(kind[0]);
            for (int i = 0; rows != null && i < rows.length(); i++) {
                (kind[0].equals("moments") ? moments : wishes).put(new JSONObject().put("id", backend.nextId())
                        .put("authorId", byPhone(rows.getJSONObject(i).getString("author")).getLong("id"))
                        .put("text", rows.getJSONObject(i).getString("text")).put("createdAt", System.currentTimeMillis())
                        .put(kind[1], new JSONArray()));
            }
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

    public JSONObject friendship(long userId, long friendId) throws Exception {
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
        return Backend.ownName(other);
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
                .put("senderId", user.getLong("id")).put("senderName", Backend.ownName(user))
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

    // ---- contacts ----

    private synchronized JSONArray contacts(JSONObject user) throws Exception {
        JSONArray out = new JSONArray();
        for (int i = 0; i < friends.length(); i++) {
            JSONObject row = friends.getJSONObject(i);
            if (row.getLong("userId") != user.getLong("id")) continue;
            JSONObject friend = backend.users.get(row.getLong("friendId"));
            out.put(new JSONObject().put("userId", friend.getLong("id")).put("nickname", friend.optString("nickname"))
                    .put("phone", Backend.mask(friend.getString("phone"))).put("avatar", friend.optString("avatar"))
                    .put("remark", row.optString("remark")).put("name", title(user, friend))
                    .put("peerName", Backend.ownName(friend))
                    .put("requesterId", user.getLong("id")).put("receiverId", friend.getLong("id")));
        }
        return out;
    }

    private synchronized Object addFriend(Backend.Req req) throws Exception {
        String phone = req.text("phone");
        JSONObject other = null;
        for (JSONObject candidate : backend.users.values()) if (candidate.getString("phone").equals(phone)) other = candidate;
        if (other == null) throw Backend.refuse("没有找到该手机号的用户");
        if (other.getLong("id") == req.user.getLong("id")) throw Backend.refuse("不能添加自己为好友");
        if (friendship(req.user.getLong("id"), other.getLong("id")) != null) throw Backend.refuse("你们已经是好友了");
        befriend(req.user, other);
        return new JSONObject().put("userId", other.getLong("id")).put("name", title(req.user, other));
    }

    private synchronized Object remark(Backend.Req req) throws Exception {
        JSONObject row = friendship(req.user.getLong("id"), req.id(0));
        if (row == null) throw Backend.refuse("对方还不是你的好友");
        String remark = req.text("remark");
        if (remark.length() > 20) throw Backend.refuse("备注最多 20 个字");
        row.put("remark", remark);
        return new JSONObject().put("userId", req.id(0)).put("remark", remark).put("name", title(req.user, backend.users.get(req.id(0))));
    }

    /** A group of the user and the picked friends (at least two of them). */
    private synchronized Object createGroup(Backend.Req req) throws Exception {
        JSONArray picked = req.body.optJSONArray("memberIds");
        JSONArray members = new JSONArray().put(req.user.getLong("id"));
        for (int i = 0; picked != null && i < picked.length(); i++) {
            if (friendship(req.user.getLong("id"), picked.getLong(i)) == null) throw Backend.refuse("只能邀请好友进群");
            if (!Backend.has(members, picked.getLong(i))) members.put(picked.getLong(i));
        }
        if (members.length() < 3) throw Backend.refuse("至少选择 2 位好友");
        String name = req.text("name");
        JSONObject group = group(name.isEmpty() ? "群聊(" + members.length() + ")" : name, req.user.getLong("id"), members);
        post(req.user, new JSONObject().put("groupNo", group.getString("groupNo")).put("type", "TEXT")
                .put("text", title(req.user, req.user) + " 创建了群聊"));
        return new JSONObject(group.toString()).put("members", members(group, req.user));
    }

    // ---- moments and wishes ----

    private synchronized JSONArray feedOf(JSONArray rows, String people, String count, String mine, JSONObject user) throws Exception {
        JSONArray out = new JSONArray();
        for (int i = rows.length() - 1; i >= 0; i--) {
            JSONObject row = rows.getJSONObject(i);
            JSONObject author = backend.users.get(row.getLong("authorId"));
            out.put(new JSONObject().put("id", row.getLong("id")).put("text", row.getString("text"))
                    .put("author", title(user, author)).put("authorId", author.getLong("id")).put("avatar", author.optString("avatar"))
                    .put("time", row.getLong("createdAt")).put(count, row.getJSONArray(people).length())
                    .put(mine, Backend.has(row.getJSONArray(people), user.getLong("id"))));
        }
        return out;
    }

    private JSONArray moments(JSONObject user) throws Exception {
        return feedOf(moments, "likers", "likes", "liked", user);
    }

    private JSONArray wishes(JSONObject user) throws Exception {
        return feedOf(wishes, "supporters", "supportCount", "supported", user);
    }

    private synchronized Object publish(JSONArray rows, String people, Backend.Req req) throws Exception {
        String text = req.text("text");
        if (text.isEmpty()) throw Backend.refuse("请写点什么");
        if (text.length() > 200) throw Backend.refuse("最多 200 个字");
        JSONObject row = new JSONObject().put("id", backend.nextId()).put("authorId", req.user.getLong("id")).put("text", text)
                .put("createdAt", System.currentTimeMillis()).put(people, new JSONArray());
        rows.put(row);
        return row;
    }

    /** Adds or takes back the user's like (or support); gives the new state and count. */
    private synchronized Object toggle(JSONArray rows, String people, Backend.Req req) throws Exception {
        for (int i = 0; i < rows.length(); i++) {
            JSONObject row = rows.getJSONObject(i);
            if (row.getLong("id") != req.id(0)) continue;
            JSONArray who = row.getJSONArray(people);
            boolean on = !Backend.has(who, req.user.getLong("id"));
            if (on) who.put(req.user.getLong("id"));
            else for (int j = who.length() - 1; j >= 0; j--) if (who.getLong(j) == req.user.getLong("id")) who.remove(j);
            return new JSONObject().put("id", row.getLong("id")).put("active", on).put("count", who.length());
        }
        throw Backend.refuse("内容不存在");
    }

    // ---- calls ----

    private synchronized JSONObject call(Backend.Req req) throws Exception {
        for (int i = 0; i < calls.length(); i++) {
            JSONObject call = calls.getJSONObject(i);
            if (call.getString("id").equals(req.param(0))) {
                if (call.getLong("callerId") != req.user.getLong("id") && call.getLong("calleeId") != req.user.getLong("id")) break;
                // An unanswered call rings for 45 seconds.
                if ("RINGING".equals(call.getString("status")) && System.currentTimeMillis() - call.getLong("createdAt") > 45_000) {
                    call.put("status", "MISSED");
                }
                return call;
            }
        }
        throw Backend.refuse("通话不存在");
    }

    private JSONObject callView(JSONObject call, JSONObject viewer) throws Exception {
        JSONObject peer = backend.users.get(call.getLong(call.getLong("callerId") == viewer.getLong("id") ? "calleeId" : "callerId"));
        return new JSONObject(call.toString()).put("peerName", title(viewer, peer)).put("peerAvatar", peer.optString("avatar"));
    }

    private synchronized Object startCall(Backend.Req req) throws Exception {
        long callee = req.body.optLong("peerUserId");
        if (friendship(req.user.getLong("id"), callee) == null) throw Backend.refuse("只能与好友通话");
        String media = "VIDEO".equals(req.text("mediaType")) ? "VIDEO" : "VOICE";
        JSONObject call = new JSONObject().put("id", backend.hex(16)).put("callerId", req.user.getLong("id")).put("calleeId", callee)
                .put("mediaType", media).put("status", "RINGING").put("createdAt", System.currentTimeMillis());
        calls.put(call);
        return callView(call, req.user);
    }

    private synchronized Object incoming(Backend.Req req) throws Exception {
        for (int i = calls.length() - 1; i >= 0; i--) {
            JSONObject call = calls.getJSONObject(i);
            if (call.getLong("calleeId") == req.user.getLong("id") && "RINGING".equals(call.getString("status"))
                    && System.currentTimeMillis() - call.getLong("createdAt") <= 45_000) return callView(call, req.user);
        }
        return new JSONObject();
    }

    private synchronized Object credentials(Backend.Req req) throws Exception {
        JSONObject call = call(req);
        if (!"ACTIVE".equals(call.getString("status"))) throw Backend.refuse("通话未接通");
        byte[] bytes = new byte[12];
        backend.random.nextBytes(bytes);
        return new JSONObject().put("appId", "stand-in-rtc").put("channel", "call-" + call.getString("id"))
                .put("account", String.valueOf(req.user.getLong("id"))).put("token", java.util.Base64.getEncoder().encodeToString(bytes));
    }

    /** accept and reject are the callee's while it rings; end is either side's. */
    private synchronized Object callAction(Backend.Req req) throws Exception {
        JSONObject call = call(req);
        String action = req.param(1);
        boolean callee = call.getLong("calleeId") == req.user.getLong("id");
        String status = call.getString("status");
        switch (action) {
            case "accept":
                if (!callee || !"RINGING".equals(status)) throw Backend.refuse("通话已结束");
                call.put("status", "ACTIVE").put("acceptedAt", System.currentTimeMillis());
                break;
            case "reject":
                if (!callee || !"RINGING".equals(status)) throw Backend.refuse("通话已结束");
                call.put("status", "REJECTED");
                break;
            case "end":
                if ("RINGING".equals(status) || "ACTIVE".equals(status)) call.put("status", "ENDED").put("endedAt", System.currentTimeMillis());
                break;
            default:
                throw new Backend.Refused(404, "接口不存在");
        }
        return callView(call, req.user);
    }

    @Override
    public void snapshot(JSONObject user, JSONObject data) {
    }
}
