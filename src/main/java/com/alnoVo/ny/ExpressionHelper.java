package com.alnoVo.ny;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ImageSpan;

import com.yxxinglin.xzid14100.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * 表情的名字和图文
 */
public class ExpressionHelper {

    /**
     * The emoji drawable names, in a new list that the caller may change.
     */
    public static List<String> getEmojiNames(Context context) {
        return new ArrayList<String>(Arrays.asList(
                context.getResources().getStringArray(R.array.emoji_names)));
    }

    /**
     * The text "[name]" shown as the named emoji drawable, size x size pixels.
     */
    public static SpannableString getEmojiSpan(Context context, String name, int size) {
        Drawable drawable = context.getDrawable(context.getResources().getIdentifier(
                name, "drawable", context.getPackageName()));
        drawable.setBounds(0, 0, size, size);
        SpannableString span = new SpannableString("[" + name + "]");
        span.setSpan(new ImageSpan(drawable), 0, span.length(),
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return span;
    }
}
