/*
 * Shows one modal overlay at a time on top of an activity: a progress spinner, a cross or check
 * popup, or a plain message. Each show method records the activity, hides the current dialog,
 * builds a fresh AppCompatDialog through buildDlg, and stores a key such as "Progress:" plus the
 * text in isShowing. A call whose key equals the current one returns at once, so repeating the
 * same text doesn't rebuild the dialog. The popup and message variants schedule their own closing
 * on a Handler but close only the dialog they created. hide clears the keep-screen-on flag that
 * the progress and popup variants set.
 */
package fr.quamedex.patv_mobile;

import android.content.DialogInterface;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDialog;
import androidx.core.content.ContextCompat;

public class InfoManager {

    /**
     * The only live dialog. Null means nothing is shown, and the delayed closers compare against
     * it to tell whether their dialog is still the current one.
     */
    private AppCompatDialog mDlg;

    /**
     * Set by the progress and popup methods so that hide knows to clear the content view's
     * keep-screen-on flag.
     */
    private boolean mKeepScreenOn = false;

    /**
     * The kind and text of the dialog on screen. For example, it is "Check:Saved" after
     * showPopupCheck with "Saved", and "none" after hide. It is read only to skip a show call
     * identical to the current one.
     */
    private String isShowing = "none";

    private AppCompatActivity mActivity = null;

    // Context setter : sets the activity the dialogs are built on
    public void setActivity(AppCompatActivity mActivity)
    {
        this.mActivity = mActivity;
    }

    /**
     * Creates a centered, wrap-content translucent dialog but doesn't show it, and leaves mDlg
     * untouched when mActivity is null. The key listener forwards Back to the activity and returns
     * true for every key, so the dialog consumes all keys and never closes itself on Back.
     */
    private void buildDlg()
    {
        try {
            if( mActivity != null ) {
                mDlg = new AppCompatDialog(mActivity, R.style.Theme_AppCompat_Translucent);
                Window window = mDlg.getWindow();
                window.setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                window.setGravity(Gravity.CENTER);
                mDlg.setOnKeyListener(new DialogInterface.OnKeyListener() {
                    @Override
                    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {

                        if (keyCode == KeyEvent.KEYCODE_BACK) {
                            mActivity.onBackPressed();
                        }
                        return true;
                    }});
            }}catch (Exception e){Log.e("buildDlg",e.toString());}
    }

    /**
     * Does nothing when no dialog exists. Otherwise it dismisses the dialog and resets mDlg and
     * isShowing, so the next show call builds a new dialog and is not skipped as a repeat.
     */
    public void hide(){
        try {
            if( mDlg != null ){
                if( mActivity != null && mKeepScreenOn ) {
                    View v = mActivity.findViewById(android.R.id.content);
                    if( v != null )
                        v.setKeepScreenOn(false);
                }
                mDlg.hide();
                mDlg.dismiss();
                mDlg = null;
                isShowing = "none";
            }}catch (Exception e){Log.e("hide",e.toString());}
    }

    /**
     * Has no timer, so it stays until hide or another show call replaces it. In ListFragment that
     * happens in the response or error callback.
     */
    public void showProgress(AppCompatActivity activity, String tag){
        if( isShowing.equals("Progress:" + tag) )
            return;
        try {
            mActivity = activity;

            // hide runs first, so mDlg is null below unless an exception inside hide was logged
            // before it could reset the dialog.
            hide();
            if (mDlg == null) {

                buildDlg();
                if( mActivity != null ) {

                    View v = mActivity.findViewById(android.R.id.content);
                    v.setKeepScreenOn(true);
                    mKeepScreenOn = true;

                    mDlg.setContentView(R.layout.progress_large_dialog);

                    LinearLayout bg = mDlg.findViewById(R.id.background);
                    // 178 of 255 gives the background about 70% opacity.
                    bg.getBackground().setAlpha(178);

                    TextView t = mDlg.findViewById(R.id.messageTextView);
                    t.setText(tag);

                    mDlg.show();
                    isShowing = "Progress:" + tag;
                }
            }}catch (Exception e){Log.e("showProgress",e.toString());}
    }

