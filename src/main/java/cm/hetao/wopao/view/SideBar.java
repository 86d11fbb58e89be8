/*
 * Shows A–Z and # stacked in equal slots down its height, and maps a finger's vertical position to
 * one of them. Each change of slot while touching updates choose, calls whichever of the two
 * listeners is set, shows the letter in the attached TextView and redraws with it highlighted.
 * Lifting or cancelling the touch clears the highlight and hides the TextView.
 */
package cm.hetao.wopao.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

/**
 * 通讯录右侧字母索引栏：A-Z 和 #
 */
public class SideBar extends View {

    /**
     * There are 27 entries, and an entry's index is its slot number from the top.
     */
    private static final String[] LETTERS = {"A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K",
            "L", "M", "N", "O", "P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z", "#"};

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * -1 means no letter is highlighted.
     */
    private int choose = -1; // 当前触摸的字母
    private TextView textView; // 显示当前字母的提示框
    private OnTouchingLetterChangedListener touchingListener;
    private OnLetterChangedListener letterListener;

    public SideBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        // 12sp is scaled by scaledDensity, so the letters follow the user's font size setting.
        paint.setTextSize(12 * context.getResources().getDisplayMetrics().scaledDensity);
        paint.setTextAlign(Paint.Align.CENTER);
    }

    public void setTextView(TextView textView) {
        this.textView = textView;
    }

    public void setOnTouchingLetterChangedListener(OnTouchingLetterChangedListener listener) {
        this.touchingListener = listener;
    }

    /**
     * This overload has the same name but takes a different listener type. The argument's type
     * decides which field is set, and both listeners can be set at once.
     */
    public void setOnTouchingLetterChangedListener(OnLetterChangedListener listener) {
        this.letterListener = listener;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // For example, a height of 540 gives 20 px per slot.
        float singleHeight = (float) getHeight() / LETTERS.length;
        Paint.FontMetrics metrics = paint.getFontMetrics();
        for (int i = 0; i < LETTERS.length; i++) {
            paint.setColor(i == choose ? Color.parseColor("#3399FF") : Color.parseColor("#666666"));
            // Ascent is negative and descent positive, so subtracting their mean centres each
            // glyph vertically in its slot.
            float y = singleHeight * i + singleHeight / 2 - (metrics.ascent + metrics.descent) / 2;
            canvas.drawText(LETTERS[i], getWidth() / 2f, y, paint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // For example, y 250 on a height of 540 gives 12.5, which becomes 12, "M". A point
        // slightly above the top truncates to 0, "A", while y at or past the height gives 27 or
        // more and is ignored.
        int index = (int) (event.getY() / getHeight() * LETTERS.length);
        switch (event.getAction()) {
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                choose = -1;
                if (textView != null) {
                    textView.setVisibility(View.INVISIBLE);
                }
                invalidate();
                break;
            default:
                // DOWN and MOVE both land here, and listeners fire only when the slot changes, so
                // moving within one slot does nothing.
                if (index != choose && index >= 0 && index < LETTERS.length) {
                    choose = index;
                    String letter = LETTERS[index];
                    if (touchingListener != null) {
                        touchingListener.onTouchingLetterChanged(letter);
                    }
                    if (letterListener != null) {
                        letterListener.onLetterChanged(letter);
                    }
                    if (textView != null) {
                        textView.setText(letter);
                        textView.setVisibility(View.VISIBLE);
                    }
                    invalidate();
                }
                break;
        }
        // Returning true claims the whole gesture, so MOVE and UP events keep arriving.
        return true;
    }

    /**
     * 触摸字母改变（通讯录）
     */
    public interface OnTouchingLetterChangedListener {
        void onTouchingLetterChanged(String letter);
    }

    /**
     * 触摸字母改变（选择成员）
     */
    public interface OnLetterChangedListener {
        void onLetterChanged(String letter);
    }
}
