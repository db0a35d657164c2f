/*
 * Shows a cared person's photos as a grid grouped by media module, reloading them from the server
 * on each resume. onCreate builds the adapter over an empty photosJson and reads the person from
 * CaredDashboardActivity.mAide. The bottom button opens an image picker, and the picked bitmap is
 * written to the "temp" file before PhotoActivity starts. A tap opens a full-screen viewer over
 * photosJson; a long press opens a menu that leads to annotation or deletion dialogs. Each of
 * these sends a request that, on success, calls getCaredUserPhotoList, which replaces photosJson
 * and passes it to the adapter. idAide is sent with every request.
 */
package fr.quamedex.patv_mobile;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.InputFilter;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.PopupMenu;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.stfalcon.frescoimageviewer.ImageViewer;

import fr.quamedex.patv_mobile.http_requests.WebConstants;
import fr.quamedex.patv_mobile.http_requests.WebRequest;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PhotosListActivity extends BaseActivity {

    private RecyclerView mListView;
    private PhotosListAdapter mListAdapter;
    private LinearLayout holder;
    private ImageView holderPicto;
    private TextView holderTextView;
    /**
     * Latest list response, replaced whole by getCaredUserPhotoList and passed to the adapter at
     * the same moment, so onItemClick flattens exactly what the grid shows.
     */
    private JSONObject photosJson;

    /**
     * These static fields are filled in onCreate from the dashboard's selection; idAide is sent as
     * cared_id in every request and as an extra to PhotoActivity.
     */
    public static JSONObject mAide;
    public static String labelAide;
    public static String idAide;

    /**
     * Static reference to the most recently created instance, used by the picker button's
     * listener.
     */
    public static Context mContext;

    /**
     * Menu item ids, matched in onMenuItemClick to route to the annotation or deletion dialog.
     */
    final static int CONTEXT_MENU_REMOVE_ITEM = 101;
    final static int CONTEXT_MENU_CANCEL = 102;
    final static int CONTEXT_MENU_ANNOTATION = 103;

    private static RelativeLayout mButtonLayout;

    /**
     * Request code matched in onActivityResult to tell the picker's result apart from other
     * results.
     */
    private static final int PICK_IMAGE_ID = 234;
    private Bitmap mBitmap = null;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_photos_list);
        mContext = this;
        photosJson = new JSONObject();

        holder = findViewById(R.id.holder);
        holderPicto = findViewById(R.id.holder_imageView);
        holderTextView = findViewById(R.id.holder_textView);

        mListView = findViewById(R.id.list);

        // The layout manager must be set before the adapter is built, because the
        // PhotosListAdapter constructor reads it back as a GridLayoutManager to install its span
        // lookup.
        mListView.setLayoutManager(new GridLayoutManager(this, calculateNoOfColumns(this)));

        // The adapter starts on an empty JSONObject; real data arrives from the request sent in
        // onResume.
        mListAdapter = new PhotosListAdapter(this, photosJson, mListView);
        mListView.setAdapter(mListAdapter);

        mAide = CaredDashboardActivity.mAide;

        // When mAide is null, idAide and labelAide keep whatever they held before, since they are
        // static.
        if (mAide != null) {
            // Tries "id" first and falls back to "caredId"; if both are missing, idAide is left
            // unchanged.
            try {
                idAide = mAide.getString("id");
            } catch (JSONException e) {
                e.printStackTrace();
                try {
                    idAide = mAide.getString("caredId");
                } catch (JSONException ex) {
                    ex.printStackTrace();
                }
            }
            try {
                // Builds "first last" from both fields; if either one is missing, "caredLabel" is
                // used instead.
                labelAide = mAide.getString("first_name") + " " + mAide.getString("last_name");
            } catch (JSONException e) {
                e.printStackTrace();
                try {
                    labelAide = mAide.getString("caredLabel");
                } catch (JSONException ex){
                    ex.printStackTrace();
                }
            }
        }

        mButtonLayout = findViewById(R.id.bottomButtonLayout);
        mButtonLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent chooseImageIntent = ImagePicker.getPickImageIntent(mContext);
                // The result comes back to onActivityResult under PICK_IMAGE_ID.
                startActivityForResult(chooseImageIntent, PICK_IMAGE_ID);
                overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
            }
        });
    }

    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode)

        {
            case PICK_IMAGE_ID:
                mBitmap = ImagePicker.getImageFromResult(this, resultCode, data);
                // The write finishes synchronously, before PhotoActivity is launched. If saving
                // fails, PhotoActivity does not start, since it would show an older picture.
                if (mBitmap != null && saveBitmap(mBitmap)) {
                    Intent intent = new Intent(this, PhotoActivity.class);
                    intent.putExtra("idAide", idAide);
                    startActivity(intent);
                    overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
                }
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }
    }

    /**
     * Writes the bitmap as JPEG at quality 100 to the app-private file "temp". MODE_PRIVATE
     * replaces the previous content rather than appending. Returns false on any exception.
     */
    private boolean saveBitmap(Bitmap bitmap) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            // The bitmap is compressed into memory before the file is opened, so an exception
            // during compression leaves the previous "temp" file untouched.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bytes);
            String destinationFileName = "temp";

            FileOutputStream fileOutputStream = this.openFileOutput(destinationFileName, MODE_PRIVATE);
            try {
                fileOutputStream.write(bytes.toByteArray());
            } finally {
                // Closes the stream even when write throws; the exception then reaches the outer
                // catch and the method returns false.
                fileOutputStream.close();
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloads on every resume, including on returning from the picker or PhotoActivity, so the
        // grid reflects the server's current state.
        getCaredUserPhotoList();
    }

    /**
     * Called by the adapter's updateData after it rebuilds its sections, with true when nothing is
     * left to show.
     */
    public void showHolderView(Boolean show) {
        if (show) {
            holder.setVisibility(View.VISIBLE);
            holderTextView.setText(R.string.noPhotoToDisplay);
        } else {
            holder.setVisibility(View.GONE);
        }
    }

    /**
     * Opens the full-screen viewer on all photos, starting at the clicked one.
     */
    public void onItemClick(View v, String moduleTitle, JSONObject contextJsonObject) {

        // Flattens every section into one list in response order. startPosition becomes the
        // flattened index of the last photo whose uri equals the clicked one's; no match leaves 0.
        // Example: sections holding 3 and 2 photos, clicking the second photo of the second
        // section gives indexes 0–2, then 3–4, so startPosition is 4.
        JSONArray photos = photosJson.optJSONArray("photoList");
        ArrayList<JSONObject> allPhotos = new ArrayList<>();
        int startPosition = 0;
        if (photos != null) {
            int index = 0;
            for (int i = 0; i < photos.length(); i++) {
                JSONObject item = photos.optJSONObject(i);
                if (item != null) {
                    JSONArray photoList = item.optJSONArray("photos");
                    if (photoList != null) {
                        for (int j = 0; j < photoList.length(); j++) {
                            JSONObject photoJson = photoList.optJSONObject(j);
                            // Entries that are not objects are skipped without advancing index, so
                            // index stays aligned with allPhotos.
                            if (photoJson != null) {
                                if (photoJson.optString("uri", "").equals(contextJsonObject.optString("uri", ""))) {
                                    startPosition = index;
                                }
                                allPhotos.add(photoJson);
                                index++;
                            }
                        }
                    }
                }
            }
        }

        // Giving the overlay a click listener makes it clickable, so taps on it are consumed
        // rather than passed through.
        RelativeLayout overlayView = new RelativeLayout(mThisActivity);
        overlayView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        ImageView ivClose = new ImageView(mThisActivity);
        Drawable closeDrawable = ContextCompat.getDrawable(mThisActivity, R.drawable.cross);
        // mutate gives this drawable its own state, so the white filter does not tint other uses
        // of the same cross resource.
        closeDrawable.mutate();
        closeDrawable.setColorFilter(ContextCompat.getColor(mThisActivity, android.R.color.white), PorterDuff.Mode.SRC_ATOP);
        // Example: at densityDpi 480 the factor is 480/160 = 3, so the 24 dp icon is 72 px and the
        // 16 dp margin is 48 px.
        int size = convertDpToPixel(24, mThisActivity);
        int margin = convertDpToPixel(16, mThisActivity);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(size, size);
        params.setMargins(margin, margin, margin, margin);
        ivClose.setLayoutParams(params);
        ivClose.setImageDrawable(closeDrawable);
        overlayView.addView(ivClose);

        ImageViewer imageViewer = new ImageViewer.Builder<>(mThisActivity, allPhotos)
                .setFormatter(new ImageViewer.Formatter<JSONObject>() {

                    @Override
                    public String format(JSONObject jsonObject) {
                        return jsonObject.optString("uri", "");
                    }
                })
                .setStartPosition(startPosition)
                .setOverlayView(overlayView)
                .show();

        // The close listener is attached after show because it needs the ImageViewer that show
        // returns.
        ivClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                imageViewer.onDismiss();
            }
        });
    }

    public static int convertDpToPixel(float dp, Context context) {
        Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        float px = dp * ((float) metrics.densityDpi / DisplayMetrics.DENSITY_DEFAULT);
        return Math.round(px);
    }

    /**
     * The most recently long-pressed photo, read by the menu listener once the user chooses an
     * item.
     */
    private JSONObject contextPhotoJson;

    /**
     * Shows the annotation and deletion menu for the long-clicked photo.
     */
    public void onItemLongClick(View v, String moduleTitle, JSONObject contextJsonObject) {
        this.contextPhotoJson = contextJsonObject;

        try {
            // Writes the section title into the photo object the adapter holds; the delete and
            // annotate requests read it back as mediaModule_id. It stays there until the next
            // reload replaces photosJson.
            this.contextPhotoJson.put("mediaModule_id", moduleTitle);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        PopupMenu contextPopup = new PopupMenu(mThisActivity, v, Gravity.RIGHT);

        Menu menu = contextPopup.getMenu();
        // Photos whose name contains "image-intermediation" get only the Delete item.
        if (!this.contextPhotoJson.optString("name", "").contains("image-intermediation")) {
            // An annotation counts as present only when it is neither JSON null nor empty; the
            // dialog uses the same test to choose between add and edit.
            if (!this.contextPhotoJson.isNull("annotation") && !this.contextPhotoJson.optString("annotation", "").isEmpty()) {
                menu.add(Menu.NONE, CONTEXT_MENU_ANNOTATION, Menu.NONE, R.string.editTheAnnotation);
            } else {
                menu.add(Menu.NONE, CONTEXT_MENU_ANNOTATION, Menu.NONE, R.string.addAnAnnotation);
            }
        }
        menu.add(Menu.NONE, CONTEXT_MENU_REMOVE_ITEM, Menu.NONE, R.string.delete);

        contextPopup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                if (item.getItemId() == CONTEXT_MENU_ANNOTATION) {
                    showPhotoAnnotationPopup(contextPhotoJson);
                    return true;
                } else if (item.getItemId() == CONTEXT_MENU_REMOVE_ITEM) {
                    showPhotoDeletionPopup(contextPhotoJson);
                    return true;
                }
                return false;
            }
        });

        contextPopup.show();
    }

    private void showPhotoDeletionPopup(JSONObject photoJson) {
        AlertDialog.Builder builder = new AlertDialog.Builder(mThisActivity);
        builder.setTitle(getString(R.string.deleteThePhoto));
        builder.setMessage(getString(R.string.areYouSureYouWantToDeleteThePhoto));
        builder.setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The delete request is sent only after the user confirms.
                deleteCaredUserPhoto(photoJson);
            }
        });
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        AlertDialog alert = builder.show();
        // getButton returns the buttons only once the dialog is shown, so the colors are set after
        // show.
        Button button = alert.getButton(DialogInterface.BUTTON_POSITIVE);
        button.setTextColor(ContextCompat.getColor(mThisActivity, R.color.primary_red));
        button = alert.getButton(DialogInterface.BUTTON_NEGATIVE);
        button.setTextColor(ContextCompat.getColor(mThisActivity, R.color.primary));
    }

    private void showPhotoAnnotationPopup(JSONObject photoJson) {
        AlertDialog.Builder builder = new AlertDialog.Builder(mThisActivity);

        View messageView = LayoutInflater.from(mThisActivity).inflate(R.layout.name_popup, new LinearLayout(App.getInstance()), false);
        TextView tvMessage = messageView.findViewById(R.id.messageTextView);
        EditText editText = messageView.findViewById(R.id.editText);

        int resourceId;
        if (photoJson.isNull("annotation") || photoJson.optString("annotation", "").isEmpty()) {
            resourceId = R.string.add;
            builder.setTitle(getString(R.string.addAnAnnotation));
        } else {
            resourceId = R.string.edit;
            builder.setTitle(getString(R.string.editTheAnnotation));
            // When editing, the field is prefilled with the current annotation.
            editText.setText(photoJson.optString("annotation", ""));
        }

        // Caps the annotation at 50 characters.
        editText.setFilters(new InputFilter[] {new InputFilter.LengthFilter(50)});

        builder.setView(messageView);

        builder.setPositiveButton(resourceId, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The keyboard is hidden explicitly on both buttons because the dialog forces it
                // visible.
                InputMethodManager keyboard = (InputMethodManager)
                        getSystemService(INPUT_METHOD_SERVICE);
                keyboard.hideSoftInputFromWindow(editText.getWindowToken(), 0);
                addPhotoAnnotation(photoJson, editText.getText().toString());
            }
        });
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                InputMethodManager keyboard = (InputMethodManager)
                        getSystemService(INPUT_METHOD_SERVICE);
                keyboard.hideSoftInputFromWindow(editText.getWindowToken(), 0);
            }
        });

        AlertDialog dialog = builder.show();
        Window window = dialog.getWindow();
        if (window != null) {
            // SOFT_INPUT_STATE_ALWAYS_VISIBLE opens the keyboard as soon as the dialog appears.
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        }
        Button button = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        button.setTextColor(ContextCompat.getColor(mThisActivity, R.color.primary));
        button = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
        button.setTextColor(ContextCompat.getColor(mThisActivity, R.color.primary));
    }

    private void showPhotoPopup(JSONObject photoJson) {

        AlertDialog.Builder builder = new AlertDialog.Builder(mThisActivity);

        ImageView ivProduct = new ImageView(mThisActivity);

        String url = "";

        if (photoJson != null) {
            url = photoJson.optString("uri");
        }

        if (!url.isEmpty()) {
            // Volley's ImageLoader shows photo_holder while loading and also when loading fails.
            App.getInstance().getImageLoader().get(url, ImageLoader.getImageListener(ivProduct, R.drawable.photo_holder, R.drawable.photo_holder));
        } else {
            ivProduct.setImageDrawable(ContextCompat.getDrawable(mThisActivity, R.drawable.photo_holder));
        }

        builder.setView(ivProduct);

        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        AlertDialog dialog = builder.show();
        Button buttonPositive = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        buttonPositive.setTextColor(ContextCompat.getColor(mThisActivity, R.color.primary));
    }

    private void deleteCaredUserPhoto(JSONObject photoJson) {
        // The progress shown here is hidden only by the reload that runs after success; on failure
        // the error popup is shown instead.
        mThisActivity.getApp().mInfoManager.showProgress(mThisActivity, getString(R.string.connecting));

        WebRequest request = WebConstants.createWebRequest(this, 18,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        getCaredUserPhotoList();
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        App.getInstance().getInfoManager().showPopupCross(mThisActivity,
                                getString(R.string.errorInternetNotAvailable));
                    }
                });

        HashMap<String, String> headers = new HashMap<String, String>();
        // Reads the stored token, or an empty string if none is stored, and sends it unchanged as
        // the Authorization header.
        SharedPreferences prefs = this.getSharedPreferences("PATV_Mobile_prefs", MODE_PRIVATE);
        String token = prefs.getString("fr.quamedex.patv_mobile.token", "");
        headers.put("Authorization", token);
        request.addHeaders(headers);

        JSONObject params = new JSONObject();
        try {
            params.put("cared_id", idAide);
            params.put("fileName", photoJson.optString("name"));
            // The module id is the section title that onItemLongClick stored in the photo object.
            params.put("mediaModule_id", photoJson.optString("mediaModule_id"));
        } catch (JSONException e) {
        }
        request.addParams(params);

        App.getInstance().addToRequestQueue(request);
    }

    private void addPhotoAnnotation(JSONObject photoJson, String annotation) {
        // The same progress and reload pattern as deletion: success triggers a fresh list load.
        mThisActivity.getApp().mInfoManager.showProgress(mThisActivity, getString(R.string.connecting));

        WebRequest request = WebConstants.createWebRequest(this, 21,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        getCaredUserPhotoList();
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        App.getInstance().getInfoManager().showPopupCross(mThisActivity,
                                getString(R.string.errorInternetNotAvailable));
                    }
                });

        HashMap<String, String> headers = new HashMap<String, String>();
        SharedPreferences prefs = this.getSharedPreferences("PATV_Mobile_prefs", MODE_PRIVATE);
        String token = prefs.getString("fr.quamedex.patv_mobile.token", "");
        headers.put("Authorization", token);
        request.addHeaders(headers);

        JSONObject params = new JSONObject();
        try {
            params.put("cared_id", idAide);
            params.put("fileName", photoJson.optString("name"));
            // The same module id is sent here under the key "cleftvusbId".
            params.put("cleftvusbId", photoJson.optString("mediaModule_id"));
            // An empty annotation is sent as JSON null, which the popup and menu later treat as
            // "no annotation".
            params.put("annotation", annotation.isEmpty() ? JSONObject.NULL : annotation);
        } catch (JSONException e) {
        }
        request.addParams(params);

        App.getInstance().addToRequestQueue(request);
    }

    private void getCaredUserPhotoList() {
        mThisActivity.getApp().mInfoManager.showProgress(mThisActivity, getString(R.string.connecting));

        WebRequest request = WebConstants.createWebRequest(this, 17,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        // photosJson and the adapter are updated together, so onItemClick's
                        // flattened list matches the grid.
                        photosJson = response;
                        mListAdapter.updateData(photosJson);
                        // This is the only place the progress indicator is hidden, including for
                        // the delete and annotate flows that end in this reload.
                        mThisActivity.getApp().mInfoManager.hide();
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        App.getInstance().getInfoManager().showPopupCross(mThisActivity,
                                getString(R.string.errorInternetNotAvailable));
                    }
                });
        HashMap<String, String> headers = new HashMap<String, String>();
        SharedPreferences prefs = this.getSharedPreferences("PATV_Mobile_prefs", MODE_PRIVATE);
        String token = prefs.getString("fr.quamedex.patv_mobile.token", "");
        headers.put("Authorization", token);
        request.addHeaders(headers);
        JSONObject params = new JSONObject();
        try {
            params.put("cared_id", idAide);
        } catch (JSONException e) {
        }
        request.addParams(params);
        App.getInstance().addToRequestQueue(request);
    }
}
