/*
 * Keeps the chat feature's local data in one private SharedPreferences file. It holds per-peer
 * message lists as JSON array strings, unread counters, comma-separated sets of pinned and hidden
 * peer ids, a moments feed, a wish list and three privacy flags. Each operation reads the stored
 * value, changes it in memory and writes it back with apply, so no data is held in fields between
 * calls. Message rows are built by newMessage, and recall, forward, preview, search and sorting
 * read them back through the same field names.
 */
package com.solvizo.sharepoints;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

final class FriendsStore {

    /**
     * Fixed negative peer ids, kept apart from the ids groupPeerId produces for ordinary hash
     * values, which lie at or below -100000.
     */
    static final long PEER_ASSISTANT = -1L;
    static final long PEER_SERVICE = -2L;

    /** 2 分钟内可撤回 */
    private static final long RECALL_WINDOW_MS = 2 * 60 * 1000L;

    private final SharedPreferences prefs;

    /**
     * One row of the session list. sortSessions orders rows by the pinned field, so the caller
     * must fill it in; it reads the last message time from the store by peerId.
     */
    static class SessionItem {
        long peerId;
        String name;
        String preview;
        String timeLabel;
        int unread;
        String groupNo;
        boolean pinned;
        ViewAction onClick;
        ViewAction onLongClick;

        interface ViewAction {
            void run();
        }
    }

    FriendsStore(Context context) {
        prefs = context.getSharedPreferences("friends_store", Context.MODE_PRIVATE);
    }

    /**
     * Derives a negative id from the group number's hash, e.g. a hash of -5 gives h = 5 and an id
     * of -100005. Every null or empty number shares -9999, and group numbers whose hashes have
     * equal magnitude get the same id.
     */
    static long groupPeerId(String groupNo) {
        if (groupNo == null || groupNo.isEmpty()) {
            return -9999L;
        }
        int h = Math.abs(groupNo.hashCode());
        return -h - 100000L;
    }

    String chatKey(long peerId) {
        // sessionCount and clearAllChats also match on the "chat_peer_" prefix.
        return "chat_peer_" + peerId;
    }

    // --- 会话列表 ---

    boolean isHidden(long peerId) {
        return hiddenSet().contains(peerId);
    }

    void showSession(long peerId) {
        Set<Long> hidden = hiddenSet();
        if (hidden.remove(peerId)) {
            saveHidden(hidden);
        }
    }

    void hideSession(long peerId) {
        Set<Long> hidden = hiddenSet();
        hidden.add(peerId);
        saveHidden(hidden);
        // Hiding deletes the stored history and zeroes the unread count. showSession later only
        // unhides the peer, so the chat comes back empty.
        prefs.edit().remove(chatKey(peerId)).apply();
        clearUnread(peerId);
    }

    boolean isPinned(long peerId) {
        return pinnedSet().contains(peerId);
    }

    void setPinned(long peerId, boolean pinned) {
        Set<Long> pins = pinnedSet();
        if (pinned) {
            pins.add(peerId);
        } else {
            pins.remove(peerId);
        }
        savePinned(pins);
    }

    int getUnread(long peerId) {
        return prefs.getInt("unread_" + peerId, 0);
    }

    void clearUnread(long peerId) {
        prefs.edit().putInt("unread_" + peerId, 0).apply();
    }

    void incrementUnread(long peerId) {
        // A missing counter reads as 0, so the first incoming message stores 1.
        prefs.edit().putInt("unread_" + peerId, getUnread(peerId) + 1).apply();
    }

    // --- 消息 ---

    JSONArray loadMessages(long peerId) {
        // A missing key reads as an empty array, and unparsable text also yields an empty array
        // rather than an error.
        String raw = prefs.getString(chatKey(peerId), "[]");
        try {
            return new JSONArray(raw);
        } catch (Exception e) {
            return new JSONArray();
        }
    }

    void saveMessages(long peerId, JSONArray messages) {
        prefs.edit().putString(chatKey(peerId), messages.toString()).apply();
    }

    void clearMessages(long peerId) {
        // Writes an empty array instead of removing the key, so the peer still counts in
        // sessionCount.
        prefs.edit().putString(chatKey(peerId), "[]").apply();
    }

