/*
 * Renders an invitation poster: a paper background from InviteStyle, headline text, a rotated
 * ribbon ornament, and a white card holding a QR code of the given url with the invite code below
 * it. All drawing happens in a fixed 360x418 design space that drawPoster scales to the target
 * size. onDraw renders once into a cached bitmap, which is recycled on size change or detach.
 * export renders the same layout off-screen at 1080x1253. The QR bitmap is a static cache shared
 * by every instance, rebuilt only when the url changes and guarded by the class lock.
 */
package com.solvizo.sharepoints;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.view.View;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;

import java.util.EnumMap;
import java.util.Map;

final class InvitePosterView extends View {
    /**
     * Shared across all instances and reassigned under the class lock, so views built with the
     * same url reuse one 640-pixel bitmap.
     */
    private static Bitmap cachedQr;
    private static String cachedUrl = "";
    private final Bitmap qr;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final String code;
    private Bitmap poster;

    InvitePosterView(Context context, String url, String code) {
        super(context);
        this.code = code;
        synchronized (InvitePosterView.class) {
            // Rebuilds when there is no cache yet or the url differs; a null url throws a
            // NullPointerException here.
            if (cachedQr == null || !url.equals(cachedUrl)) {
                cachedQr = qr(url, 640);
                cachedUrl = url;
            }
            // The instance keeps its own reference, so a later view with another url replaces the
            // cache without changing this view's QR.
            qr = cachedQr;
        }
        setContentDescription("初源序邀请海报，邀请码 " + code + "，微信或浏览器扫码即可打开邀请下载页");
    }

    /**
     * Encodes with a 4-module quiet zone, medium error correction and UTF-8 text, then maps each
     * matrix cell to a dark pixel or a white pixel. Any encoder failure is rethrown as
     * IllegalArgumentException with the cause attached.
     */
    static Bitmap qr(String url, int size) {
        try {
            Map<EncodeHintType, Object> hints = new EnumMap<>(EncodeHintType.class);
            hints.put(EncodeHintType.MARGIN, 4);
            hints.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.M);
            hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
            BitMatrix matrix = new QRCodeWriter().encode(url, BarcodeFormat.QR_CODE, size, size, hints);
            int[] pixels = new int[size * size];
            for (int y = 0; y < size; y++) {
                // Row-major indexing: for size 640, cell (x=3, y=2) lands at 2*640+3 = 1283.
                for (int x = 0; x < size; x++) pixels[y * size + x] = matrix.get(x, y) ? 0xFF322A25 : 0xFFFFFFFF;
            }
            Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
            bitmap.setPixels(pixels, 0, size, 0, 0, size, size);
            return bitmap;
        } catch (Exception error) {
            throw new IllegalArgumentException("邀请二维码生成失败", error);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        // Height follows width at the 418/360 design ratio and ignores the height spec; a width of
        // 360 gives round(417.6) = 418.
        setMeasuredDimension(width, Math.round(width * 1.16f));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Bitmap.createBitmap throws for zero or negative sizes, so drawing is skipped until
        // layout has given a real size.
        if (getWidth() <= 0 || getHeight() <= 0) return;
        // The poster is built lazily once per size; later frames only blit the cached bitmap.
        if (poster == null) {
            poster = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
            drawPoster(new Canvas(poster), getWidth(), getHeight());
        }
        canvas.drawBitmap(poster, 0, 0, paint);
    }

    /**
     * Recycling frees the pixel memory, and nulling the field makes the next onDraw rebuild the
     * poster.
     */
    private void clearPoster() {
        if (poster != null) {
            poster.recycle();
            poster = null;
        }
    }

    @Override
    protected void onSizeChanged(int width, int height, int oldw, int oldh) {
        super.onSizeChanged(width, height, oldw, oldh);
        // The cached poster was drawn for the old size, so it is dropped and rebuilt at the new
        // size on the next draw.
        clearPoster();
    }

    @Override
    protected void onDetachedFromWindow() {
        clearPoster();
        super.onDetachedFromWindow();
    }

    Bitmap export() {
        // 1080*1.16 = 1252.8 rounds to 1253, which keeps the on-screen aspect. The bitmap is
        // independent of the view's cache, so export works before layout, and the caller owns the
        // result.
        Bitmap bitmap = Bitmap.createBitmap(1080, 1253, Bitmap.Config.ARGB_8888);
        drawPoster(new Canvas(bitmap), 1080, 1253);
        return bitmap;
    }

    private void text(Canvas canvas, String value, float x, float y, float size, int color, boolean bold) {
        // Clears any gradient left by earlier drawing so the text takes a flat color.
        paint.setShader(null);
        paint.setColor(color);
        paint.setTextSize(size);
        paint.setTypeface(Typeface.create(bold ? "sans-serif-medium" : "sans-serif", bold ? Typeface.BOLD : Typeface.NORMAL));
        canvas.drawText(value, x, y, paint);
    }

