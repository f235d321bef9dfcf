/*
 * Builds an emoji keyboard panel. It inflates its layout, loads the emoji names from
 * ExpressionHelper, inserts a delete key into each page's slot in that list, and creates one grid
 * page per pager page plus a row of indicator dots. Grid clicks map the cell back to the shared
 * list by page offset and either insert an emoji span at the cursor of the EditText given through
 * setInputText or delete backwards; until setInputText is called, clicks do nothing. The pager
 * listener moves the highlighted dot as pages change.
 */
package com.alnoVo.ko;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.alnoVo.kh.ExpressionGridAdapter;
import com.alnoVo.kh.ExpressionPagerAdapter;
import com.alnoVo.ny.ExpressionHelper;
import com.alnoVo.r.TabPagerView;
import com.yxxinglin.xzid14100.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 表情界面
 */
public class ExpressionPanel extends LinearLayout {
    // 表情相关的属性
    // 底部小圆点的容器
    private RelativeLayout spotLayout;
    // 表情页面
    private TabPagerView tabPager;
    // 所有表情文件名的索引
    private List<String> emojiList;
    private Context context;
    private EditText inputText;

    public ExpressionPanel(Context context) {
        super(context);
        this.context = context;
        // Inflating with this panel as the root attaches the layout's children to it, which lets
        // initViews find them by id.
        LayoutInflater.from(this.context).inflate(
                R.layout.xx_view_inputsystem_expression, this);
        initViews();
    }

    public ExpressionPanel(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        LayoutInflater.from(this.context).inflate(
                R.layout.xx_view_inputsystem_expression, this);
        initViews();
    }

    private void initViews() {
        spotLayout = findViewById(R.id.express_spot_layout);
        tabPager = findViewById(R.id.tabpager);
        // The list is changed in place below by adding delete entries, so the grid adapters and
        // the click handler read the same list with those entries included.
        emojiList = ExpressionHelper.getEmojiNames(this.context);
        buildPages();
    }

    /**
     * 将表情分页, 初始化底边的小点
     */
    private void buildPages() {
        DisplayMetrics metric = getResources().getDisplayMetrics();
        // 屏幕宽度
        int width = metric.widthPixels;
        // 图片宽度
        int iconSize = 22;
        BitmapFactory.decodeResource(getResources(),
                R.drawable.emoji_1f55a);
        // Screen width divided by a 22 px icon size, capped at 6, so any screen at least 132 px
        // wide gets 6 columns.
        int columns = width / iconSize > 6 ? 6 : width / iconSize;
        int rows = 7;
        // rows becomes 3 when density exceeds 66/180, about 0.37, which gives 18 cells per page
        // with 6 columns; otherwise 7 rows are used.
        if (metric.density * 180.0f / iconSize > 3) {
            rows = 3;
        }
        int pageSize = columns * rows;
        int totalEmojiSize = 51;
        // With 18 cells per page, 51 emojis need 3 pages. Adding 3 delete keys gives 54, which
        // still fits 3 pages, but the recount can add a page when the total crosses a multiple of
        // pageSize.
        int totalPage = totalEmojiSize % pageSize == 0 ? totalEmojiSize / pageSize
                : totalEmojiSize / pageSize + 1;
        // 每页加一个删除键
        totalEmojiSize += totalPage;
        // 页数要重新计算一次
        totalPage = totalEmojiSize % pageSize == 0 ? totalEmojiSize / pageSize
                : totalEmojiSize / pageSize + 1;
        // Each full page's last cell becomes the delete key. With pageSize 18 the keys land at
        // indices 17 and 35, and the last page's key is appended after the final name, e.g. at
        // index 53 when the list held 51 names.
        for (int i = 0; i < totalPage; i++) {
            if (i + 1 < totalPage) {
                emojiList.add((i + 1) * pageSize - 1,
                        "icon_emoji_delete");
            } else {
                emojiList.add("icon_emoji_delete");
            }
        }
        // Each grid gets its page index and pageSize, the same values the click handler uses to
        // map positions back to the shared list.
        List<View> pages = new ArrayList<View>();
        for (int i = 0; i < totalPage; i++) {
            pages.add(createGridPage(i, columns, pageSize));
        }
        spotLayout.removeAllViews();
        for (int i = 0; i < totalPage; i++) {
            // 初始化一个索引数字
            ImageView imageView = new ImageView(context);
            // Ids start at 1, so dot i can refer to the previous dot by id i.
            imageView.setId(i + 1);
            // 默认第一页颜色
            if (0 == i) {
                imageView.setBackgroundResource(R.drawable.d2);
            } else {
                imageView.setBackgroundResource(R.drawable.d1);
            }

            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            layoutParams.leftMargin = 10;
            layoutParams.rightMargin = 10;
            layoutParams.bottomMargin = 20;
            // 把索引放到底部
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
            // 横行居中
            layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
            if (0 != i) {
                // Each later dot is placed to the right of the previous dot, whose id is i, and
                // aligned with its top.
                layoutParams.addRule(RelativeLayout.ALIGN_TOP, i);
                layoutParams.addRule(RelativeLayout.RIGHT_OF, i);
            }
            // Dots are added in page order, so child index i is the dot for page i, which
            // onPageSelected relies on.
            spotLayout.addView(imageView, layoutParams);
        }
        tabPager.setAdapter(new ExpressionPagerAdapter(pages));
        // The listener's currentPage starts at 0, matching the dot highlighted above.
        tabPager.setOnPageChangeListener(pageListener);
    }

