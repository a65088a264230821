package io.valralor.android.dev.ui;

import android.content.Context;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.AttributeSet;
import android.view.View;
import android.webkit.WebView;

/**
 * Pull to refresh around a WebView: refreshes only when the page is scrolled to its top.
 */
public class SwipeRefreshForWebview extends SwipeRefreshLayout {

    public SwipeRefreshForWebview(Context context) {
        super(context);
    }

    public SwipeRefreshForWebview(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean canChildScrollUp() {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child instanceof WebView)
                return child.getScrollY() > 0;
        }
        return super.canChildScrollUp();
    }
}
