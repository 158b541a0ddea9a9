/*
 * Builds the back control used by screens: a 32dp tinted circle holding the back mark, centered
 * inside a larger click target that carries the only accessible label.
 */
package com.solvizo.sharepoints;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

/** Navigation controls shared across screens. */
final class AppNavigation {

    /** Back button with a 44dp touch target; the inner mark is hidden from accessibility. */
    static FrameLayout back(Context context, NativeDesign design, View.OnClickListener listener) {
        FrameLayout target = new FrameLayout(context);
        // A 44dp minimum touch area around the 32dp circle lets taps just outside the visible
        // circle still count.
        target.setMinimumWidth(design.dp(44));
        target.setMinimumHeight(design.dp(44));
        FrameLayout circle = new FrameLayout(context);
        circle.setBackground(design.solid(0xFFFFF0EB, 16, 0xFFFFE2D8, 1));
        ImageView mark = new ImageView(context);
        mark.setImageResource(R.drawable.ic_app_back);
        mark.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        circle.addView(mark, new FrameLayout.LayoutParams(design.dp(20), design.dp(20), Gravity.CENTER));
        // Both inner views are hidden from accessibility, so screen readers announce one element
        // with the target's description.
        circle.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        target.addView(circle, new FrameLayout.LayoutParams(design.dp(32), design.dp(32), Gravity.CENTER));
        target.setContentDescription("返回");
        // Click wiring goes through design.bindClick rather than a direct setOnClickListener.
        design.bindClick(target, listener);
        return target;
    }
}
