// Stand-in for Android-Image-Cropper (CropImageView): shows a bitmap with the centred crop window and crops to it.
package com.theartofdev.edmodo.cropper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.View;

public class CropImageView extends View {

    public enum Guidelines { OFF, ON_TOUCH, ON }

    private Bitmap bitmap;
    private int aspectX = 1;
    private int aspectY = 1;
    private boolean fixAspectRatio;
    private Guidelines guidelines = Guidelines.ON;
    private final Paint bitmapPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final Paint backgroundPaint = new Paint();
    private final Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint guidelinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public CropImageView(Context context) {
        super(context);
        backgroundPaint.setColor(Color.argb(119, 0, 0, 0));
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setStrokeWidth(3 * context.getResources().getDisplayMetrics().density);
        borderPaint.setColor(Color.WHITE);
        guidelinePaint.setStyle(Paint.Style.STROKE);
        guidelinePaint.setStrokeWidth(context.getResources().getDisplayMetrics().density);
        guidelinePaint.setColor(Color.WHITE);
    }

    public void setImageBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
        invalidate();
    }

    public void setAspectRatio(int aspectX, int aspectY) {
        this.aspectX = aspectX;
        this.aspectY = aspectY;
        invalidate();
    }

    public void setFixedAspectRatio(boolean fixAspectRatio) {
        this.fixAspectRatio = fixAspectRatio;
        invalidate();
    }

    public void setGuidelines(Guidelines guidelines) {
        this.guidelines = guidelines;
        invalidate();
    }

    public void setColors(int borderLineColor, int guidelinesColor, int backgroundColor) {
        borderPaint.setColor(borderLineColor);
        guidelinePaint.setColor(guidelinesColor);
        backgroundPaint.setColor(backgroundColor);
        invalidate();
    }

    /** The crop window in bitmap pixels: the largest centred rectangle of the aspect ratio. */
    public Rect getCropRect() {
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        if (!fixAspectRatio || aspectX <= 0 || aspectY <= 0) {
            return new Rect(0, 0, w, h);
        }
        int cw = w;
        int ch = (int) ((long) w * aspectY / aspectX);
        if (ch > h) {
            ch = h;
            cw = (int) ((long) h * aspectX / aspectY);
        }
        cw = Math.max(1, cw);
        ch = Math.max(1, ch);
        int left = (w - cw) / 2;
        int top = (h - ch) / 2;
        return new Rect(left, top, left + cw, top + ch);
    }

    public Bitmap getCroppedImage() {
        if (bitmap == null) {
            throw new IllegalStateException("No image to crop");
        }
        Rect r = getCropRect();
        return Bitmap.createBitmap(bitmap, r.left, r.top, r.width(), r.height());
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (bitmap == null || getWidth() == 0 || getHeight() == 0) return;
        float scale = Math.min((float) getWidth() / bitmap.getWidth(), (float) getHeight() / bitmap.getHeight());
        float dw = bitmap.getWidth() * scale;
        float dh = bitmap.getHeight() * scale;
        float dx = (getWidth() - dw) / 2f;
        float dy = (getHeight() - dh) / 2f;
        RectF image = new RectF(dx, dy, dx + dw, dy + dh);
        canvas.drawBitmap(bitmap, null, image, bitmapPaint);

        Rect c = getCropRect();
        RectF crop = new RectF(dx + c.left * scale, dy + c.top * scale, dx + c.right * scale, dy + c.bottom * scale);
        canvas.drawRect(image.left, image.top, image.right, crop.top, backgroundPaint);
        canvas.drawRect(image.left, crop.bottom, image.right, image.bottom, backgroundPaint);
        canvas.drawRect(image.left, crop.top, crop.left, crop.bottom, backgroundPaint);
        canvas.drawRect(crop.right, crop.top, image.right, crop.bottom, backgroundPaint);
        if (guidelines == Guidelines.ON) {
            for (int i = 1; i <= 2; i++) {
                float x = crop.left + crop.width() * i / 3f;
                float y = crop.top + crop.height() * i / 3f;
                canvas.drawLine(x, crop.top, x, crop.bottom, guidelinePaint);
                canvas.drawLine(crop.left, y, crop.right, y, guidelinePaint);
            }
        }
        canvas.drawRect(crop, borderPaint);
    }
}