    JSONObject appendText(long peerId, String text, boolean fromMe) {
        JSONArray list = loadMessages(peerId);
        JSONObject row = newMessage("text", text, fromMe, 0);
        list.put(row);
        saveMessages(peerId, list);
        if (!fromMe) {
            incrementUnread(peerId);
        }
        return row;
    }

    JSONObject appendVoice(long peerId, int seconds, boolean fromMe) {
        JSONArray list = loadMessages(peerId);
        // The text field holds a readable label with the length, e.g. 5 seconds gives "[语音] 5''",
        // while voiceSec keeps the raw number.
        JSONObject row = newMessage("voice", "[语音] " + seconds + "''", fromMe, seconds);
        list.put(row);
        saveMessages(peerId, list);
        if (!fromMe) {
            incrementUnread(peerId);
        }
        return row;
    }

    boolean recallMessage(long peerId, String messageId) {
        JSONArray list = loadMessages(peerId);
        // Scans from the newest row, and the first row with a matching id decides the result. A
        // message from the peer is refused, and so is one sent more than 120000 ms ago (e.g.
        // 150000 ms earlier).
        for (int i = list.length() - 1; i >= 0; i--) {
            JSONObject row = list.optJSONObject(i);
            if (row == null) {
                continue;
            }
            if (!messageId.equals(row.optString("id"))) {
                continue;
            }
            if (!row.optBoolean("fromMe", false)) {
                return false;
            }
            long sentAt = row.optLong("time", 0);
            if (System.currentTimeMillis() - sentAt > RECALL_WINDOW_MS) {
                return false;
            }
            try {
                // The row keeps its id, fromMe and time; only its text and type change. The
                // revoked flag makes lastPreview and forwardMessage treat the row as withdrawn.
                row.put("revoked", true);
                row.put("text", "你撤回了一条消息");
                row.put("type", "revoked");
            } catch (Exception ignored) {
            }
            saveMessages(peerId, list);
            return true;
        }
        return false;
    }

    boolean forwardMessage(long fromPeerId, String messageId, long toPeerId) {
        JSONArray list = loadMessages(fromPeerId);
        // Scans from the oldest row. The copy is appended as the user's own text with a prefix, so
        // it raises no unread count at the target. A voice message is forwarded as its text label.
        for (int i = 0; i < list.length(); i++) {
            JSONObject row = list.optJSONObject(i);
            if (row == null || !messageId.equals(row.optString("id"))) {
                continue;
            }
            if (row.optBoolean("revoked", false)) {
                return false;
            }
            String text = row.optString("text", "");
            appendText(toPeerId, "转发: " + text, true);
            return true;
        }
        return false;
    }

    String lastPreview(long peerId, String empty) {
        JSONArray list = loadMessages(peerId);
        // Uses the newest non-null row. Own messages get a "我: " prefix, and revoked ones get a
        // fixed notice chosen by who sent them. With no rows, the caller's empty text is returned.
        for (int i = list.length() - 1; i >= 0; i--) {
            JSONObject row = list.optJSONObject(i);
            if (row == null) {
                continue;
            }
            if (row.optBoolean("revoked", false)) {
                return row.optBoolean("fromMe", false) ? "你撤回了一条消息" : "对方撤回了一条消息";
            }
            String text = row.optString("text", empty);
            if (row.optBoolean("fromMe", false)) {
                return "我: " + text;
            }
            return text;
        }
        return empty;
    }

    long lastTime(long peerId) {
        JSONArray list = loadMessages(peerId);
        if (list.length() == 0) {
            return 0;
        }
        // Looks only at the final array slot; if that slot is not an object, the result is 0 even
        // when earlier rows exist.
        JSONObject row = list.optJSONObject(list.length() - 1);
        return row == null ? 0 : row.optLong("time", 0);
    }

    // --- 聊天内搜索 ---

    boolean matchesChatSearch(long peerId, String query) {
        // A null or empty query matches every chat. Otherwise the test is a case-insensitive
        // substring match over each row's text, revoked notices included, lowercased in the
        // default locale.
        if (query == null || query.isEmpty()) {
            return true;
        }
        String q = query.toLowerCase();
        JSONArray list = loadMessages(peerId);
        for (int i = 0; i < list.length(); i++) {
            JSONObject row = list.optJSONObject(i);
            if (row == null) {
                continue;
            }
            if (row.optString("text", "").toLowerCase().contains(q)) {
                return true;
            }
        }
        return false;
    }

