/*
 * A vertical list for the quick jump bar that filters key events through a key intercept listener,
 * so that holding a key down does not keep changing the selection.
 */
package com.raltania.tablo.leanback.ui.quickjumpbar;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;

import androidx.leanback.widget.BaseGridView;

import com.raltania.tablo.leanback.ui.widgets.list.VerticalRecyclerView;
import com.raltania.tablo.ui.util.KeyEventUtil;

public final class QuickJumpBar extends VerticalRecyclerView {

    private boolean isKeyDown;

    public QuickJumpBar(Context context) {
        super(context);
        init();
    }

    public QuickJumpBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public QuickJumpBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        setOnKeyInterceptListener(new BaseGridView.OnKeyInterceptListener() {
            @Override
            public boolean onInterceptKeyEvent(KeyEvent event) {
                // While a key is held down, consume the repeated events until the key is
                // released, so items are not rapidly selected and deselected.
                if (isKeyDown && !KeyEventUtil.isKeyUp(event)) {
                    return true;
                }
                // The flag tracks the last event let through. Once it is set, only an event that
                // KeyEventUtil reports as key-up gets past the check above and updates it again.
                isKeyDown = KeyEventUtil.isKeyDown(event);
                return false;
            }
        });
    }
}
