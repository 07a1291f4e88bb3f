/*
 * Shows a dialog pinned to the top edge of the screen at full width, with a title, body text and
 * caller-added action buttons. The constructor inflates dialog_top and caches its views; callers
 * then set the title and text and call addButton once per action. Since back-press cancelling is
 * off, the dialog closes through a button.
 */
package com.weldevex.shoppingscout.utils;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.weldevex.shoppingscout.R;

public class TopDialog extends Dialog {

    private LinearLayout layout;
    private TextView tvTitle;
    private TextView tvText;

    public TopDialog(Context context) {
        super(context);
        // Must run before setContentView, which is when Android locks window features; this hides
        // the window's own title bar, so the setTitle overrides below target the layout's
        // TextView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        setContentView(R.layout.dialog_top);
        setCancelable(false);

        layout = (LinearLayout) findViewById(R.id.layout);
        tvTitle = (TextView) findViewById(R.id.tv_title);
        tvText = (TextView) findViewById(R.id.tv_text);

        // Gravity TOP|LEFT with zero offsets anchors the window at the top-left corner;
        // MATCH_PARENT width with WRAP_CONTENT height makes it a strip only as tall as its
        // content.
        WindowManager.LayoutParams wmlp = getWindow().getAttributes();
        wmlp.gravity = Gravity.TOP | Gravity.LEFT;
        wmlp.x = 0;
        wmlp.y = 0;
        wmlp.width = WindowManager.LayoutParams.MATCH_PARENT;
        wmlp.height = WindowManager.LayoutParams.WRAP_CONTENT;
    }

    @Override
    public void setTitle(CharSequence title) {
        tvTitle.setText(title);
    }

    @Override
    public void setTitle(int titleId) {
        tvTitle.setText(titleId);
    }

    public void setText(String text) {
        tvText.setText(text);
    }

    public static enum ButtonType {

        PRIMARY,
        DEFAULT
    }

    /**
     * Each call appends one 30dp-high button with a 10dp top margin after any earlier ones; a null
     * listener just dismisses.
     */
    public Button addButton(String title, ButtonType type, final View.OnClickListener listener) {
        final Button button = new Button(getContext());
        button.setText(title);
        button.setTextColor(Color.WHITE);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dismiss runs before the listener, so a listener that opens another dialog does
                // so after this one is closing.
                dismiss();
                if (listener != null) listener.onClick(button);
            }
        });
        switch (type) {
            // Transparent background plus underlined text gives a link-like secondary action,
            // versus the orange rounded PRIMARY style.
            case DEFAULT:
                button.setBackgroundColor(Color.TRANSPARENT);
                button.setPaintFlags(button.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
                break;
            case PRIMARY:
                MyUtils.setViewBackgroundDrawable(button, MyUtils.getRoundedBackground(getContext(), getContext().getResources().getColor(R.color.orange), 3, 3, 3, 3));
                break;
        }
        button.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, MyUtils.dpToPx(getContext(), 30));
        params.topMargin = MyUtils.dpToPx(getContext(), 10);
        layout.addView(button, params);
        return button;
    }
}
