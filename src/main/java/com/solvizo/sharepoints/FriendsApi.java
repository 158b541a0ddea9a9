package com.solvizo.sharepoints;

import org.json.JSONArray;
import org.json.JSONObject;

/** The friends chat on the backend: sessions, one conversation's messages, sending, recall and reading. */
final class FriendsApi {
    private FriendsApi() {
    }

    /** Every conversation of the signed-in user, each with its peer or group, last message and unread count. */
    static JSONArray fetchSessions(ApiClient api) throws Exception {
        return api.getArray("/api/app/social/chat/sessions");
    }

    /** A media path the backend gave, as a URL on the same host; "" when there is none. */
    static String resolveMediaUrl(ApiClient api, String raw) {
        if (raw == null || raw.isEmpty() || "null".equals(raw)) return "";
        if (raw.startsWith("http://") || raw.startsWith("https://")) return raw;
        return api.baseUrl() + (raw.startsWith("/") ? "" : "/") + raw;
    }

    /** Opens a conversation with a user (groupNo "") or a group: its title, avatar and members. */
    static JSONObject open(ApiClient api, long peer, String groupNo) throws Exception {
        return api.post("/api/app/social/chat/sessions/open", conversation(peer, groupNo));
    }

    /** The conversation's messages, oldest first, in the shape FriendsLightUi.messageRow reads. */
    static JSONArray messages(ApiClient api, long account, long peer, String groupNo) throws Exception {
        JSONArray server = api.getArray("/api/app/social/chat/messages?peerUserId=" + peer + "&groupNo=" + groupNo);
        JSONArray out = new JSONArray();
        for (int i = 0; i < server.length(); i++) out.put(message(server.getJSONObject(i), account));
        return out;
    }

    static JSONObject send(ApiClient api, long peer, String groupNo, JSONObject body) throws Exception {
        JSONObject payload = conversation(peer, groupNo);
        for (java.util.Iterator<String> keys = body.keys(); keys.hasNext(); ) {
            String key = keys.next();
            payload.put(key, body.get(key));
        }
        return api.post("/api/app/social/chat/messages", payload);
    }

    static JSONObject recall(ApiClient api, String messageId) throws Exception {
        return api.post("/api/app/social/chat/messages/" + messageId + "/recall", new JSONObject());
    }

    static JSONObject markRead(ApiClient api, long peer, String groupNo) throws Exception {
        return api.post("/api/app/social/chat/read", conversation(peer, groupNo));
    }

    private static JSONObject conversation(long peer, String groupNo) throws Exception {
        return new JSONObject().put("peerUserId", peer).put("groupNo", groupNo);
    }

    /** A backend message as a bubble: id as text, fromMe, lowercase type, epoch-millisecond time. */
    static JSONObject message(JSONObject server, long account) throws org.json.JSONException {
        JSONObject message = new JSONObject()
                .put("id", String.valueOf(server.getLong("id")))
                .put("fromMe", server.getLong("senderId") == account)
                .put("type", server.optString("type", "TEXT").toLowerCase())
                .put("text", server.optString("text"))
                .put("time", server.getLong("createdAt"))
                .put("senderName", server.optString("senderName"))
                .put("senderAvatar", server.optString("senderAvatar"))
                .put("revoked", server.optBoolean("revoked"));
        for (String key : new String[] {"mediaUrl", "fileName", "mimeType"}) if (server.has(key)) message.put(key, server.getString(key));
        if (server.has("fileSize")) message.put("fileSize", server.getLong("fileSize"));
        if (server.has("voiceSec")) message.put("voiceSec", server.getInt("voiceSec"));
        if (message.getBoolean("revoked")) message.put("text", message.getBoolean("fromMe") ? "你撤回了一条消息" : "对方撤回了一条消息");
        return message;
    }
}