    /**
     * Scaling maps design units to pixels; for example, 1080 wide gives a factor of 3. The outer
     * save and restore undo the scale. The inner pair limits the rounded clip to the background,
     * so the border strokes are not clipped.
     */
    private void drawPoster(Canvas canvas, int width, int height) {
        canvas.save();
        canvas.scale(width / 360f, height / 418f);
        Path outline = new Path();
        outline.addRoundRect(new RectF(1, 1, 359, 417), 24, 24, Path.Direction.CW);
        canvas.save();
        canvas.clipPath(outline);
        InviteStyle.paper(canvas, paint, 360, 418);
        paint.setShader(new LinearGradient(0, 0, 360, 210, 0x80FFFFFF, 0x00FFFFFF, Shader.TileMode.CLAMP));
        canvas.drawRect(0, 0, 360, 418, paint);
        paint.setShader(null);
        canvas.restore();
        // Two outlines are drawn: a warm outer border and a translucent white inner line inset by
        // 5 units.
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(0.8f);
        paint.setColor(0xFFDFCDB5);
        canvas.drawRoundRect(new RectF(1, 1, 359, 417), 24, 24, paint);
        paint.setStrokeWidth(0.7f);
        paint.setColor(0xDDFFFFFF);
        canvas.drawRoundRect(new RectF(6, 6, 354, 412), 20, 20, paint);
        paint.setStyle(Paint.Style.FILL);

        text(canvas, "初 源 序  ·  邀 请 礼 遇", 25, 39, 11, InviteStyle.GOLD, false);
        text(canvas, "好时光，", 25, 80, 29, 0xFF6B3E42, true);
        text(canvas, "值得与好友分享", 25, 119, 29, 0xFF6B3E42, true);
        text(canvas, "相伴发现好物，共享日常惊喜", 26, 145, 12, InviteStyle.MUTED, false);
        drawRibbon(canvas);

        // Soft layered shadow under the QR card
        for (int i = 5; i > 0; i--) {
            // Each pass adds a very faint layer, and the rectangles grow as i rises, so overlaps
            // darken toward the card. At i=5 the box spans 21.25,172.25 to 338.75,394.75, offset
            // downward from the card top at 168 so the shadow shows mostly below the card.
            paint.setColor(0x036D5140);
            canvas.drawRoundRect(new RectF(24 - i * .55f, 173 - i * .15f, 336 + i * .55f, 392 + i * .55f), 20, 20, paint);
        }
        paint.setColor(0xFFFFFFFF);
        canvas.drawRoundRect(new RectF(24, 168, 336, 389), 18, 18, paint);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(0.8f);
        paint.setColor(0xFFE9DFD2);
        canvas.drawRoundRect(new RectF(24, 168, 336, 389), 18, 18, paint);
        paint.setStyle(Paint.Style.FILL);
        // Filtering is turned off so the 640-pixel QR stays crisp-edged when scaled into the
        // 162-unit square. It is turned back on afterwards for other bitmaps.
        paint.setFilterBitmap(false);
        // The square spans 99 to 261, so its center is 180, the middle of the 360-unit width.
        canvas.drawBitmap(qr, null, new RectF(99, 175, 261, 337), paint);
        paint.setFilterBitmap(true);
        centered(canvas, "扫码开启初源序", 352, 13, InviteStyle.INK, true);
        centered(canvas, "邀请码  " + code, 375, 16, InviteStyle.ACCENT, true);
        canvas.restore();
    }

    /**
     * Draws a small gift-like ornament near the top-right, rotated -10 degrees about (309, 75): a
     * gradient box, a translucent lid band, a vertical strap, two bow loops stroked first with a
     * gradient and then with a thin highlight, and an oval knot. Save and restore contain the
     * rotation. Shader, style and cap are reset so later drawing is unaffected.
     */
    private void drawRibbon(Canvas canvas) {
        float cx = 310f;
        float cy = 75f;
        canvas.save();
        canvas.rotate(-10f, 309, cy);
        paint.setShader(new LinearGradient(286, 60, 337, 104, new int[]{
                0xFFFFFDF5, 0xFFEFDECB, 0xFFD7BAA0}, null, Shader.TileMode.CLAMP));
        canvas.drawRoundRect(new RectF(285, 66, 337, 105), 7, 7, paint);
        paint.setShader(null);
        paint.setColor(0x99FFFFFF);
        canvas.drawRoundRect(new RectF(284, cy - 13, 338, cy - 1), 4, 4, paint);
        paint.setShader(new LinearGradient(304, cy - 13, 316, cy - 13, new int[]{
                0xFFC69A65, 0xFFFFE5B5, 0xFFB78B55}, null, Shader.TileMode.CLAMP));
        canvas.drawRect(305, cy - 13, 316, 105, paint);
        paint.setShader(null);
        Path loop = new Path();
        loop.moveTo(cx, cy - 12);
        loop.cubicTo(276, cy - 17, 291, cy - 40, cx, cy - 12);
        loop.cubicTo(328, cy - 40, 348, cy - 16, cx, cy - 12);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(6);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setShader(new LinearGradient(287, cy - 31, 332, cy - 8, new int[]{
                0xFFE3BD86, 0xFFFFEDC8, 0xFFB88652}, null, Shader.TileMode.CLAMP));
        canvas.drawPath(loop, paint);
        paint.setShader(null);
        paint.setStrokeWidth(0.65f);
        paint.setColor(0xFFFFF3DC);
        canvas.drawPath(loop, paint);
        paint.setStyle(Paint.Style.FILL);
        paint.setStrokeCap(Paint.Cap.BUTT);
        paint.setColor(0xFFD2AA74);
        canvas.drawOval(new RectF(306, cy - 16, 315, cy - 8), paint);
        canvas.restore();
    }

    /**
     * The typeface and size are set before measuring so the width matches what text() then draws.
     * x = (360 - width) / 2 in design units; a 100-unit-wide string starts at 130.
     */
    private void centered(Canvas canvas, String value, float y, float size, int color, boolean bold) {
        paint.setTypeface(Typeface.create(bold ? "sans-serif-medium" : "sans-serif", bold ? Typeface.BOLD : Typeface.NORMAL));
        paint.setTextSize(size);
        text(canvas, value, (360 - paint.measureText(value)) / 2f, y, size, color, bold);
    }
}