    // --- 存储估算 ---

    int sessionCount() {
        int count = 0;
        // Counts stored chat keys, including chats cleared to an empty array; hidden chats drop
        // out because hideSession removes their key.
        for (String key : prefs.getAll().keySet()) {
            if (key != null && key.startsWith("chat_peer_")) {
                count++;
            }
        }
        return count;
    }

    long estimateStorageBytes() {
        long bytes = 0;
        // Adds up the character length of every string value in the file, whether chats, id sets,
        // moments or wishes; booleans and ints add nothing.
        for (String key : prefs.getAll().keySet()) {
            if (key == null) {
                continue;
            }
            Object value = prefs.getAll().get(key);
            if (value instanceof String) {
                bytes += ((String) value).length();
            }
        }
        return bytes;
    }

    void clearAllChats() {
        SharedPreferences.Editor editor = prefs.edit();
        // Removes every chat and unread key in one editor, then empties the hidden set so no peer
        // stays hidden. Pins, moments, wishes, privacy flags and the seed marker are kept.
        for (String key : prefs.getAll().keySet()) {
            if (key != null && key.startsWith("chat_peer_")) {
                editor.remove(key);
            }
            if (key != null && key.startsWith("unread_")) {
                editor.remove(key);
            }
        }
        editor.apply();
        saveHidden(new HashSet<>());
    }

    // --- 朋友圈 ---

    JSONArray loadMoments() {
        return loadArray("moments_feed");
    }

    void addMoment(String content) {
        JSONArray feed = loadMoments();
        JSONObject row = new JSONObject();
        try {
            // The id is "m" plus the current time in ms; toggleMomentLike later matches on this
            // id.
            row.put("id", "m" + System.currentTimeMillis());
            row.put("text", content);
            row.put("author", "我");
            row.put("time", System.currentTimeMillis());
            row.put("likes", 0);
            row.put("liked", false);
        } catch (Exception ignored) {
        }
        feed.put(row);
        saveArray("moments_feed", feed);
    }

    void toggleMomentLike(String momentId) {
        JSONArray feed = loadMoments();
        // Flips every row with this id and saves the feed even if none matched. For example, likes
        // 3 with liked false becomes 4 and true, and a second call brings it back to 3; the count
        // never goes below 0.
        for (int i = 0; i < feed.length(); i++) {
            JSONObject row = feed.optJSONObject(i);
            if (row == null || !momentId.equals(row.optString("id"))) {
                continue;
            }
            try {
                boolean liked = row.optBoolean("liked", false);
                row.put("liked", !liked);
                int likes = row.optInt("likes", 0);
                row.put("likes", Math.max(0, likes + (liked ? -1 : 1)));
            } catch (Exception ignored) {
            }
        }
        saveArray("moments_feed", feed);
    }

    // --- 许愿 ---

    JSONArray loadWishSquare() {
        return loadArray("wish_square");
    }

    void addWish(String content) {
        JSONArray wishes = loadWishSquare();
        JSONObject row = new JSONObject();
        try {
            row.put("id", "w" + System.currentTimeMillis());
            row.put("text", content);
            row.put("author", "匿名用户");
            row.put("time", System.currentTimeMillis());
            row.put("public", true);
        } catch (Exception ignored) {
        }
        wishes.put(row);
        saveArray("wish_square", wishes);
    }

    // --- 隐私设置 ---

    boolean allowStrangerAdd() {
        return prefs.getBoolean("friend_allow_stranger", true);
    }

    void setAllowStrangerAdd(boolean allow) {
        prefs.edit().putBoolean("friend_allow_stranger", allow).apply();
    }

    boolean allowMomentsComment() {
        return prefs.getBoolean("friend_moments_comment", true);
    }

    void setAllowMomentsComment(boolean allow) {
        prefs.edit().putBoolean("friend_moments_comment", allow).apply();
    }

    boolean showOnlineStatus() {
        return prefs.getBoolean("friend_show_online", true);
    }

