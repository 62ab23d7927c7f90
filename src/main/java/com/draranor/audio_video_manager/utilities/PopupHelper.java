package com.draranor.audio_video_manager.utilities;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.widget.PopupWindow;

public class PopupHelper {

    /**
     * A focusable popup that an outside touch dismisses; the caller sets content, size and
     * animation.
     */
    public static PopupWindow newBasicPopupWindow(Context context) {
        PopupWindow window = new PopupWindow(context);
        window.setTouchable(true);
        window.setFocusable(true);
        window.setOutsideTouchable(true);
        // Without a background drawable an outside touch would not dismiss the window.
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        return window;
    }
}
