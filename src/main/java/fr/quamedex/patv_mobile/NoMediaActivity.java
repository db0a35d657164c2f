/*
 * Shows a placeholder screen saying that no photo or text message is available for a subscriber.
 * The "error" extra chooses the photo variant or the text variant. The "label" extra puts a name
 * into the message, with a generic subscriber string as the fallback.
 */
package fr.quamedex.patv_mobile;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.core.content.ContextCompat;

@SuppressWarnings("CanBeFinal")
public class NoMediaActivity extends BaseActivity
{
    /**
     * Static, so it holds the bundle of the most recent creation across all instances.
     */
    public        static Bundle  mSavedInstanceState;
    public               Context mContext;
    private               ImageView mHolderImageView;
    private               TextView  mHolderTextView;

    /**
     * Static and overwritten only when the intent has extras, so a launch without extras reuses
     * the previous label. On the first launch without extras it falls back to the generic string.
     */
    public static String label = "";
    public static String error;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        mSavedInstanceState = savedInstanceState;

        super.onCreate(savedInstanceState);

        // init the activity
        setContentView(R.layout.activity_no_media);

        //get the actionBar
        ActionBar actionBar = getSupportActionBar();

        mContext = this;

        Drawable drawable;

        // Alpha is on a 0 to 255 scale, so 80 makes the background partly transparent.
        findViewById(R.id.linear).getBackground().setAlpha(80);

        // get views
        mHolderImageView = findViewById(R.id.holderImageview);
        mHolderTextView  = findViewById(R.id.holderTextview);

        // error is reset on every creation, unlike label, so a launch without extras always gets
        // the text variant.
        error = "";
        if (getIntent() != null && getIntent().getExtras() != null)
        {
            error   = getIntent().getExtras().getString("error", "");
            label   = getIntent().getExtras().getString("label", "");
        }

        if (label.isEmpty()) label = getString(R.string.theSubcriber);

        // Any value other than "photo", including "", gives the text-message variant.
        if (error.equals("photo"))
        {
            drawable = ContextCompat.getDrawable(mContext, R.drawable.photo_holder);
            mHolderImageView.setImageDrawable(drawable);
            // The label fills the placeholder in the resource's format string.
            mHolderTextView.setText(String.format(getString(R.string.noMediaPhoto), label));

            actionBar.setTitle(getString(R.string.sendAPhoto));
        }
        else
        {
            drawable = ContextCompat.getDrawable(mContext, R.drawable.text_holder);
            mHolderImageView.setImageDrawable(drawable);
            mHolderTextView.setText(String.format(getString(R.string.noMediaMessage), label));

            actionBar.setTitle(getString(R.string.sendATextMessage));
        }
    }
}
