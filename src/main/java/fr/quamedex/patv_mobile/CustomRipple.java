package fr.quamedex.patv_mobile;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;

/**
 * Layout that pulses concentric circles from its centre, behind its children, while the ripple
 * animation runs.
 */
public class CustomRipple extends RelativeLayout {

    private static final int RIPPLE_COUNT = 3;
    private static final int RIPPLE_DURATION = 3000;
    private static final float RIPPLE_SCALE = 2.5f;
    private static final float RIPPLE_RADIUS_DP = 48;

    private final ArrayList<RippleView> rippleViews = new ArrayList<>();
    private AnimatorSet animatorSet;
    private boolean animationRunning = false;

    public CustomRipple(Context context) {
        super(context);
        init(context);
    }

    public CustomRipple(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public CustomRipple(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        float radius = RIPPLE_RADIUS_DP * context.getResources().getDisplayMetrics().density;

        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(ContextCompat.getColor(context, R.color.primary));

        ArrayList<Animator> animators = new ArrayList<>();
        // Each circle starts a fraction of the period after the previous one
        int delay = RIPPLE_DURATION / RIPPLE_COUNT;
        for (int i = 0; i < RIPPLE_COUNT; i++) {
            RippleView rippleView = new RippleView(context, paint, radius);
            rippleView.setVisibility(INVISIBLE);
            // Transparent until its own delayed start
            rippleView.setAlpha(0f);
            LayoutParams params = new LayoutParams((int) (2 * radius), (int) (2 * radius));
            params.addRule(CENTER_IN_PARENT, TRUE);
            // Index 0 keeps the circles behind the button
            addView(rippleView, 0, params);
            rippleViews.add(rippleView);

            animators.add(createAnimator(rippleView, "scaleX", 1.0f, RIPPLE_SCALE, i * delay));
            animators.add(createAnimator(rippleView, "scaleY", 1.0f, RIPPLE_SCALE, i * delay));
            animators.add(createAnimator(rippleView, "alpha", 0.6f, 0f, i * delay));
        }

        animatorSet = new AnimatorSet();
        animatorSet.playTogether(animators);
    }

    private static ObjectAnimator createAnimator(View target, String property, float from, float to, int delay) {
        ObjectAnimator animator = ObjectAnimator.ofFloat(target, property, from, to);
        animator.setRepeatCount(ValueAnimator.INFINITE);
        animator.setRepeatMode(ValueAnimator.RESTART);
        animator.setStartDelay(delay);
        animator.setDuration(RIPPLE_DURATION);
        return animator;
    }

    public void startRippleAnimation() {
        if (animationRunning) {
            return;
        }
        for (RippleView rippleView : rippleViews) {
            rippleView.setVisibility(VISIBLE);
        }
        animatorSet.start();
        animationRunning = true;
    }

    /**
     * Does nothing when no animation runs.
     */
    public void stopRippleAnimation() {
        if (!animationRunning) {
            return;
        }
        animatorSet.cancel();
        for (RippleView rippleView : rippleViews) {
            rippleView.setVisibility(INVISIBLE);
            rippleView.setAlpha(0f);
        }
        animationRunning = false;
    }

    private static class RippleView extends View {

        private final Paint paint;
        private final float radius;

        RippleView(Context context, Paint paint, float radius) {
            super(context);
            this.paint = paint;
            this.radius = radius;
        }

        @Override
        protected void onDraw(Canvas canvas) {
            canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, radius, paint);
        }
    }
}
