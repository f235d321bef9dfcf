/*
 * Opens ExampleActivity under Robolectric and drives its emoji panel through the pager and the
 * grids it shows. showPage scrolls to a page and finds its grid, tap clicks a cell, and the
 * assertions read the text field, its ImageSpans and the page dots. Drawables are compared by
 * constant state, which drawables loaded from one resource share. The expected layout is three
 * pages of 18 cells, each 17 emoji then a delete key, covering the names from ExpressionHelper in
 * order.
 */
package com.alnoVo.ko;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.text.Editable;
import android.text.style.ImageSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.RelativeLayout;

import com.alnoVo.ny.ExpressionHelper;
import com.alnoVo.r.TabPagerView;
import com.yxxinglin.xzid14100.ExampleActivity;
import com.yxxinglin.xzid14100.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** The emoji panel as the example screen joins it to its text field. */
@RunWith(RobolectricTestRunner.class)
public class ExpressionPanelTest {
    /**
     * Index of the delete key, the last of each page's 18 cells.
     */
    private static final int DELETE = 17;
    private ExampleActivity activity;
    private TabPagerView pager;
    private EditText input;

    @Before
    public void openExampleScreen() {
        activity = Robolectric.buildActivity(ExampleActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        pager = activity.findViewById(R.id.tabpager);
        input = activity.findViewById(R.id.input_text);
    }

    /** Shows the page and returns its grid, the one that lies where the pager is scrolled to. */
    private GridView showPage(int page) {
        pager.setCurrentItem(page, false);
        shadowOf(Looper.getMainLooper()).idle();
        for (int i = 0; i < pager.getChildCount(); i++) {
            // The pager keeps neighbouring pages as children too; only the page whose left edge
            // equals the scroll offset is the one shown.
            if (pager.getChildAt(i).getLeft() == pager.getScrollX()) {
                return (GridView) pager.getChildAt(i);
            }
        }
        throw new AssertionError("page " + page + " is not shown");
    }

    private static void tap(GridView grid, int position) {
        // Clicks through the grid's item listener with the cell view, its position, and the
        // position as id.
        grid.performItemClick(grid.getChildAt(position), position, position);
    }

    private void assertShows(int drawableId, Drawable drawable) {
        assertSame(activity.getDrawable(drawableId).getConstantState(), drawable.getConstantState());
    }

    private void assertSelectedDot(int page) {
        RelativeLayout dots = activity.findViewById(R.id.express_spot_layout);
        assertEquals(3, dots.getChildCount());
        for (int i = 0; i < 3; i++) {
            // d2 marks the selected dot and d1 marks every other dot.
            assertShows(i == page ? R.drawable.d2 : R.drawable.d1, dots.getChildAt(i).getBackground());
        }
    }

    @Test
    public void opensWithThreePagesOfSixByThreeEachEndingInADeleteKey() {
        assertEquals(3, pager.getAdapter().getCount());
        List<Object> emoji = new ArrayList<Object>();
        for (int page = 0; page < 3; page++) {
            GridView grid = showPage(page);
            ListAdapter cells = grid.getAdapter();
            assertEquals(6, grid.getNumColumns());
            assertEquals(18, cells.getCount());
            assertEquals(18, grid.getChildCount());
            for (int i = 0; i < DELETE; i++) {
                emoji.add(cells.getItem(i));
            }
            assertEquals("icon_emoji_delete", cells.getItem(DELETE));
            assertShows(R.drawable.icon_emoji_delete, ((ImageView) grid.getChildAt(DELETE)).getDrawable());
        }
        assertEquals(ExpressionHelper.getEmojiNames(activity), emoji);
        // Three pages of 17 emoji each give 51 names.
        assertEquals(51, emoji.size());
        assertShows(R.drawable.emoji_1f55a, ((ImageView) showPage(0).getChildAt(0)).getDrawable());
        assertSelectedDot(0);
    }

    @Test
    public void tappingAnEmojiInsertsItsNameWithItsImageAtTheCursor() {
        input.setText("ab");
        input.setSelection(1);
        tap(showPage(0), 1);
        Editable text = input.getText();
        // The 13-character name "[emoji_1f600]" goes in at cursor 1, so its span covers 1 to 14.
        assertEquals("a[emoji_1f600]b", text.toString());
        ImageSpan[] spans = text.getSpans(0, text.length(), ImageSpan.class);
        assertEquals(1, spans.length);
        assertEquals(1, text.getSpanStart(spans[0]));
        assertEquals(14, text.getSpanEnd(spans[0]));
        assertShows(R.drawable.emoji_1f600, spans[0].getDrawable());
        // The image is sized to the field's line height in both directions.
        assertEquals(input.getLineHeight(), spans[0].getDrawable().getBounds().width());
        assertEquals(input.getLineHeight(), spans[0].getDrawable().getBounds().height());
    }

    @Test
    public void deleteKeyRemovesAWholeEmojiElseOneCharacterAndNothingAtTheStart() {
        GridView grid = showPage(0);
        input.setText("x");
        input.setSelection(1);
        tap(grid, 0);
        tap(grid, 0);
        assertEquals("x[emoji_1f55a][emoji_1f55a]", input.getText().toString());
        // One delete removes the whole trailing "[emoji_1f55a]", not just its bracket; the next
        // removes the other emoji, and the third removes the x.
        tap(grid, DELETE);
        assertEquals("x[emoji_1f55a]", input.getText().toString());
        tap(grid, DELETE);
        tap(grid, DELETE);
        assertEquals("", input.getText().toString());

        input.setText("ab]");
        input.setSelection(3);
        // A lone ] that ends no emoji name is removed as one character.
        tap(grid, DELETE);
        assertEquals("ab", input.getText().toString());

        input.setSelection(0);
        // With the cursor at 0 there is nothing before it to delete.
        tap(grid, DELETE);
        assertEquals("ab", input.getText().toString());
    }

    @Test
    public void changingThePageSelectsItsDot() {
        pager.setCurrentItem(2);
        assertSelectedDot(2);
        pager.setCurrentItem(1);
        assertSelectedDot(1);
    }

    @Test
    public void aPanelWithoutInputTextIgnoresTaps() {
        ExpressionPanel panel = new ExpressionPanel(activity);
        // A panel never given a text field replaces the screen; taps on an emoji and on the delete
        // key must not throw, and the detached field stays empty.
        activity.setContentView(panel);
        shadowOf(Looper.getMainLooper()).idle();
        GridView grid = panel.findViewById(R.id.gv_express);
        tap(grid, 0);
        tap(grid, DELETE);
        assertEquals("", input.getText().toString());
    }
}