    /**
     * Shows a cross with the text and closes it 2 s later.
     */
    public void showPopupCross( AppCompatActivity activity, String tag) {
        if( isShowing.equals("Cross:" + tag) )
            return;
        try {
            mActivity = activity;

            hide();
            if (mDlg == null) {

                buildDlg();
                if( mActivity != null ) {

                    View v = mActivity.findViewById(android.R.id.content);
                    v.setKeepScreenOn(true);
                    mKeepScreenOn = true;

                    mDlg.setContentView(R.layout.layout_popup_cross);

                    LinearLayout bg = mDlg.findViewById(R.id.background);
                    bg.getBackground().setAlpha(178);

                    ImageView imageView = mDlg.findViewById(R.id.cross);
                    Drawable drawable = imageView.getDrawable();
                    // mutate gives this view its own drawable state, so the white tint does not
                    // spread to other uses of the same drawable resource.
                    drawable.mutate();
                    drawable.setColorFilter(ContextCompat.getColor(mActivity, android.R.color.white), PorterDuff.Mode.SRC_ATOP);
                    imageView.setImageDrawable(drawable);

                    TextView t = mDlg.findViewById(R.id.messageTextView);
                    t.setText(tag);

                    mDlg.show();
                    isShowing = "Cross:" + tag;

                    // Auto-closes after 2 s, unless another dialog has replaced it by then.
                    final AppCompatDialog dlg = mDlg;
                    // A no-argument Handler uses the calling thread's Looper, so these methods
                    // have to be called on a thread that has one, such as the UI thread.
                    new Handler().postDelayed(new Runnable() {
                        public void run() {
                            if( mDlg == dlg )
                                hide();
                        }
                    }, 2000);
                }
            }
        }catch (Exception e){Log.e("showProgress",e.toString());}
    }

    /**
     * Same pattern as the cross popup, with a check mark and the same 2 s auto-close.
     */
    public void showPopupCheck( AppCompatActivity activity, String tag){
        if( isShowing.equals("Check:" + tag) )
            return;
        try {
            mActivity = activity;

            hide();
            if (mDlg == null) {

                buildDlg();
                if( mActivity != null ) {

                    View v = mActivity.findViewById(android.R.id.content);
                    v.setKeepScreenOn(true);
                    mKeepScreenOn = true;

                    mDlg.setContentView(R.layout.layout_popup_check);

                    LinearLayout bg = mDlg.findViewById(R.id.background);
                    bg.getBackground().setAlpha(178);

                    // An empty tag hides the text view and leaves only the check mark; the key
                    // then becomes just "Check:".
                    if( tag.isEmpty() )
                        ((TextView)mDlg.findViewById(R.id.messageTextView)).setVisibility(View.GONE);
                    else
                    {
                        TextView t = mDlg.findViewById(R.id.messageTextView);
                        t.setText(tag);
                    }

                    mDlg.show();
                    isShowing = "Check:" + tag;

                    final AppCompatDialog dlg = mDlg;
                    new Handler().postDelayed(new Runnable() {
                        public void run() {
                            if( mDlg == dlg )
                                hide();
                        }
                    }, 2000);
                }
            }
        }catch (Exception e){Log.e("showProgress",e.toString());}
    }

    public void showPopupCheck( AppCompatActivity activity, String tag, final Runnable todoAfter){
        if( isShowing.equals("Check:" + tag) )
            return;
        try {
            mActivity = activity;

            hide();
            if (mDlg == null) {

                buildDlg();
                if( mActivity != null ) {

                    View v = mActivity.findViewById(android.R.id.content);
                    v.setKeepScreenOn(true);
                    mKeepScreenOn = true;

                    mDlg.setContentView(R.layout.layout_popup_check);

                    LinearLayout bg = mDlg.findViewById(R.id.background);
                    bg.getBackground().setAlpha(178);

                    if( tag.isEmpty() )
                        ((TextView)mDlg.findViewById(R.id.messageTextView)).setVisibility(View.GONE);
                    else
                    {
                        TextView t = mDlg.findViewById(R.id.messageTextView);
                        t.setText(tag);
                    }

                    mDlg.show();
                    isShowing = "Check:" + tag;

                    final AppCompatDialog dlg = mDlg;
                    new Handler().postDelayed(new Runnable() {
                        public void run() {
                            if( mDlg == dlg )
                                hide();
                            todoAfter.run();
                        }
                    }, 2000);
                }
            }
        }catch (Exception e){Log.e("showProgress",e.toString());}
    }

    /**
     * Does not keep the screen on. Because it is not cancelable, it stays for the full 3 s unless
     * hide or another show call replaces it.
     */
    public void showMessage(AppCompatActivity activity, String tag){
        if( isShowing.equals("Message:" + tag) )
            return;
        try {
            mActivity = activity;

            hide();
            if (mDlg == null) {
                buildDlg();

                mDlg.setContentView(R.layout.message_dialog);

                TextView t = mDlg.findViewById(R.id.messageView);
                t.setText(tag);

                mDlg.show();
                isShowing = "Message:" + tag;

                mDlg.setCancelable(false);

                final AppCompatDialog dlg = mDlg;
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        if( mDlg == dlg )
                            hide();
                    }
                }, 3000);

            }}catch (Exception e){Log.e("showMessage",e.toString());}
    }

    /**
     * Resolves the string resource and delegates, so the same-text check applies to the resolved
     * text rather than to the id.
     */
    public void showMessage(AppCompatActivity activity, int tag)
    {
        try {
            mActivity = activity;
            showMessage(activity, mActivity.getString(tag));
        }catch (Exception e){Log.e("showMessage",e.toString());}
    }
}
