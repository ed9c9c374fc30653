/*
 * Dialog base that, once a subclass turns full screen on, sizes its dialog window to the visible
 * area of the host activity. onStart registers a global layout listener on the activity's content
 * view and sizes the window at once. Each later layout pass resizes it again, so the dialog
 * follows changes in the visible frame until onStop removes the listener.
 */
package com.lantalix.ui.widget;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Build;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;

public class BaseDialogFragment extends DialogFragment
        implements ViewTreeObserver.OnGlobalLayoutListener {

    /**
     * Read only in onStart, so it must be set before the fragment starts to take effect.
     */
    private boolean mFullScreen;
    private View mRootView;

    protected void setFullScreen(boolean fullScreen) {
        mFullScreen = fullScreen;
    }

    @Override
    public void onStart() {
        super.onStart();

        if (mFullScreen) {
            Dialog dlg = getDialog();
            if (dlg == null) {
                return;
            }

            mRootView = getActivity().getWindow().getDecorView()
                    .findViewById(android.R.id.content);
            mRootView.getViewTreeObserver().addOnGlobalLayoutListener(this);
            // The first sizing happens here instead of waiting for the next layout pass.
            onGlobalLayout();
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        // The listener is registered in onStart and removed in onStop;
        // removeOnGlobalLayoutListener exists only from API 16, hence the older call below.
        if (mRootView != null && mRootView.getViewTreeObserver() != null) {
            // The check passes only above API 17, so API 16 and 17 also use the older method name.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR1) {
                mRootView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            } else {
                mRootView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            }
        }
        mRootView = null;
    }

    @Override
    public void onGlobalLayout() {
        FragmentActivity activity = getActivity();
        Dialog dlg = getDialog();
        if (activity == null || dlg == null) {
            return;
        }
        Point size = getWindowSize();
        if (size != null) {
            dlg.getWindow().setLayout(size.x, size.y);
        }
    }

    protected Point getWindowSize() {
        Activity activity = getActivity();
        Dialog dlg = getDialog();
        if (activity == null || dlg == null) {
            return null;
        }

        Rect rectangle = new Rect();
        Window window = activity.getWindow();
        // The visible display frame leaves out system decorations such as the status bar. A frame
        // from (0,63) to (1080,1920) gives a window of 1080 by 1857 pixels.
        window.getDecorView().getWindowVisibleDisplayFrame(rectangle);

        Point size = new Point();
        size.x = rectangle.right - rectangle.left;
        size.y = rectangle.bottom - rectangle.top;

        return size;
    }

}
