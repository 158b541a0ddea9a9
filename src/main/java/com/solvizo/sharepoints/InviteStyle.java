/*
 * Holds a shared color palette and a painter for the warm paper background. paper draws, in order,
 * a diagonal base gradient, a soft radial glow near the top-right, a translucent curved band, the
 * band's edge line, and a staggered dash texture. It changes the caller's paint and leaves it in
 * fill style with no shader and the texture color set.
 */
package com.solvizo.sharepoints;

import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RadialGradient;
import android.graphics.Shader;

final class InviteStyle {
    static final int ACCENT = 0xFF9A3D3C, CARD = 0xFFFFFCF7, GOLD = 0xFF6D5034, INK = 0xFF493C3A,
            MUTED = 0xFF776760, PAPER = 0xFFF7F0EA;

    static void paper(Canvas canvas, Paint paint, float width, float height) {
        paint.setStyle(Paint.Style.FILL);
        paint.setShader(new LinearGradient(0, 0, width, height, new int[]{PAPER, 0xFFFFFBF3, 0xFFF3EBE3},
                new float[]{0, .48f, 1}, Shader.TileMode.CLAMP));
        canvas.drawRect(0, 0, width, height, paint);
        paint.setShader(null);
        paint.setShader(new RadialGradient(width * .94f, height * .12f, width * .9f,
                0x65E7C9BE, 0x00E7C9BE, Shader.TileMode.CLAMP));
        canvas.drawRect(0, 0, width, height, paint);
        paint.setShader(null);

        Path stream = new Path();
        stream.moveTo(width * .66f, 0);
        // The band closes through points at 1.2 times the width, past the right edge, so it fills
        // to the edge with no gap.
        stream.cubicTo(width * .34f, height * .22f, width * 1.03f, height * .34f, width * .68f, height * .62f);
        stream.lineTo(width * 1.2f, height * .62f);
        stream.lineTo(width * 1.2f, 0);
        stream.close();
        paint.setShader(new LinearGradient(width * .6f, 0, width, height * .36f,
                0x55FFFFFF, 0x08C8AD88, Shader.TileMode.CLAMP));
        canvas.drawPath(stream, paint);
        paint.setShader(null);

        Path line = new Path();
        line.moveTo(width * .66f, 0);
        line.cubicTo(width * .34f, height * .22f, width * 1.03f, height * .34f, width * .68f, height * .62f);
        paint.setStyle(Paint.Style.STROKE);
        // At least 0.6 thick; at width 360, 360/750 = 0.48, so 0.6 is used.
        paint.setStrokeWidth(Math.max(.6f, width / 750f));
        paint.setColor(0x36BBA27F);
        canvas.drawPath(line, paint);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(0x07896950);
        // Faint staggered dash texture across the paper
        float step = Math.max(5f, width / 86f);
        // With width 360 and height 418, step is max(5, 4.19) = 5, which gives 84 rows by 72
        // columns. Odd rows shift right by 0.45 of a step, and each dash is 0.28 of a step wide.
        for (int row = 0; row < height / step; row++) {
            for (int col = 0; col < width / step; col++) {
                float x = col * step + (row % 2) * step * .45f;
                float y = row * step;
                canvas.drawRect(x, y, x + step * .28f, y + Math.max(.35f, width / 1700f), paint);
            }
        }
    }
}