    void setShowOnlineStatus(boolean show) {
        prefs.edit().putBoolean("friend_show_online", show).apply();
    }

    void ensureSeedData() {
        // Runs once per prefs file, because seed_done is set at the end and later calls return at
        // once. The two wishes are added on that first run, while the welcome moment is added only
        // when the feed is empty and is dated 86400000 ms (one day) earlier.
        if (prefs.getBoolean("seed_done", false)) {
            return;
        }
        addWish("愿平台越来越好，积分兑换更顺畅！");
        addWish("希望今年贡献值分红顺利发放。");
        JSONArray moments = loadMoments();
        if (moments.length() == 0) {
            JSONObject row = new JSONObject();
            try {
                row.put("id", "m_seed");
                row.put("text", "欢迎来到星禾汇，邀请好友一起参与积分活动。");
                row.put("author", "星禾汇官方");
                row.put("time", System.currentTimeMillis() - 86400000L);
                row.put("likes", 3);
                row.put("liked", false);
            } catch (Exception ignored) {
            }
            moments.put(row);
            saveArray("moments_feed", moments);
        }
        prefs.edit().putBoolean("seed_done", true).apply();
    }

    List<SessionItem> sortSessions(List<SessionItem> sessions) {
        // Puts pinned sessions first, then orders by last message time, newest first; each
        // comparison reloads and parses both chats through lastTime. The list is sorted in place
        // and the same instance is returned.
        Collections.sort(sessions, new Comparator<SessionItem>() {
            @Override
            public int compare(SessionItem a, SessionItem b) {
                if (a.pinned != b.pinned) {
                    return a.pinned ? -1 : 1;
                }
                return Long.compare(lastTime(b.peerId), lastTime(a.peerId));
            }
        });
        return sessions;
    }

    private JSONObject newMessage(String type, String text, boolean fromMe, int voiceSec) {
        JSONObject row = new JSONObject();
        try {
            // The id joins the current millisecond with a random number from 0 to 999; voiceSec is
            // 0 for text messages.
            row.put("id", "msg_" + System.currentTimeMillis() + "_" + (int) (Math.random() * 1000));
            row.put("type", type);
            row.put("text", text);
            row.put("fromMe", fromMe);
            row.put("time", System.currentTimeMillis());
            row.put("revoked", false);
            row.put("voiceSec", voiceSec);
        } catch (Exception ignored) {
        }
        return row;
    }

    private JSONArray loadArray(String key) {
        try {
            return new JSONArray(prefs.getString(key, "[]"));
        } catch (Exception e) {
            return new JSONArray();
        }
    }

    private void saveArray(String key, JSONArray arr) {
        prefs.edit().putString(key, arr.toString()).apply();
    }

    private Set<Long> pinnedSet() {
        Set<Long> pins = new HashSet<>();
        // Parses the comma-separated id list: blank or non-numeric parts are skipped, and an empty
        // string gives an empty set.
        String csv = prefs.getString("pinned_peers", "");
        if (csv.isEmpty()) {
            return pins;
        }
        for (String part : csv.split(",")) {
            try {
                pins.add(Long.parseLong(part.trim()));
            } catch (Exception ignored) {
            }
        }
        return pins;
    }

    private void savePinned(Set<Long> pins) {
        prefs.edit().putString("pinned_peers", joinLongs(pins)).apply();
    }

    private Set<Long> hiddenSet() {
        Set<Long> hidden = new HashSet<>();
        String csv = prefs.getString("hidden_peers", "");
        if (csv.isEmpty()) {
            return hidden;
        }
        for (String part : csv.split(",")) {
            try {
                hidden.add(Long.parseLong(part.trim()));
            } catch (Exception ignored) {
            }
        }
        return hidden;
    }

    private void saveHidden(Set<Long> hidden) {
        prefs.edit().putString("hidden_peers", joinLongs(hidden)).apply();
    }

    private String joinLongs(Set<Long> set) {
        // Order follows HashSet iteration, so the stored list has no meaningful order. An empty
        // set writes an empty string, which pinnedSet and hiddenSet read back as an empty set.
        StringBuilder sb = new StringBuilder();
        for (Long id : set) {
            if (sb.length() > 0) {
                sb.append(',');
            }
            sb.append(id);
        }
        return sb.toString();
    }
}
