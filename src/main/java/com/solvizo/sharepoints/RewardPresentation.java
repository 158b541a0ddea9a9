/*
 * Reads reward progress JSON and task configuration to produce display states and point amounts.
 * daily supplies today's progress, row looks up a task's entry inside it, and taskState,
 * onlineTier, onlinePoints and adsClaimable read fields with opt defaults, so absent fields count
 * as zero or empty.
 */
package com.solvizo.sharepoints;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Calendar;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/** Derives reward task states and amounts from progress snapshots. */
final class RewardPresentation {
    /** Returns today's reward progress, or an empty object when the stored progress is from another day. */
    static JSONObject daily(AppData data) {
        JSONObject progress = data.object("rewardProgress");
        Calendar now = data.serverCalendar();
        // US locale keeps the digits ASCII, and one is added because Calendar months start at
        // zero, giving a zero-padded year-month-day string.
        String date = String.format(Locale.US, "%04d-%02d-%02d", now.get(Calendar.YEAR),
            now.get(Calendar.MONTH) + 1, now.get(Calendar.DAY_OF_MONTH));
        // A missing or different date yields a new empty object, so every count read from it is
        // zero.
        if (!date.equals(progress.optString("date"))) progress = new JSONObject();
        return progress;
    }

    /** Finds the row of the named array whose taskId matches. */
    static JSONObject row(JSONObject snapshot, String field, long taskId) {
        JSONArray rows = snapshot.optJSONArray(field);
        if (rows != null) for (int index = 0; index < rows.length(); index++) {
            JSONObject row = rows.optJSONObject(index);
            if (row != null && row.optLong("taskId") == taskId) return row;
        }
        // An empty object on no match lets callers read counts as zero without null checks.
        return new JSONObject();
    }

    static String taskState(JSONObject task, JSONObject progress, boolean signedToday,
                            AppData data) {
        // Checks run in this order: outside the window, sign-in already done today, granted count
        // at the daily limit, then a pending proof or completions at the limit; a limit below 1
        // counts as 1. With limit 2, granted 1 and completed 2, the review state is returned.
        if (!data.inRewardWindow(task, false)) return "待开放";
        if ("SIGN_IN".equals(task.optString("taskType")) && signedToday) return "已领取";
        int dailyLimit = Math.max(1, task.optInt("dailyLimit", 1));
        JSONObject taskProgress = row(progress, "tasks", task.optLong("id"));
        if (taskProgress.optInt("grantedCount") >= dailyLimit) return "已领取";
        JSONObject proof = row(progress, "pendingProofs", task.optLong("id"));
        if (proof.optInt("pendingCount") > 0 || taskProgress.optInt("completedCount") >= dailyLimit) {
            return "待审核";
        }
        return "待完成";
    }

    /** Picks the smallest tier above the minutes when future, otherwise the largest tier reached. */
    static JSONObject onlineTier(JSONArray tiers, int metricMinutes, boolean future) {
        JSONObject selected = null;
        for (int index = 0; index < tiers.length(); index++) {
            JSONObject candidate = tiers.optJSONObject(index);
            if (candidate == null) continue;
            int required = candidate.optInt("durationMinutes");
            // With tiers of 30, 60 and 120 minutes and 45 minutes reached, future picks 60 and
            // otherwise 30; equal durations keep the earlier tier, and null is returned when none
            // qualifies.
            if (future ? required > metricMinutes : required <= metricMinutes) {
                if (selected == null || (future ? required < selected.optInt("durationMinutes")
                    : required > selected.optInt("durationMinutes"))) selected = candidate;
            }
        }
        return selected;
    }

    /** Scales the tier's base points by a percentage multiplier, rounding half up. */
    static long onlinePoints(JSONObject tier, long currentMultiplier) {
        // basePoints 15 with multiplier 150 gives 2250 / 100 = 22.5, rounded to 23; a null tier
        // gives 0.
        if (tier == null) return 0;
        return BigDecimal.valueOf(tier.optLong("basePoints"))
            .multiply(BigDecimal.valueOf(currentMultiplier))
            .divide(BigDecimal.valueOf(100), 0, RoundingMode.HALF_UP).longValue();
    }

    static boolean adsClaimable(JSONObject progress, JSONObject rule) {
        JSONObject receipt = progress.optJSONObject("adReceipt");
        if (receipt == null) receipt = new JSONObject();
        int verified = progress.optInt("verifiedAds");
        // Claimable when more ads are verified than the receipt's completed count, or when at
        // least the daily count (minimum 1) is verified and the configured level reward exceeds
        // the one recorded; with 3 verified, 3 completed, daily count 3 and level rewards 5 versus
        // 0, only the second branch makes it true.
        return verified > receipt.optInt("completedCount")
            || verified > 0 && verified >= Math.max(1, rule.optInt("dailyTaskCount", 1))
            && rule.optDouble("dailyLevelReward") > receipt.optDouble("levelReward");
    }
}
