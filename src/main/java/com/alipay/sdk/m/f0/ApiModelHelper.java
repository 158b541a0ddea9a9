/*
 * Wraps two Android platform calls as static helpers: one builds a touch-delegate info from a map,
 * the other sets the content MIME types an editor accepts.
 */
package com.alipay.sdk.m.f0;

import android.view.accessibility.AccessibilityNodeInfo;
import android.view.inputmethod.EditorInfo;

import java.util.Map;

public final class ApiModelHelper {
    public static AccessibilityNodeInfo.TouchDelegateInfo createTouchDelegateInfo(Map delegates) {
        return new AccessibilityNodeInfo.TouchDelegateInfo(delegates);
    }

    public static void setContentMimeTypes(EditorInfo outAttrs, String[] mimeTypes) {
        outAttrs.contentMimeTypes = mimeTypes;
    }
}
