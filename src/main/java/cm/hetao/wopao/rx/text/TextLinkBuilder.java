/*
 * Styles a whole text as a link. create returns a Builder, build makes the styler, and into puts a
 * coloured, underlined copy of the text on a TextView.
 */
package cm.hetao.wopao.rx.text;

import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.UnderlineSpan;
import android.widget.TextView;

/**
 * 把文字显示成链接样式（链接色 + 下划线）；点击由 TextView 自己的点击事件处理
 */
public class TextLinkBuilder {

    private final CharSequence text;

    private TextLinkBuilder(CharSequence text) {
        this.text = text;
    }

    public static Builder create(CharSequence text) {
        return new Builder(text);
    }

    /**
     * 设置到 TextView
     */
    public void into(TextView textView) {
        SpannableString spannable = new SpannableString(text);
        // The colour is read from the target view on each call to into, so each view gets its own
        // default link colour.
        int color = textView.getLinkTextColors().getDefaultColor();
        // The spans cover 0 to text.length(), so text must not be null. EXCLUSIVE_EXCLUSIVE keeps
        // the spans from growing over text inserted at either end.
        spannable.setSpan(new ForegroundColorSpan(color), 0, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannable.setSpan(new UnderlineSpan(), 0, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        textView.setText(spannable);
    }

    public static class Builder {

        private final CharSequence text;

        private Builder(CharSequence text) {
            this.text = text;
        }

        public TextLinkBuilder build() {
            return new TextLinkBuilder(text);
        }
    }
}
