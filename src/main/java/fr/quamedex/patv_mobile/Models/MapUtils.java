/*
 * Renders a Drawable onto a new ARGB_8888 bitmap and wraps it as a Google Maps BitmapDescriptor
 * for use as a marker icon. The shorter getMarkerIconFromDrawable overloads pass no tint and then
 * the drawable's intrinsic size down to the four-argument one. getMarkerPoint does the same
 * drawing with the app's round drawable at a fixed 40x40 size. In both paths a color of 0 means no
 * tint.
 */
package fr.quamedex.patv_mobile.Models;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.LightingColorFilter;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;

import androidx.core.content.ContextCompat;

import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;

import fr.quamedex.patv_mobile.App;
import fr.quamedex.patv_mobile.R;

public class MapUtils {

    public static BitmapDescriptor getMarkerIconFromDrawable(Drawable drawable) {
        return getMarkerIconFromDrawable(drawable, 0);
    }

    public static BitmapDescriptor getMarkerIconFromDrawable(Drawable drawable, int color) {
        return getMarkerIconFromDrawable(drawable, color, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
    }

    public static BitmapDescriptor getMarkerIconFromDrawable(Drawable drawable, int color, int width, int height) {
        Canvas canvas = new Canvas();
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        canvas.setBitmap(bitmap);

        // LightingColorFilter multiplies each channel by white, which leaves it unchanged, and
        // then adds the tint, clamped at 255. mutate() comes first so that the filter stays on
        // this drawable and is not shared with other drawables loaded from the same resource.
        if (color != 0) {
            drawable.mutate();
            drawable.setColorFilter(new LightingColorFilter(ContextCompat.getColor(App.getInstance(),
                    android.R.color.white), color));
        }

        // Without bounds the drawable has an empty rectangle and draw() paints nothing onto the
        // bitmap.
        drawable.setBounds(0, 0, width, height);
        drawable.draw(canvas);

        return BitmapDescriptorFactory.fromBitmap(bitmap);
    }

    public static BitmapDescriptor getMarkerPoint(int color) {
        Canvas canvas = new Canvas();
        int width = 40;
        int height = 40;
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        canvas.setBitmap(bitmap);

        Drawable drawable = ContextCompat.getDrawable(App.getInstance(), R.drawable.black_round);

        // Only a tinted dot is made translucent (alpha 150 of 255). SRC_ATOP keeps the drawable's
        // shape but paints it in the given color, while color 0 draws it unchanged and opaque.
        if (color != 0) {
            drawable.mutate();
            drawable.setAlpha(150);
            drawable.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
        }

        drawable.setBounds(0, 0, width, height);
        drawable.draw(canvas);

        return BitmapDescriptorFactory.fromBitmap(bitmap);
    }

}
