// Stand-in for the showcase library the app was built with (its 1.0 API; no registry serves it): only what
// GrillaActivity calls. A dimmed layer over the screen showing a custom layout; a tap on the focused view goes through
// to it (when enabled), a tap anywhere else closes the layer.
package me.toptas.fancyshowcase;

import android.app.Activity;
import android.graphics.Rect;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class FancyShowCaseView extends FrameLayout {

    private final Activity activity;
    private View focusView;
    private boolean touchOnFocusedView;
    private int customViewRes;
    private OnViewInflateListener inflateListener;

    private FancyShowCaseView(Activity activity) {
        super(activity);
        this.activity = activity;
        // Unlike the library, which cuts a highlighted hole around the focused view and animates
        // the layer in and out, this stub shows a flat dim color with no cutout. It appears and
        // disappears at once.
        setBackgroundColor(0xB3000000);
    }

    public void show() {
        if (getParent() != null) {
            return;
        }
        ViewGroup contenido = activity.findViewById(android.R.id.content);
        if (customViewRes != 0) {
            View vista = LayoutInflater.from(activity).inflate(customViewRes, this, false);
            addView(vista);
            if (inflateListener != null) {
                inflateListener.onViewInflated(vista);
            }
        }
        contenido.addView(this, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void hide() {
        ViewGroup padre = (ViewGroup) getParent();
        if (padre != null) {
            padre.removeView(this);
        }
        removeAllViews();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        if (touchOnFocusedView && focusView != null) {
            int[] foco = new int[2];
            int[] origen = new int[2];
            focusView.getLocationInWindow(foco);
            getLocationInWindow(origen);
            Rect zona = new Rect(foco[0], foco[1], foco[0] + focusView.getWidth(), foco[1] + focusView.getHeight());
            if (zona.contains((int) event.getX() + origen[0], (int) event.getY() + origen[1])) {
                return false;
            }
        }
        if (event.getAction() == MotionEvent.ACTION_UP) {
            hide();
        }
        return true;
    }

    public static class Builder {

        private final FancyShowCaseView vista;

        public Builder(Activity activity) {
            vista = new FancyShowCaseView(activity);
        }

        public Builder focusOn(View view) {
            vista.focusView = view;
            return this;
        }

        public Builder enableTouchOnFocusedView(boolean enable) {
            vista.touchOnFocusedView = enable;
            return this;
        }

        public Builder customView(int layoutResource, OnViewInflateListener listener) {
            vista.customViewRes = layoutResource;
            vista.inflateListener = listener;
            return this;
        }

        public FancyShowCaseView build() {
            return vista;
        }
    }
}
