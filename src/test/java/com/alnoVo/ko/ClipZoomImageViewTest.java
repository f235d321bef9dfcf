/*
 * Drives ClipZoomImageView through Robolectric with synthetic touch events and checks its image
 * matrix, scale limits and clipped output. The expected numbers come from a 1080x1920 layout with
 * 40 px padding, which leaves a 1000 px crop square centred at 540, 960. Each test builds a view
 * in createView and gives it a bitmap through layOut before touching it or reading matrix() or the
 * scale fields.
 */
package com.alnoVo.ko;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.os.Looper;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.ViewGroup;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;

/** The crop view in an Activity, laid out at 1080x1920 at density 1 (default padding 40 px). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ClipZoomImageViewTest {
    /**
     * The cover scale is the larger of 1000/2000 and 1000/1200, so the picture's short side just
     * fills the square.
     */
    private static final float COVER = 1000f / 1200; // 2000x1200 onto the 1000 px square
    private Activity activity;
    private ClipZoomImageView view;
    /**
     * Set on each ACTION_DOWN and reused by the later events, so all events of one gesture share
     * one down time.
     */
    private long downTime;

    @Before
    public void createView() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        view = new ClipZoomImageView(activity);
    }

    private void layOut(Bitmap picture) {
        view.setImageBitmap(picture);
        activity.setContentView(view, new ViewGroup.LayoutParams(1080, 1920));
        // Runs pending main-looper work so layout has happened before any scale or matrix is read.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Bitmap picture(int width, int height) {
        Bitmap picture = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.RED);
        return picture;
    }

    private float[] matrix() {
        float[] values = new float[9];
        view.getImageMatrix().getValues(values);
        return values;
    }

    /** One touch event; xy holds x and y of each pointer. */
    private void touch(int action, float... xy) {
        int count = xy.length / 2;
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            // Pointer ids equal their index, so pointer 1 in pinch is the second finger.
            properties[i].id = i;
            properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
            coords[i].pressure = 1;
            coords[i].size = 1;
        }
        if (action == MotionEvent.ACTION_DOWN) {
            downTime = SystemClock.uptimeMillis();
        }
        MotionEvent event = MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, count,
                properties, coords, 0, 0, 1, 1, 0, 0, InputDevice.SOURCE_TOUCHSCREEN, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
        // Advances the clock 20 ms after each event, so events get distinct times and queued
        // handler work runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
    }

    /** Two fingers on a horizontal line through the centre, their span going through spans. */
    private void pinch(float... spans) {
        touch(MotionEvent.ACTION_DOWN, 540 - spans[0] / 2, 960);
        // The second finger goes down as pointer index 1, and both fingers sit symmetric about x
        // 540 so the pinch is centred on the view.
        touch(MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT,
                540 - spans[0] / 2, 960, 540 + spans[0] / 2, 960);
        for (float span : spans) {
            touch(MotionEvent.ACTION_MOVE, 540 - span / 2, 960, 540 + span / 2, 960);
        }
        float last = spans[spans.length - 1];
        touch(MotionEvent.ACTION_POINTER_UP | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT,
                540 - last / 2, 960, 540 + last / 2, 960);
        touch(MotionEvent.ACTION_UP, 540 - last / 2, 960);
    }

    private void doubleTap() {
        touch(MotionEvent.ACTION_DOWN, 540, 960);
        touch(MotionEvent.ACTION_UP, 540, 960);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(60));
        touch(MotionEvent.ACTION_DOWN, 540, 960);
        touch(MotionEvent.ACTION_UP, 540, 960);
        // The two taps are 60 ms apart, which keeps them inside the double-tap window; this long
        // idle then lets any delayed work from the double tap finish before the scale is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    @Test
    public void firstLayoutScalesThePictureToCoverTheCropSquareAndCentresIt() {
        layOut(picture(2000, 1200));
        assertEquals(COVER, view.getScale(), 1e-4);
        assertEquals(2 * COVER, view.midScale, 1e-4);
        assertEquals(8 * COVER, view.maxScale, 1e-4);
        // The scaled picture's half-width is 1000*COVER = 833.3 and its half-height is 600*COVER =
        // 500, so centring it puts its left edge at -293.3 and its top at 460.
        assertEquals(540 - 1000 * COVER, matrix()[Matrix.MTRANS_X], 0.5);
        assertEquals(960 - 600 * COVER, matrix()[Matrix.MTRANS_Y], 0.5);

        view = new ClipZoomImageView(activity);
        // A 500x400 picture needs 1000/400 = 2.5 to cover the square, which is larger than
        // 1000/500 = 2; the 800x1500 picture below needs 1000/800 = 1.25.
        layOut(picture(500, 400));
        assertEquals(2.5f, view.getScale(), 1e-4);

        view = new ClipZoomImageView(activity);
        layOut(picture(800, 1500));
        assertEquals(1.25f, view.getScale(), 1e-4);
    }

    @Test
    public void pinchZoomsBetweenTheBaseAndTheMaxScale() {
        layOut(picture(2000, 1200));
        // Shrinking spans would zoom out, but the scale stays at the base cover scale, its lower
        // bound.
        pinch(400, 350, 300, 250);
        assertEquals(COVER, view.getScale(), 1e-4);
        pinch(300, 350, 400, 450);
        assertTrue("scale " + view.getScale(), view.getScale() > 1.2f * COVER);
        for (int i = 0; i < 3; i++) {
            // Repeated widening pinches push past the limit, and the scale is held at maxScale,
            // eight times the base.
            pinch(300, 450, 600, 800, 1000);
        }
        assertEquals(view.maxScale, view.getScale(), 1e-4);
    }

    @Test
    public void doubleTapGoesToMidThenMaxThenBackToBase() {
        layOut(picture(2000, 1200));
        doubleTap();
        assertEquals(view.midScale, view.getScale(), 1e-4);
        doubleTap();
        assertEquals(view.maxScale, view.getScale(), 1e-4);
        doubleTap();
        assertEquals(COVER, view.getScale(), 1e-4);
    }

    @Test
    public void dragPastTouchSlopPansButKeepsTheCropSquareCovered() {
        layOut(picture(2000, 1200));
        float left = matrix()[Matrix.MTRANS_X];
        touch(MotionEvent.ACTION_DOWN, 540, 960);
        // A 3 px move stays within the touch slop, so the picture does not move.
        touch(MotionEvent.ACTION_MOVE, 543, 960);
        assertEquals(left, matrix()[Matrix.MTRANS_X], 0.01);
        // the picture's top already lies on the square's top: down is held back
        touch(MotionEvent.ACTION_MOVE, 593, 980);
        // The x translation grows by the 50 px between the two move events, while y stays at 460 =
        // 960-500, the square's top edge.
        assertEquals(left + 50, matrix()[Matrix.MTRANS_X], 0.01);
        assertEquals(460, matrix()[Matrix.MTRANS_Y], 0.01);
        touch(MotionEvent.ACTION_MOVE, 1593, 980);
        // A 1000 px move is clamped so that the picture's left edge stops at x 40, the square's
        // left side.
        assertEquals(40, matrix()[Matrix.MTRANS_X], 0.01);
        touch(MotionEvent.ACTION_UP, 1593, 980);
    }

    @Test
    public void clipIsTheCropSquareWithTransparentPixelsWhite() {
        Bitmap picture = picture(2000, 1200);
        // Writing zero pixels over the left 1000 columns makes that half fully transparent.
        picture.setPixels(new int[1000 * 1200], 0, 1000, 0, 0, 1000, 1200);
        layOut(picture);
        // left half transparent; the square starts at picture x 400, so picture x 1000 is clip x 500
        Bitmap clip = view.getClippedBitmap();
        assertEquals(1000, clip.getWidth());
        assertEquals(1000, clip.getHeight());
        // Clip x 450 maps to picture x 400+450/COVER = 940, in the transparent half, and comes out
        // white; clip x 550 maps to picture x 1060, which is red.
        assertEquals(Color.WHITE, clip.getPixel(450, 500));
        assertEquals(Color.RED, clip.getPixel(550, 500));
    }

    @Test
    public void clipFailsWithALoggedErrorWhenThePaddingLeavesNoSquare() {
        // With 600 px on each side of a 1080 px width, 1080-1200 = -120 leaves no square, so
        // clipping returns null and logs one IllegalArgumentException under the view's tag.
        view.setHorizontalPadding(600);
        layOut(picture(2000, 1200));
        assertNull(view.getClippedBitmap());
        assertEquals(1, ShadowLog.getLogsForTag("ClipZoomImageView").size());
        assertTrue(ShadowLog.getLogsForTag("ClipZoomImageView").get(0).throwable
                instanceof IllegalArgumentException);
    }

    @Test
    public void horizontalPaddingInPixelsSetsTheSquareAndTheClip() {
        view.setHorizontalPadding(100);
        layOut(picture(2000, 1200));
        // 100 px padding gives an 880 px square, so the cover scale becomes 880/1200 and the clip
        // is 880 px square.
        assertEquals(880f / 1200, view.getScale(), 1e-4);
        Bitmap clip = view.getClippedBitmap();
        assertEquals(880, clip.getWidth());
        assertEquals(880, clip.getHeight());
    }
}
