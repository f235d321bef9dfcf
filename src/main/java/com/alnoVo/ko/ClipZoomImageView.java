/*
 * Displays an image for cropping and moves it only through its own transformation matrix, with
 * touch gestures panning, pinch-zooming or double-tap-zooming it behind a centered square clip
 * area. On the first global layout that has a drawable, the clip square is sized, a base scale is
 * chosen so the image covers that square, and the matrix is initialized. The gesture handlers and
 * the zoom animator then post further scales and translations to the same matrix and reapply it
 * with setImageMatrix. Pinch and animated zoom recenter the image against the view, while dragging
 * keeps it over the clip square. getClippedBitmap renders the view and cuts out the square.
 */
package com.alnoVo.ko;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewTreeObserver;
import android.widget.ImageView;

import com.alnoVo.ob.LogUtil;
import com.yxxinglin.xzid14100.R;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

public class ClipZoomImageView extends ImageView implements
        ScaleGestureDetector.OnScaleGestureListener, View.OnTouchListener,
        ViewTreeObserver.OnGlobalLayoutListener {
    /**
     * Zoom limits are given as multiples of the fitted size. The first layout multiplies both by
     * baseScale, so with a base of 0.84 they become 1.68 and 6.72 in absolute matrix scale.
     */
    public float maxScale = 8.0f;
    public float midScale = 2.0f;
    /**
     * Also serves as the floor for pinch zoom and as the target when a double tap at maxScale
     * resets the zoom.
     */
    private float baseScale = 1.0f; // 图片等比缩放后的初始比例
    private ScaleGestureDetector scaleDetector; // 手势识别器
    private GestureDetector gestureDetector; // 双击检测器
    private float lastFocusX; // 上一次焦点位置X坐标
    private float lastFocusY; // 上一次焦点位置Y坐标
    private int lastPointerCount; // 用来检测手指的增加和减少的
    private final float[] matrixValues = new float[9]; // 获取图片缩放比例值用的数组
    private boolean firstLayout = true; // 第一次加载需要初始化操作
    private final Matrix imageMatrix = new Matrix(); // 变换矩阵
    private int touchSlop; // 判定拖动的最小移动变化
    private boolean isDragging; // 拖动时为true
    /**
     * Read as dp and converted to pixels at first layout unless setHorizontalPadding supplied a
     * pixel value, e.g. 40 dp at density 3 gives 120 px.
     */
    private float horizontalPadding = 40; // 剪裁区水平边距默认值
    private boolean horizontalPaddingSet; // 剪裁区水平边距手动设置的标志位
    /**
     * Chosen so the clip area is a square whose side equals the view width minus both horizontal
     * paddings.
     */
    private float verticalPadding; // 非手动设置的剪裁区垂直边距的值
    private boolean isAnimating; // 缩放动画进行中时忽略双击

    public ClipZoomImageView(Context context) {
        this(context, null);
    }

    public ClipZoomImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The matrix scale type is needed so that the matrix passed to setImageMatrix is used as
        // given rather than replaced by a fit that ImageView computes itself.
        super.setScaleType(ScaleType.MATRIX);
        scaleDetector = new ScaleGestureDetector(context, this);
        // 每次手势事件都修改变换矩阵imageMatrix, 再通过setImageMatrix(imageMatrix)应用到图片上
        gestureDetector = new GestureDetector(context,
                new GestureDetector.SimpleOnGestureListener() {
                    @Override
                    public boolean onDoubleTap(MotionEvent e) {
                        if (isAnimating) {
                            return true;
                        }
                        float x = e.getX();
                        float y = e.getY();
                        // Each double tap moves one step along the cycle base, mid, max and then
                        // back to base, e.g. at scale 1.0 with midScale 1.68 it animates to 1.68
                        // around the tapped point.
                        if (getScale() < midScale) {
                            postDelayed(
                                    new ZoomAnimator(midScale, x, y),
                                    16);
                            // The flag is set on the UI thread before the animator's first frame
                            // runs 16 ms later, so further taps are swallowed until ZoomAnimator
                            // clears it.
                            isAnimating = true;
                        } else if (getScale() >= midScale
                                && getScale() < maxScale) {
                            postDelayed(
                                    new ZoomAnimator(maxScale, x, y),
                                    16);
                            isAnimating = true;
                        } else {
                            postDelayed(new ZoomAnimator(baseScale,
                                    x, y), 16);
                            isAnimating = true;
                        }
                        return true;
                    }
                });
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();

        // Because onTouch always returns true, these events feed both detectors and the view's own
        // onTouchEvent is not reached.
        setOnTouchListener(this);
    }

    // 缩放受最大最小比例的限制
    @Override
    public boolean onScale(ScaleGestureDetector detector) {
        float scale = getScale();
        float scaleFactor = detector.getScaleFactor();
        if (getDrawable() == null) {
            return true;
        }
        // 控制缩小的底线为初始值
        if (getScale() * scaleFactor < baseScale) {
            // A pinch that would go below the base is turned into a factor of 1 rather than
            // rejected, so the check below still applies a no-op scale and recenters.
            scaleFactor = 1.0f;
        }
        // 未到最大比例时放大, 或未到初始比例时缩小
        if (scale < maxScale && scaleFactor >= 1.0f
                || scale > baseScale && scaleFactor <= 1.0f) {
            // Clamps the factor so the scale lands exactly on a limit, e.g. at scale 6.0 with
            // maxScale 6.72, a factor of 1.2 becomes 6.72 / 6 = 1.12.
            if (scaleFactor * scale < baseScale) {
                scaleFactor = baseScale / scale;
            }
            if (scaleFactor * scale > maxScale) {
                scaleFactor = maxScale / scale;
            }
            // 以手势焦点缩放
            imageMatrix.postScale(scaleFactor, scaleFactor,
                    detector.getFocusX(), detector.getFocusY());

            // Recentering happens before setImageMatrix, so the matrix that gets applied already
            // has its gaps closed or the image centered.
            centerImage();

            setImageMatrix(imageMatrix);
            return true;
        }
        // Returning false leaves the event unhandled, so ScaleGestureDetector keeps accumulating
        // span change until a later event is applied.
        return false;
    }

    // 缩放开始检测
    @Override
    public boolean onScaleBegin(ScaleGestureDetector detector) {
        return true;
    }

    // 缩放结束
    @Override
    public void onScaleEnd(ScaleGestureDetector detector) {
    }

    // 拖动或双击检测
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // 自定义缩放
        scaleDetector.onTouchEvent(event);
        // 自定义双击
        if (gestureDetector.onTouchEvent(event))
            return true;

        // Panning follows the centroid of all pointers, so a two-finger pinch also drags the image
        // by however far its midpoint moves.
        float sumX = 0, sumY = 0;
        final int pointerCount = event.getPointerCount();
        for (int i = 0; i < pointerCount; i++) {
            sumX += event.getX(i);
            sumY += event.getY(i);
        }
        // 计算多个手指的X、Y坐标平均值
        final float focusX = sumX / pointerCount;
        final float focusY = sumY / pointerCount;
        // 处理手指增加和减少 3->4或 4->3的问题
        if (pointerCount != lastPointerCount) {
            // Resetting the last focus when a finger is added or lifted keeps the centroid jump
            // (e.g. from one finger to the midpoint of two) from being applied as a drag.
            isDragging = false;
            lastFocusX = focusX;
            lastFocusY = focusY;
        }
        lastPointerCount = pointerCount;
        switch (event.getAction()) {
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                // Zero makes the next gesture's first event count as a pointer-count change, so
                // the stored focus is reset.
                lastPointerCount = 0;
                break;

            case MotionEvent.ACTION_MOVE:
                // 两个焦点之间的距离
                float dx = focusX - lastFocusX;
                float dy = focusY - lastFocusY;
                if (!isDragging) {
                    // lastFocus is updated after every move, so a drag starts only when a single
                    // move event covers touchSlop, e.g. (15, 20) is 25 px and starts a drag when
                    // touchSlop is 24. After that every move pans.
                    isDragging = isBeyondTouchSlop(dx, dy);
                }

                if (isDragging) {
                    getMatrixRectF();
                    if (getDrawable() != null) {
                        imageMatrix.postTranslate(dx, dy);
                        // Panning is limited against the clip square rather than the view, so an
                        // image large enough to cover the square is pulled back whenever an edge
                        // enters it.
                        constrainToBounds();
                        setImageMatrix(imageMatrix);
                    }
                }

                lastFocusX = focusX;
                lastFocusY = focusY;
                break;
        }
        return true;
    }

    private boolean isBeyondTouchSlop(float dx, float dy) {
        return Math.sqrt(dx * dx + dy * dy) >= touchSlop;
    }

    // 一旦视图树中的可视化结构发生了改变(例如一个View的可视化发生改变了，或者一个control被添加到视图树中
    // 或者一个control从视图树中被删除)就会调用它
    @Override
    public void onGlobalLayout() {
        // Setup runs once. The flag clears only after a drawable was present, so a layout without
        // a drawable is retried on the next global layout.
        if (firstLayout) {
            Drawable drawable = getDrawable();
            if (drawable == null)
                return;
            if (!horizontalPaddingSet)
                horizontalPadding = (int) TypedValue.applyDimension(
                        TypedValue.COMPLEX_UNIT_DIP, horizontalPadding,
                        getResources().getDisplayMetrics());
            // With a 1080x1920 view and 120 px padding, the clip side is 840 and verticalPadding
            // is (1920 - 840) / 2 = 540.
            verticalPadding = (getHeight() - (getWidth() - 2 * horizontalPadding)) / 2;
            float clipedViewWidth = 1.0f * getWidth() - 2 * horizontalPadding;
            float clipedViewHeight = 1.0f * getHeight() - 2 * verticalPadding;
            int realWidth = drawable.getIntrinsicWidth();
            int realHeight = drawable.getIntrinsicHeight();
            // The scale makes the image cover the clip square. A side shorter than the clip is
            // stretched up to it, and when both sides are longer the larger ratio wins so the
            // shorter side just fits, e.g. 2000x1000 against 840 gives max(0.42, 0.84) = 0.84, or
            // 1680x840. If a side equals the clip side exactly, no branch matches and the scale
            // stays 1.
            float scale = 1;
            if (realWidth < clipedViewWidth && realHeight > clipedViewHeight) {
                scale = (1.0f * getWidth() - 2 * horizontalPadding)
                        / realWidth;
            }
            if (realHeight < clipedViewHeight && realWidth > clipedViewWidth) {
                scale = (1.0f * getHeight() - 2 * verticalPadding)
                        / realHeight;
            }
            if (realWidth < clipedViewWidth && realHeight < clipedViewHeight) {
                scale = Math.max(
                        (1.0f * getWidth() - 2 * horizontalPadding)
                                / realWidth,
                        (1.0f * getHeight() - 2 * verticalPadding)
                                / realHeight);
            }
            if (realWidth > clipedViewWidth && realHeight > clipedViewHeight) {
                scale = Math.max(clipedViewWidth / realWidth,
                        clipedViewHeight / realHeight);
            }

            baseScale = scale;
            // The limits become relative to the fitted size. Because this block runs once, they
            // are multiplied only once.
            maxScale *= scale;
            midScale *= scale;
            // 拿到图片固有宽高, 并移动图片的中心和ImageView的中心重合,再按照基准比例缩放
            imageMatrix.postTranslate((getWidth() - realWidth) / 2,
                    (getHeight() - realHeight) / 2);
            // The translate above centers the unscaled image, and scaling about the view center
            // keeps it centered while shrinking or enlarging it.
            imageMatrix.postScale(scale, scale, getWidth() / 2,
                    getHeight() / 2);
            setImageMatrix(imageMatrix);
            firstLayout = false;
        }
    }

    // 获取当前图片的缩放值
    public final float getScale() {
        // This works because the matrix only receives uniform scales and translations, so MSCALE_X
        // equals the image's current zoom.
        imageMatrix.getValues(matrixValues);
        return matrixValues[Matrix.MSCALE_X];
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The listener is added on attach and removed on detach, so the first-layout setup waits
        // until the view is attached.
        getViewTreeObserver().addOnGlobalLayoutListener(this);
    }

    @SuppressWarnings("deprecation")
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        getViewTreeObserver().removeGlobalOnLayoutListener(this);
    }

    // 图片大于ImageView时消除边缘空白, 小于ImageView时居中
    private void centerImage() {
        // Works against the whole view, not the clip square. An image at least as wide or tall as
        // the view has its edge gaps closed on that axis, and a smaller one has its center moved
        // to the view center, e.g. a 600 px image spanning 100..700 in a 1080 view gets dx = 540 -
        // 700 + 300 = 140.
        float dx = 0, dy = 0;
        RectF rect = getMatrixRectF();
        int width = getWidth(), height = getHeight();
        if (rect.width() >= width) {
            if (rect.left > 0) {
                dx = -rect.left;
            }
            if (rect.right < width) {
                dx = width - rect.right;
            }
        }
        if (rect.height() >= height) {
            if (rect.top > 0) {
                dy = -rect.top;
            }
            if (rect.bottom < height) {
                dy = height - rect.bottom;
            }
        }
        // 非全屏的话，居中
        if (rect.width() < width) {
            dx = width * 0.5f - rect.right + 0.5f * rect.width();
        }
        if (rect.height() < height) {
            dy = height * 0.5f - rect.bottom + 0.5f * rect.height();
        }
        // 进行平移, 居中
        imageMatrix.postTranslate(dx, dy);
    }

    // 根据一个矩阵的当前缩放参数以及图片的固有宽高, 构造一个等大小的矩形
    private RectF getMatrixRectF() {
        // CAUTIOUS: Matrix必须是当前类使用的矩阵, 不要直接使用getImageMatrix();
        RectF rect = new RectF();
        // Maps the drawable's intrinsic bounds through imageMatrix to get the image's on-screen
        // rectangle. Without a drawable, an empty rectangle at the origin is returned.
        Drawable drawable = getDrawable();
        if (drawable != null) {
            rect.set(0, 0, drawable.getIntrinsicWidth(),
                    drawable.getIntrinsicHeight());
            imageMatrix.mapRect(rect);
        }
        return rect;
    }

    // 保持最小边充满,拖动时一般会调用这个
    private void constrainToBounds() {
        // Each axis is corrected only when the image spans at least the clip square's extent on
        // it. An edge that has moved inside the square is then pulled back to the square's edge,
        // e.g. with horizontalPadding 120, a left edge at 150 gives dx = -30.
        float dx = 0, dy = 0;
        RectF rect = getMatrixRectF();// 获取与图片等大的矩形
        int width = getWidth(), height = getHeight();
        if (rect.width() >= width - 2 * horizontalPadding) {
            if (rect.left > horizontalPadding) {
                dx = -rect.left + horizontalPadding;
            }
            if (rect.right < width - horizontalPadding) {
                dx = width - horizontalPadding - rect.right;
            }
        }
        if (rect.height() >= height - 2 * verticalPadding) {
            if (rect.top > verticalPadding) {
                dy = -rect.top + verticalPadding;
            }
            if (rect.bottom < height - verticalPadding) {
                dy = height - verticalPadding - rect.bottom;
            }
        }
        imageMatrix.postTranslate(dx, dy);
    }

    /**
     * Scales by 1.07 or 0.93 per frame about the tap point and reposts itself every 16 ms until it
     * passes the target, then lands exactly on it with one corrective scale. Going from 0.84 to
     * 1.68 takes 11 frames to reach about 1.768, and the last step multiplies by about 0.95.
     */
    private class ZoomAnimator implements Runnable {
        private float targetScale, stepScale, focusX, focusY;

        public ZoomAnimator(float targetScale, float focusX, float focusY) {
            this.targetScale = targetScale;
            this.focusX = focusX;
            this.focusY = focusY;
            // The direction is fixed from the scale at construction. If the view is already at the
            // target, the step shrinks and the first frame's correction returns it to the target.
            if (getScale() < this.targetScale)
                stepScale = 1.07f;
            else
                stepScale = 0.93f;
        }

        @Override
        public void run() {
            imageMatrix.postScale(stepScale, stepScale, focusX, focusY);
            centerImage();
            setImageMatrix(imageMatrix);
            float currentScale = getScale();
            if (stepScale > 1.0f && currentScale < targetScale || stepScale < 1.0f
                    && targetScale < currentScale)
                postDelayed(this, 16);
            else {
                // Dividing by the actual scale lands exactly on the target. isAnimating is cleared
                // here, so double taps are accepted again.
                float tempStep = targetScale / currentScale;
                imageMatrix.postScale(tempStep, tempStep, focusX, focusY);
                centerImage();
                setImageMatrix(imageMatrix);
                isAnimating = false;
            }
        }
    }

    public Bitmap getClippedBitmap() {
        // Renders the whole view over a white background into a view-sized bitmap, so the crop
        // contains what the view draws with the matrix applied.
        Bitmap bitmap = Bitmap.createBitmap(getWidth(), getHeight(),
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(getResources().getColor(R.color.white));
        draw(canvas);
        Bitmap finalBitmap;
        try {
            // Crops the square clip area at (horizontalPadding, verticalPadding) with both sides
            // equal to the width minus twice the padding, e.g. 840x840 at (120, 540). If the
            // region falls outside the bitmap, createBitmap throws and the method logs and returns
            // null. On OutOfMemoryError the whole view bitmap is downsampled instead of cropped.
            finalBitmap = Bitmap.createBitmap(bitmap, (int) horizontalPadding,
                    (int) verticalPadding, getWidth() - (int) horizontalPadding * 2, getWidth()
                            - (int) horizontalPadding * 2);
        } catch (OutOfMemoryError e) {
            // 内存不足时压缩整张图
            finalBitmap = compressAndSample(bitmap);
        } catch (Exception e) {
            LogUtil.logException("ClipZoomImageView", e);
            return null;
        }
        int height = finalBitmap.getHeight();
        int width = finalBitmap.getWidth();
        // Each pixel that is not fully opaque is replaced with white.
        for (int i = 0; i < width; i++) {
            for (int j = 0; j < height; j++) {
                int pixel = finalBitmap.getPixel(i, j);
                if (Color.alpha(pixel) != 0XFF) {
                    finalBitmap.setPixel(i, j, Color.WHITE);
                }
            }
        }
        return finalBitmap;
    }

    // 比较耗时, 仅在内存不足时使用
    private Bitmap compressAndSample(Bitmap sizedBitmap) {
        // Round-trips through JPEG so a sampled decode can shrink the bitmap. It compresses at
        // full quality and drops to quality 50 if that exceeds 1024 KB, reads the size with a
        // bounds-only decode, decodes with inSampleSize, and finally calls compressBelowLimit.
        ByteArrayOutputStream outStream = new ByteArrayOutputStream();
        sizedBitmap.compress(Bitmap.CompressFormat.JPEG, 100, outStream);//压缩到输出流中
        if (outStream.toByteArray().length / 1024 > 1024) {//判断如果图片大于1M,进行压缩避免在生成图片（BitmapFactory.decodeStream）时溢出
            outStream.reset();
            sizedBitmap.compress(Bitmap.CompressFormat.JPEG, 50, outStream);
        }
        ByteArrayInputStream inputStream = new ByteArrayInputStream(outStream.toByteArray());
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // With inJustDecodeBounds set, only outWidth and outHeight are filled. The stream is
        // re-created below because this decode has consumed it.
        Bitmap bitmap = BitmapFactory.decodeStream(inputStream, null, options);
        options.inJustDecodeBounds = false;
        int w = options.outWidth;
        int h = options.outHeight;
        float targetHeight = 800f;
        float targetWidth = 480f;
        int sampleSize = 1;//sampleSize=1表示不缩放
        // The target box is 480x800. For 1080x1920, height wins and sampleSize = 1920/800 = 2,
        // giving 960x540. A square image matches neither branch and is not sampled.
        if (w > h && w > targetWidth) {//如果宽度大的话根据宽度固定大小缩放
            // Landscape images are measured against the 480 width, so 1920x1080 gives sampleSize
            // 1920 / 480 = 4.
            sampleSize = (int) (options.outWidth / targetWidth);
        } else if (w < h && h > targetHeight) {//如果高度高的话根据高度固定大小缩放
            sampleSize = (int) (options.outHeight / targetHeight);
        }
        if (sampleSize <= 0)
            sampleSize = 1;
        options.inSampleSize = sampleSize;//设置缩放比例
        inputStream = new ByteArrayInputStream(outStream.toByteArray());
        bitmap = BitmapFactory.decodeStream(inputStream, null, options);
        return compressBelowLimit(bitmap);
    }

    // 目的是保证一个至少看得清楚，并且压缩到100kb以下
    private Bitmap compressBelowLimit(Bitmap bitmap) {
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        int quality = 100;
        bitmap.compress(Bitmap.CompressFormat.JPEG, quality, outputStream);
        // Recompresses at falling quality, 10 points per pass, until the JPEG is at most 100 KB.
        // Those bytes are then decoded, so the returned bitmap carries the compression loss.
        while (outputStream.toByteArray().length / 1024 > 100) {
            outputStream.reset();
            bitmap.compress(Bitmap.CompressFormat.JPEG, quality, outputStream);
            quality -= 10;
        }
        ByteArrayInputStream inputStream = new ByteArrayInputStream(outputStream.toByteArray());
        return BitmapFactory.decodeStream(inputStream, null, null);
    }

    public void setHorizontalPadding(int horizontalPadding) {
        // The value is in pixels and skips the dp conversion. verticalPadding and the base scale
        // are derived from it only at first layout, so it must be set before then to shape the
        // clip square.
        this.horizontalPadding = horizontalPadding;
        this.horizontalPaddingSet = true;
    }
}
