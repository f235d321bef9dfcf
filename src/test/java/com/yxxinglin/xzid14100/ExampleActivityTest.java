/*
 * Checks the example screen end to end. Every key view must be visible inside the window's visible
 * frame, tapping the first emoji cell must type its name into the text field, and the Clip button
 * must show a square clip whose side is the crop view's width minus 80, its default 40 px padding
 * on each side.
 */
package com.yxxinglin.xzid14100;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ExampleActivityTest {

    @Test
    public void typesAnEmojiAndClipsThePicture() {
        ExampleActivity activity = Robolectric.buildActivity(ExampleActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        Rect screen = new Rect();
        activity.getWindow().getDecorView().getWindowVisibleDisplayFrame(screen);
        for (int id : new int[] {R.id.input_text, R.id.clip_view, R.id.clip_button,
                R.id.clip_result, R.id.gv_express, R.id.express_spot_layout}) {
            View view = activity.findViewById(id);
            Rect rect = new Rect();
            assertTrue("visible: " + view, view.getGlobalVisibleRect(rect));
            // getGlobalVisibleRect returns false when no part of the view is visible, and contains
            // then requires the visible part to lie within the display frame.
            assertTrue("on screen: " + view + " " + rect + " in " + screen, screen.contains(rect));
        }

        GridView grid = activity.findViewById(R.id.gv_express);
        // Cell 0 of the first page holds emoji_1f55a.
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        EditText input = activity.findViewById(R.id.input_text);
        assertEquals("[emoji_1f55a]", input.getText().toString());

        activity.findViewById(R.id.clip_button).performClick();
        View clipView = activity.findViewById(R.id.clip_view);
        Bitmap clip = ((BitmapDrawable) ((ImageView) activity.findViewById(R.id.clip_result))
                .getDrawable()).getBitmap();
        assertEquals(clipView.getWidth() - 80, clip.getWidth());
        assertEquals(clipView.getWidth() - 80, clip.getHeight());
    }
}
