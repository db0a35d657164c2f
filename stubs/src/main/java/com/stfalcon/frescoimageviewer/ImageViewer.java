// Stand-in for frescoimageviewer 0.5.0's ImageViewer (com.github.stfalcon:frescoimageviewer),
// which no Maven repository here serves. Only the Builder calls the app makes: show() opens a
// full-screen dialog with the start image (a Fresco SimpleDraweeView) and the overlay view on
// top; no paging or zooming.
package com.stfalcon.frescoimageviewer;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.facebook.drawee.view.SimpleDraweeView;

import java.util.ArrayList;
import java.util.List;

public class ImageViewer {

    /** Turns one item of the list into the URL of its image. */
    public interface Formatter<T> {
        String format(T t);
    }

    private static ImageViewer lastShown;

    private final Dialog dialog;
    private final String currentUrl;
    private final int currentPosition;

    private ImageViewer(Dialog dialog, String currentUrl, int currentPosition) {
        this.dialog = dialog;
        this.currentUrl = currentUrl;
        this.currentPosition = currentPosition;
    }

    /** Closes the viewer. */
    public void onDismiss() {
        dialog.dismiss();
    }

    // ---- For tests ----

    /** The viewer most recently opened by show(), or null if none was. */
    public static ImageViewer getLastShown() {
        return lastShown;
    }

    /** The URL (formatted item) of the image on screen. */
    public String getCurrentUrl() {
        return currentUrl;
    }

    /** The index in the list of the image on screen (the start position). */
    public int getCurrentPosition() {
        return currentPosition;
    }

    public boolean isShowing() {
        return dialog.isShowing();
    }

    public static class Builder<T> {
        private final Context context;
        private final List<T> items;
        private Formatter<T> formatter;
        private int startPosition;
        private View overlayView;

        public Builder(Context context, List<T> items) {
            this.context = context;
            this.items = new ArrayList<>(items);
        }

        public Builder<T> setFormatter(Formatter<T> formatter) {
            this.formatter = formatter;
            return this;
        }

        public Builder<T> setStartPosition(int position) {
            this.startPosition = position;
            return this;
        }

        public Builder<T> setOverlayView(View view) {
            this.overlayView = view;
            return this;
        }

        public ImageViewer show() {
            String url = null;
            if (startPosition >= 0 && startPosition < items.size()) {
                T item = items.get(startPosition);
                url = formatter != null ? formatter.format(item) : String.valueOf(item);
            }

            FrameLayout root = new FrameLayout(context);
            root.setBackgroundColor(0xFF000000);
            SimpleDraweeView image = new SimpleDraweeView(context);
            if (url != null) {
                image.setImageURI(url);
            }
            root.addView(image, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            if (overlayView != null) {
                root.addView(overlayView, new FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            }

            Dialog dialog = new Dialog(context, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
            dialog.setContentView(root);
            dialog.show();

            ImageViewer viewer = new ImageViewer(dialog, url, startPosition);
            lastShown = viewer;
            return viewer;
        }
    }
}
