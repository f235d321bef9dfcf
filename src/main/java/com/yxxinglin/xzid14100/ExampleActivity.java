package com.yxxinglin.xzid14100;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.alnoVo.ko.ClipZoomImageView;
import com.alnoVo.ko.ExpressionPanel;

/**
 * Example host screen: a text field typed into by the emoji panel, and a picture to crop with
 * the Clip button, whose result is shown beside it.
 */
public class ExampleActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_example);
        ExpressionPanel panel = findViewById(R.id.expression_panel);
        panel.setInputText(findViewById(R.id.input_text));
        final ClipZoomImageView clipView = findViewById(R.id.clip_view);
        final ImageView result = findViewById(R.id.clip_result);
        findViewById(R.id.clip_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                result.setImageBitmap(clipView.getClippedBitmap());
            }
        });
    }
}