    /**
     * 各list代表了几行几列的表情
     */
    @SuppressLint("InflateParams")
    private View createGridPage(final int page, int columns, final int pageSize) {
        LayoutInflater inflater = LayoutInflater.from(this.context);
        View expressView = inflater.inflate(
                R.layout.view_inputsystem_grid_expression, null);
        GridView emojiGrid = expressView.findViewById(R.id.gv_express);
        emojiGrid.setNumColumns(columns);
        emojiGrid.setAdapter(new ExpressionGridAdapter(page, pageSize, emojiList,
                inflater));
        emojiGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                    int position, long id) {
                if (null != inputText) {
                    // Converts a cell position on this page into the shared list index, e.g.
                    // position 4 on page 2 with pageSize 18 gives 40.
                    int index = position + page * pageSize;
                    if (!emojiList.get(index)
                            .equals("icon_emoji_delete")) {
                        // Inserts at the selection start, and the span is sized to the field's
                        // line height.
                        inputText
                                .getEditableText()
                                .insert(inputText
                                                .getSelectionStart(),
                                        ExpressionHelper.getEmojiSpan(context,
                                                emojiList
                                                        .get(index),
                                                inputText.getLineHeight()));
                    } else {
                        try {
                            // 删除表情图片
                            // 光标的位置
                            int cursor = inputText.getSelectionStart();
                            // Acts as backspace. If the character before the cursor is ']', the
                            // text is scanned back to the nearest '[' and selectPos becomes the
                            // index just after it; otherwise, or when no '[' is found, one
                            // character is removed. For "hi[smile]" with the cursor at 9,
                            // selectPos is 3, and since 9 - 3 > 3 the range 2..9, including '[',
                            // is deleted.
                            if (cursor != 0) {
                                // 删除字符的起始坐标
                                int selectPos = cursor - 1;
                                // 可能存在的表情名
                                StringBuilder nearEmojiName = new StringBuilder();
                                if (inputText.getText().charAt(
                                        cursor - 1) == ']') {
                                    int tempCursor = cursor;
                                    while (tempCursor > 0) {
                                        nearEmojiName.insert(
                                                0,
                                                inputText.getText().charAt(
                                                        tempCursor - 1));
                                        if (inputText.getText().charAt(
                                                tempCursor - 1) == '[') {
                                            selectPos = tempCursor;
                                            break;
                                        }
                                        tempCursor--;
                                    }
                                }
                                // 较长的[...]片段连同'['一起删除
                                if (cursor - selectPos > 3) {
                                    inputText.getEditableText().delete(
                                            selectPos - 1, cursor);
                                } else {
                                    inputText.getEditableText().delete(
                                            selectPos, cursor);
                                }
                            }
                        } catch (Exception e) {
                        }
                    }
                }
            }
        });
        return expressView;
    }

    private TabPagerView.PageChangeListener pageListener = new TabPagerView.PageChangeListener() {

        // Tracks the highlighted dot, so only that dot and the newly selected one need their
        // backgrounds swapped.
        int currentPage = 0;

        @Override
        public void onPageSelected(int page) {
            spotLayout.getChildAt(currentPage).setBackgroundResource(
                    R.drawable.d1);
            spotLayout.getChildAt(page).setBackgroundResource(R.drawable.d2);
            currentPage = page;
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        @Override
        public void onPageScrollStateChanged(int state) {
        }

    };

    /**
     * Clicks have an effect only after this is called, because the click handler checks for null
     * and otherwise ignores taps.
     */
    public void setInputText(EditText inputText) {
        this.inputText = inputText;
    }

}
