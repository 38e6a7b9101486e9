// Stand-in for androidx.emoji.widget.EmojiButton (androidx.emoji, not served): a plain button.
// AppCompat already draws emoji through emoji2, so nothing more is needed for the PIN keys.
package androidx.emoji.widget;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatButton;

/**
 * Adds no EmojiCompat processing, unlike the library class.
 */
public class EmojiButton extends AppCompatButton {

    public EmojiButton(Context context) {
        super(context);
    }

    public EmojiButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
