/*
 * Shows the dashboard for one cared person: a transmitter status row, then action cards, a map
 * card and a follow-up card, all laid out by a sectioned RecyclerView. onCreate reads the person's
 * JSON from the launching intent into static fields. onResume then fetches the linked devices,
 * rebuilds the shared static connectedObjects list and lets the adapter decide which sections are
 * visible. When the first transmitter is a lunaMobile one, a second request loads its GPS
 * locations for a two-day window and refreshes the list again. The static nested sections read
 * connectedObjects, mContext and idAide directly, so those statics must be set before the adapter
 * binds. Taps on the status icons open small dialogs, and one of them can ask the server to send a
 * supervision SMS.
 */
package fr.quamedex.patv_mobile;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.google.android.material.card.MaterialCardView;

import fr.quamedex.patv_mobile.Custom_Views.Section;
import fr.quamedex.patv_mobile.Custom_Views.SectionedRecyclerViewAdapter;
import fr.quamedex.patv_mobile.Models.ConnectedObject;
import fr.quamedex.patv_mobile.Models.TimeFormatter;
import fr.quamedex.patv_mobile.Models.Utilitaires;
import fr.quamedex.patv_mobile.http_requests.WebConstants;
import fr.quamedex.patv_mobile.http_requests.WebRequest;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Activité affichant une aide
 * C'est à partir de là que l'aidant peut accéder aux actions relatives à une aide (envoi d'un message audio, appel, affichage des médias envoyés, ...)
 */

public class CaredDashboardActivity extends BaseActivity
{
    private static final int PICK_IMAGE_ID = 234;
    /**
     * AUDIO_ID, TEXT_ID and PHOTO_ID are the request codes the action cards pass to
     * startActivityForResult. Each screen gets its own value, so a returned result can be told
     * apart from the others.
     */
    private static final int AUDIO_ID = 345;
    private static final int TEXT_ID = 346;
    private static final int PHOTO_ID = 347;

    /**
     * The static sections below reach resources and start activities through this field. It points
     * to the latest created dashboard, until that one is destroyed.
     */
    public static Context mContext; // contexte static pour pouvoir être utilisé de partout

    /**
     * Static, so it outlives this instance: a later dashboard started without extras keeps the
     * JSON of the previous one. onResume also writes the fetched devices array into it.
     */
    public static JSONObject mAide = null; // JSON reçu contenant les infos de l'aidé qui correspond au profil sélectionné

    // Identifiant de l'aidé qui correspond au profil sélectionné (pour envoyer une photo ou une vidéo)
    public static String idAide;
    /**
     * idAide and labelAide each keep their previous value when the JSON lacks every key tried for
     * them in onCreate.
     */
    public static String labelAide;            // Nom de l'aidé qui correspond au profil sélectionné

    private RecyclerView recyclerView;
    private LinearLayoutManager linearLayoutManager;
    private CaredDashboardRecyclerViewAdapter recyclerViewAdapter;
    /**
     * Shared with the static sections below. It is null until the first devices response. After
     * that the same list is cleared and refilled on each response, in the order the server
     * returned the devices, and every section takes its first transmitter entry as the
     * transmitter.
     */
    public static ArrayList<ConnectedObject> connectedObjects;
    private String lastDate;
    public boolean locationsAlreadyRequested;
    /**
     * Holds the bundle from the latest onCreate until the following onResume sets it back to null,
     * so code reading it sees a value only between those two calls.
     */
    public static Bundle mSavedInstanceState;

    /**
     * Reads the cared person's JSON, fills the static identity fields, sets the title and builds
     * the list. The first fetch happens in onResume, which runs right after, so the adapter starts
     * with only the transmitter section visible.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // Set before super.onCreate, so the value is already in place when any base-class creation
        // code runs.
        mSavedInstanceState = savedInstanceState;

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cared_dashboard);

        ActionBar actionBar = getSupportActionBar();

        // From here on, the static sections resolve resources and build intents through this
        // instance.
        mContext = this;
        // Reset so an earlier dashboard's devices are not reused. The capability checks and
        // TransmitterSection treat null as no devices yet.
        connectedObjects = null;
        lastDate = "";
        locationsAlreadyRequested = false;

        // Récupération de l'extra passé lors de l'appel de l'activité contenant l'objet JSON représentant une aide
        try {
            // Without extras, mAide is left as it is and keeps any JSON set by a previous
            // dashboard.
            if (getIntent().getExtras() != null)
            {
                // The "json" extra carries the person object as a string. A parse error is only
                // logged, and mAide then keeps its earlier value.
                mAide = new JSONObject(getIntent().getExtras().getString("json"));
            }
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }

        // Assignation à des variables globales de l'id et de la label de l'aidé correspondant au profil sélectionné
        if (mAide != null)
        {
            // The identifier is read from "id" first and from "caredId" only when getString on
            // "id" throws. This lets the screen accept two JSON shapes.
            try {
                idAide = mAide.getString("id");
            }
            catch (JSONException e) {
                e.printStackTrace();
                try {
                    idAide = mAide.getString("caredId");
                }
                catch (JSONException ee) {
                    ee.printStackTrace();
                }
            }
            // The label is first and last name joined by a space, so "Jo" and "Doe" give "Jo Doe".
            // If either key is missing, the whole label comes from "caredLabel" instead.
            try {
                labelAide = mAide.getString("first_name") + " " + mAide.getString("last_name");
            }
            catch (JSONException e)
            {
                e.printStackTrace();
                try {
                    labelAide = mAide.getString("caredLabel");
                }
                catch (JSONException ee) {
                    ee.printStackTrace();
                }
            }
        }

        // The title is the label found above, or the previous dashboard's label when neither
        // source was present.
        actionBar.setTitle(labelAide);

        // Liste des sections du tableau de bord de l'aidé
        recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        // The adapter registers all four sections in its constructor. The cast requires
        // mThisActivity to be this dashboard at this point.
        recyclerViewAdapter = new CaredDashboardRecyclerViewAdapter((CaredDashboardActivity) mThisActivity);
        recyclerView.setAdapter(recyclerViewAdapter);
        linearLayoutManager = new LinearLayoutManager(mThisActivity);
        recyclerView.setLayoutManager(linearLayoutManager);


        // Used only for spacing. The overridden getItemOffsets gives the first row an 8 dp bottom
        // gap and does not call super. RecyclerView clears the rect before each call, so every
        // other row gets no offset.
        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(mThisActivity, linearLayoutManager.getOrientation())
        {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent,RecyclerView.State state)
            {
                // getChildLayoutPosition gives the row's position in the laid-out list, so 0 is
                // the first row shown.
                int position = parent.getChildLayoutPosition(view);

                if (position == 0)
                {
                    // The 8 goes through Utilitaires.convertDpToPixel, and the cast to int drops
                    // any fraction of the result.
                    outRect.bottom = (int) Utilitaires.convertDpToPixel(8, mThisActivity);
                }
            }
        };

        // This drawable paints nothing, so the decoration adds no visible divider line. Without
        // setDrawable, DividerItemDecoration would use the theme's list divider.
        dividerItemDecoration.setDrawable(new Drawable()
        {
            @Override
            public void draw(@NonNull Canvas canvas) { }

            @Override
            public void setAlpha(int alpha) { }

            @Override
            public void setColorFilter(@Nullable ColorFilter colorFilter) { }

            @Override
            public int getOpacity() {
                // Reporting TRANSPARENT tells the framework this drawable covers nothing.
                return PixelFormat.TRANSPARENT;
            }
        });

        recyclerView.addItemDecoration(dividerItemDecoration);
    }

    /**
     * Teste si l'utilisateur a au moins un téléobjet compatible avec les messages audio
     * @return True si l'utilisateur a au moins un téléobjet compatible avec les messages audio
     */
    private boolean userHasLunaCompatibleWithAudioMessages()
    {
        // Null means the devices response has not arrived yet, which counts as no capable object.
        // Otherwise the loop stops at the first object whose isAudioMessagesCapable is true, and
        // an empty list returns false.
        if (connectedObjects == null)
        {
            return false;
        }

        for (ConnectedObject connectedObject:connectedObjects)
        {
            if (connectedObject.isAudioMessagesCapable())
            {
                return true;
            }
        }

        return false;
    }

    /**
     * Teste si l'utilisateur a au moins un téléobjet compatible avec les photos
     * @return True si l'utilisateur a au moins un téléobjet compatible avec les photos
     */
    private boolean userHasPhotosCapableConnectedObject()
    {
        // Same rules as the audio check: a null or empty list gives false, and the first object
        // with isPhotosCapable true gives true.
        if (connectedObjects == null)
        {
            return false;
        }

        for (ConnectedObject connectedObject:connectedObjects)
        {
            if (connectedObject.isPhotosCapable())
            {
                return true;
            }
        }

        return false;
    }

    /**
     * Runs on every return to the screen, so the devices, the section layout and, for a lunaMobile
     * transmitter, the location history are fetched again each time. Until the callbacks run, the
     * list keeps what was bound before.
     */
    @Override
    protected void onResume()
    {
        super.onResume();

        // Requête API Patv Remote permettant d'obtenir les infos des téléobjets liés à l'aidé ciblé un par un
        WebRequest wr = WebConstants.createWebRequest(this, 15, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response)
            {
                // The "devices" array from the response drives the rest of this callback: the
                // stored JSON, the object list, the location request and the section layout.
                JSONArray devices = response.optJSONArray("devices");

                // Sauvegarde des devices dans la liste de l'Aidé concaténé et sérialisé en JSON
                try {
                    // Puts the array into the static mAide, so the person's shared JSON carries
                    // the latest device list alongside its other fields. A JSONException is only
                    // logged.
                    mAide.put("devices", devices);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // The list object is created on first use and afterwards cleared and refilled in
                // place, so every reader of the static field sees the same instance.
                if (connectedObjects == null)
                {
                    connectedObjects = new ArrayList<>();
                }
                connectedObjects.clear();

                // Entries that are not objects are skipped, and a constructor that throws drops
                // only that one entry. For example, three devices with a malformed second one
                // leave two objects, in server order.
                for (int i = 0; i < devices.length(); i++)
                {
                    JSONObject connectedObjectJSON = devices.optJSONObject(i);
                    if (connectedObjectJSON != null)
                    {
                        try {
                            connectedObjects.add(new ConnectedObject(connectedObjectJSON));
                        } catch (Exception e) {
                        }
                    }
                }

                // Recherche du premier transmetteur de la liste.
                // S'il s'agit d'un transmetteur mobile, une requête API Patv Remote est envoyée avec l'id remote de l'objet
                // afin d'obtenir ses localisations de la veille à minuit jusqu'au lendemain à minuit.
                // Cela va être utilisé afin d'afficher les markers sur la carte.
                ConnectedObject transmitter = null;
                // Only the first transmitter counts, here as in every section. Any later
                // transmitter in the list is not used by this screen.
                for (ConnectedObject connectedObject:connectedObjects)
                {
                    if (connectedObject.getType() == ConnectedObject.ObjectType.transmitter)
                    {
                        transmitter = connectedObject;
                        break;
                    }
                }

                // Only a lunaMobile transmitter gets a location request. Its callback fills that
                // object's locations and calls update again, so the location data arrives after
                // the refresh below.
                if (transmitter != null && transmitter.getTransmitterType() == ConnectedObject.TransmitterType.lunaMobile)
                {
                    getLocationHistory(transmitter);

                }

                // update needs connectedObjects to be non-null, which the lines above ensure. It
                // picks the visible sections from the transmitter and reloads the whole list.
                recyclerViewAdapter.update();


                // Each object's image URL is requested with a listener that ignores both outcomes.
                // This only starts the loads, so the rows' later requests for the same URLs can
                // use whatever the loader keeps.
                ImageLoader imageLoader = App.getInstance().getImageLoader();

                for (ConnectedObject co:connectedObjects)
                {
                    imageLoader.get(co.getImageUrl(), new ImageLoader.ImageListener() {
                        @Override
                        public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {

                        }

                        @Override
                        public void onErrorResponse(VolleyError error) {

                        }
                    });
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Any failure of the devices request shows the same no-internet popup, whatever
                // the cause. The list and the section visibility stay as they were.
                App.getInstance().getInfoManager().showPopupCross(mThisActivity, getString(R.string.errorInternetNotAvailable));
            }
        });

        // Same header pattern as the other requests here: the stored token goes as is into
        // Authorization, and a missing token sends an empty string.
        HashMap<String, String> headers = new HashMap<>();

        final SharedPreferences mPrefs = getSharedPreferences("PATV_Mobile_prefs", Context.MODE_PRIVATE);
        String authToken = mPrefs.getString("fr.quamedex.patv_mobile.token", "");


        headers.put("Authorization", authToken);
        wr.addHeaders(headers);

        JSONObject params = new JSONObject();
        try {
            // If idAide is null, JSONObject.put removes the key, so the request then carries no
            // cared_id.
            params.put("cared_id", idAide);
        } catch (JSONException e) {
        }
        wr.addParams(params);

        // The request is queued and runs asynchronously. The response listener above runs later,
        // after onResume has returned.
        App.getInstance().addToRequestQueue(wr);

        // Cleared once the first resume after onCreate has queued its request, so later readers of
        // this static see null.
        mSavedInstanceState = null;
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // Compared first because a newer dashboard may already have replaced mContext. Clearing it
        // without this check would leave that newer screen's sections without a context.
        if (mContext == this)
        {
            mContext = null;
        }
    }

    /**
     * Fetches one object's locations from midnight of the previous day to midnight of the next day
     * and stores them on that object. The object is the same instance held in connectedObjects, so
     * the sections see the result after the update call. A response without "locations" sets the
     * locations to null rather than to an empty list.
     */
    private void getLocationHistory(final ConnectedObject connectedObject)
    {
        final WebRequest wr = WebConstants.createWebRequest(this, 22, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                ArrayList<ConnectedObject.GpsLocation> gpsLocations = new ArrayList<>();
                JSONArray gpsLocationsJSON = response.optJSONArray("locations");

                if (gpsLocationsJSON != null)
                {
                    for (int i = 0; i < gpsLocationsJSON.length(); i++)
                    {
                        // Entries that are not objects, and locations whose constructor throws,
                        // are skipped one by one, so a single bad point does not discard the rest.
                        JSONObject connectedObjectJSON = gpsLocationsJSON.optJSONObject(i);
                        if (connectedObjectJSON != null)
                        {
                            try {
                                gpsLocations.add(new ConnectedObject.GpsLocation(connectedObjectJSON));
                            } catch (Exception e) {
                            }
                        }
                    }
                    connectedObject.setGpsLocations(gpsLocations);
                }
                else
                {
                    connectedObject.setGpsLocations(null);
                }

                // Reloads the whole list once the locations are stored on the object.
                recyclerViewAdapter.update();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // A failed history request shows the same no-internet popup as the devices request
                // and leaves the object's locations unchanged.
                App.getInstance().getInfoManager().showPopupCross(mThisActivity, getString(R.string.errorInternetNotAvailable));

            }
        });

        HashMap<String, String> headers = new HashMap<>();

        final SharedPreferences mPrefs = getSharedPreferences("PATV_Mobile_prefs", Context.MODE_PRIVATE);
        String authToken = mPrefs.getString("fr.quamedex.patv_mobile.token", "");


        headers.put("Authorization", authToken);
        wr.addHeaders(headers);

        JSONObject params = new JSONObject();
        try {
            // The request names the object by getRemoteIdentifier.
            params.put("id", connectedObject.getRemoteIdentifier());

            Calendar calendar = Calendar.getInstance();
            // Keeps today's date in local time and sets the clock to 00:00:00.
            calendar.set(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH), 0, 0, 0);

            // Moving back one day gives the start, and moving forward two days from there gives
            // the end. Called at 15:30 on day D, the window runs from day D-1 at 00:00:00 to day
            // D+1 at 00:00:00. add rolls the month and year over as needed, so on the first of a
            // month the start falls on the last day of the previous month.
            calendar.add(Calendar.DAY_OF_MONTH, -1);
            params.put("start_date", TimeFormatter.getTimeRepresentation(calendar.getTime()));

            // Adds 2, not 1, because the calendar already sits on the previous day.
            calendar.add(Calendar.DAY_OF_MONTH, 2);
            params.put("end_date", TimeFormatter.getTimeRepresentation(calendar.getTime()));
        } catch (JSONException e) {
        }
        wr.addParams(params);

        App.getInstance().addToRequestQueue(wr);
    }

    /**
     * Single-row section showing the first transmitter's status icons and a button to the device
     * inventory. Its transmitter field is updated as a side effect of getContentItemsTotal, so
     * binding relies on the adapter calling that method before it binds.
     */
    static class TransmitterSection extends Section
    {
        int index;
        CaredDashboardActivity activity;
        private ConnectedObject transmitter;

        public TransmitterSection(CaredDashboardActivity activity, int index)
        {
            super(R.layout.transmitter_listitem);

            this.activity = activity;
            this.index = index;
            this.transmitter = null;
        }

        @Override
        public int getContentItemsTotal()
        {
            // A null list leaves the transmitter field as it was. The count is 1 either way, so
            // the row exists and shows only the inventory button until a transmitter is found.
            if (connectedObjects != null)
            {
                for (ConnectedObject connectedObject:connectedObjects)
                {
                    if (connectedObject.getType() == ConnectedObject.ObjectType.transmitter)
                    {
                        transmitter = connectedObject;
                        break;
                    }
                }
            }

            return 1;
        }

        @Override
        public int getItemViewTypeForPosition(int itemPosition)
        {
            // There is only one row type, so every row uses TransmitterViewHolder.
            return 0;
        }

        @Override
        public RecyclerView.ViewHolder getItemViewHolder(View view, int type)
        {
            return new TransmitterViewHolder(view);
        }

        /**
         * Looks up the row's views once, so each bind reuses them instead of searching the layout
         * again.
         */
        class TransmitterViewHolder extends RecyclerView.ViewHolder
        {
            private MaterialCardView inventoryButtonWrapper;
            private ImageView transmitterImageView;
            private ImageView batteryImageView;
            private TextView carrierTextView;
            private ImageView csqImageView;
            private ImageView supervisionImageView;
            private ImageView technicalStatusImageView;

            public TransmitterViewHolder(View itemView)
            {
                super(itemView);

                transmitterImageView = itemView.findViewById(R.id.transmitterImageView);
                batteryImageView = itemView.findViewById(R.id.batteryImageView);
                carrierTextView = itemView.findViewById(R.id.carrierTextView);
                csqImageView = itemView.findViewById(R.id.csqImageView);
                supervisionImageView = itemView.findViewById(R.id.supervisionImageView);
                technicalStatusImageView = itemView.findViewById(R.id.technicalStatusImageView);
                inventoryButtonWrapper = itemView.findViewById(R.id.inventoryButtonWrapper);
            }
        }

        @Override
        public void onBindItemViewHolder(RecyclerView.ViewHolder hold, int position)
        {
            // The cast holds because getItemViewHolder only builds TransmitterViewHolder.
            TransmitterViewHolder holder = (TransmitterViewHolder) hold;

            // Only index 0 binds anything, and the adapter creates this section with index 0. Any
            // other index leaves the row as inflated.
            if (index == 0)
            {
                // With no transmitter yet, the icons keep their inflated state and only the
                // inventory button below is wired.
                if (transmitter != null)
                {
                    // A drawable already held by the object is used directly. Otherwise Volley's
                    // ImageLoader fetches the URL and sets the bitmap on the view, where the two
                    // zeros mean no placeholder and no error image.
                    if (transmitter.getImage() != null)
                    {
                        holder.transmitterImageView.setImageDrawable(transmitter.getImage());
                    }
                    else
                    {
                        ImageLoader imageLoader = App.getInstance().getImageLoader();
                        imageLoader.get(transmitter.getImageUrl(), ImageLoader.getImageListener(holder.transmitterImageView, 0, 0));
                    }

                    Drawable picto = transmitter.getBatteryState().getPicto(false);

                    if (picto != null)
                    {
                        // mutate gives this drawable its own state, so tinting it does not recolor
                        // other uses of the same resource. SRC_ATOP paints the state color only
                        // over the picto's opaque pixels.
                        picto.mutate();
                        picto.setColorFilter(transmitter.getBatteryState().getColor(), PorterDuff.Mode.SRC_ATOP);
                        holder.batteryImageView.setImageDrawable(picto);

                        // Rows are recycled, so the listener is cleared when there is no update
                        // time; otherwise a listener from an earlier bind would stay. The listener
                        // reads the section's transmitter field when tapped, not a copy taken now.
                        if (transmitter.getBatteryLastUpdatedAt() != null)
                        {
                            holder.batteryImageView.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    activity.batteryIconTapped(transmitter);
                                }
                            });
                        }
                        else
                        {
                            holder.batteryImageView.setOnClickListener(null);
                        }
                        holder.batteryImageView.setVisibility(View.VISIBLE);
                    }
                    else
                    {
                        // No picto removes the battery icon from the layout with GONE, so it takes
                        // no space.
                        holder.batteryImageView.setVisibility(View.GONE);
                    }

                    ConnectedObject.CellularSignalQuality csq = transmitter.getCellularSignalQuality();
                    // The carrier text starts empty. When there is no signal data, setting this
                    // empty string clears any text left on a recycled row.
                    String carrierString = "";
                    if (csq != null)
                    {
                        Drawable csqPicto = transmitter.getCellularSignalQuality().getPicto();
                        if (csqPicto != null)
                        {
                            csqPicto.mutate();
                            csqPicto.setColorFilter(transmitter.getCellularSignalQuality().getColor(), PorterDuff.Mode.SRC_ATOP);
                            holder.csqImageView.setImageDrawable(csqPicto);

                            if (transmitter.getCellularSignalQuality().getUpdatedAt() != null)
                            {
                                holder.csqImageView.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        activity.csqIconTapped(transmitter);
                                    }
                                });
                            }
                            else
                            {
                                holder.csqImageView.setOnClickListener(null);
                            }

                            // The text is the provider, then a space and the carrier type when
                            // that type is known. A provider "Net" with a type whose string value
                            // is "4G" gives "Net 4G", an unknown type gives just "Net", and no
                            // provider leaves the text empty.
                            if (transmitter.getCellularSignalQuality().getProvider() != null)
                            {
                                carrierString += transmitter.getCellularSignalQuality().getProvider();

                                if (transmitter.getCellularSignalQuality().getCarrierType() != ConnectedObject.CellularSignalQuality.CarrierType.unknown)
                                {
                                    carrierString += " ";
                                    carrierString += transmitter.getCellularSignalQuality().getCarrierType().getStringValue();
                                }
                            }

                            holder.carrierTextView.setText(carrierString);
                        }

                        holder.csqImageView.setVisibility(View.VISIBLE);
                    }
                    else
                    {
                        holder.csqImageView.setVisibility(View.GONE);
                        holder.carrierTextView.setText(carrierString);
                    }

                    // Any supervision state other than none shows its tinted icon. Tapping it
                    // opens the supervision dialog, which adds an update action only for ko.
                    if (transmitter.getSupervisionState() != ConnectedObject.SupervisionState.none)
                    {
                        ConnectedObject.SupervisionState supervisionState = transmitter.getSupervisionState();

                        Drawable supervisionStatePicto = supervisionState.getPicto();
                        if (supervisionStatePicto != null)
                        {
                            supervisionStatePicto.mutate();
                            supervisionStatePicto.setColorFilter(supervisionState.getColor(), PorterDuff.Mode.SRC_ATOP);
                            holder.supervisionImageView.setImageDrawable(supervisionStatePicto);
                            holder.supervisionImageView.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    activity.supervisionIconTapped(transmitter);
                                }
                            });
                            holder.supervisionImageView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        holder.supervisionImageView.setVisibility(View.GONE);
                    }

                    // Order matters here: this runs after the supervision block. When the
                    // technical status is anything but up and has a picto, its icon is shown and
                    // the supervision icon is hidden, so the technical icon takes the supervision
                    // icon's place.
                    if (transmitter.getTechnicalStatus() != ConnectedObject.TechnicalStatus.up)
                    {
                        ConnectedObject.TechnicalStatus technicalStatus = transmitter.getTechnicalStatus();

                        Drawable technicalStatusPicto = technicalStatus.getPicto();
                        if (technicalStatusPicto != null)
                        {
                            technicalStatusPicto.mutate();
                            technicalStatusPicto.setColorFilter(technicalStatus.getColor(), PorterDuff.Mode.SRC_ATOP);
                            holder.technicalStatusImageView.setImageDrawable(technicalStatusPicto);
                            holder.technicalStatusImageView.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    activity.technicalStatusIconTapped(transmitter);
                                }
                            });
                            holder.technicalStatusImageView.setVisibility(View.VISIBLE);
                            holder.supervisionImageView.setVisibility(View.GONE);
                        }
                    }
                    else
                    {
                        // With status up, only the technical icon is hidden, and the supervision
                        // icon keeps the visibility set above.
                        holder.technicalStatusImageView.setVisibility(View.GONE);
                    }
                }

                // Wired whether or not a transmitter exists, so the inventory can be opened before
                // the devices response arrives. The Intent is built on mContext but started from
                // the section's activity.
                holder.inventoryButtonWrapper.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent activityIntent = new Intent(mContext, DevicesActivity.class);
                        activity.startActivity(activityIntent);

                        //Déclenchement animation transition entre activités
                        activity.overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
                    }
                });
            }
        }
    }

    /**
     * Called from the battery icon, which is wired only when a last-update time exists. The dialog
     * shows that time formatted by TimeFormatter.
     */
    public void batteryIconTapped(ConnectedObject transmitter)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(mThisActivity);
        builder.setTitle(getString(R.string.batteryLevel));
        String message = getString(R.string.lastUpdatedOnX, TimeFormatter.getRepresentation(transmitter.getBatteryLastUpdatedAt()));
        builder.setMessage(message);
        // The OK listener is empty because AlertDialog dismisses itself when one of its buttons is
        // pressed.
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        AlertDialog dialog = builder.show();
        // getButton returns a view only after show() has built the dialog, which is why the color
        // is set here and not on the builder.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(mThisActivity, R.color.primary));
    }

    /**
     * Called from the signal icon, which is wired only when the signal data has an update time.
     * The title is the signal quality's own text, and the message gives its update time.
     */
    public void csqIconTapped(ConnectedObject transmitter)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(mThisActivity);
        builder.setTitle(transmitter.getCellularSignalQuality().getTextRepresentation());
        String message = getString(R.string.lastUpdatedOnX, TimeFormatter.getRepresentation(transmitter.getCellularSignalQuality().getUpdatedAt()));
        builder.setMessage(message);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        AlertDialog dialog = builder.show();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(mThisActivity, R.color.primary));
    }

    public void supervisionIconTapped(ConnectedObject transmitter)
    {
        // The message uses getSeenAt, the transmitter's last-seen time.
        String message = getString(R.string.lastUpdatedOnX, TimeFormatter.getRepresentation(transmitter.getSeenAt()));

        AlertDialog.Builder builder = new AlertDialog.Builder(mThisActivity);
        builder.setTitle(getString(R.string.supervision));
        builder.setMessage(message);
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });

        // Only a ko state adds the negative update button, which asks the server to send the
        // supervision SMS. Every other state shows OK alone.
        if (transmitter.getSupervisionState() == ConnectedObject.SupervisionState.ko)
        {
            builder.setNegativeButton(R.string.update, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    sendSmsToTriggerSupervision();
                }
            });
        }

        AlertDialog dialog = builder.show();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(mThisActivity, R.color.primary));
        Button negativeButton = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
        // Colored only when a negative button is present.
        if (negativeButton != null)
        {
            negativeButton.setTextColor(ContextCompat.getColor(mThisActivity, R.color.primary));
        }
    }

    /**
     * Shows the technical status text with a single OK button. No time is shown because this
     * dialog reads none.
     */
    public void technicalStatusIconTapped(ConnectedObject transmitter)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(mThisActivity);
        builder.setTitle(getString(R.string.status));

        builder.setMessage(transmitter.getTechnicalStatus().getTextRepresentation());
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        AlertDialog dialog = builder.show();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(mThisActivity, R.color.primary));

    }

    private void sendSmsToTriggerSupervision()
    {
        // Looks up the first transmitter again instead of taking a parameter, so the request
        // targets the same device every section shows. The loop expects connectedObjects to be
        // non-null, which holds once the supervision icon has been bound.
        ConnectedObject transmitter = null;
        for (ConnectedObject connectedObject:connectedObjects)
        {
            if (connectedObject.getType() == ConnectedObject.ObjectType.transmitter)
            {
                transmitter = connectedObject;
                break;
            }
        }

        if (transmitter != null)
        {

            // Requête API Patv Remote permettant de déclencher de façon automatique l'envoi d'un SMS de supervision au transmetteur ciblé
            final WebRequest wr = WebConstants.createWebRequest(this, 25, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response)
                {
                    // Success only confirms that the request was sent. The error listener is
                    // empty, so a failed request gives no feedback.
                    App.getInstance().getInfoManager().showPopupCheck(mThisActivity, getString(R.string.requestSent));
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                }
            });

            HashMap<String, String> headers = new HashMap<>();

            final SharedPreferences prefs = getSharedPreferences("PATV_Mobile_prefs", Context.MODE_PRIVATE);
            String authToken = prefs.getString("fr.quamedex.patv_mobile.token", "");

            headers.put("Authorization", authToken);
            wr.addHeaders(headers);

            JSONObject params = new JSONObject();
            try
            {
                // The body names the device by its remote identifier and the SMS kind by a fixed
                // string.
                params.put("webObjectId", transmitter.getRemoteIdentifier());
                params.put("smsType", "supervisionSms");
            }
            catch (JSONException e)
            {
            }
            wr.addParams(params);

            App.getInstance().addToRequestQueue(wr);

        }
    }

    /**
     * One card with a location pin that opens MapActivity. The adapter shows it only for a
     * lunaMobile transmitter. Its transmitter field is updated in getContentItemsTotal, like in
     * the other sections.
     */
    static class MapSection extends Section
    {
        int index;
        CaredDashboardActivity activity;
        private ConnectedObject transmitter;

        public MapSection(CaredDashboardActivity activity, int index)
        {
            super(R.layout.card_listitem);

            this.activity = activity;
            this.index = index;
            this.transmitter = null;
        }

        @Override
        public int getContentItemsTotal()
        {
            // Expects connectedObjects to be non-null when called. The count is 1 whatever the
            // loop finds.
            for (ConnectedObject connectedObject:connectedObjects)
            {
                if (connectedObject.getType() == ConnectedObject.ObjectType.transmitter)
                {
                    transmitter = connectedObject;
                    break;
                }
            }

            return 1;
        }

        @Override
        public int getItemViewTypeForPosition(int itemPosition)
        {
            return 0;
        }

        @Override
        public RecyclerView.ViewHolder getItemViewHolder(View view, int type)
        {
            return new CardItemViewHolder(view);
        }

        class CardItemViewHolder extends RecyclerView.ViewHolder
        {
            private MaterialCardView cardView;
            private ImageView pictoImageView;
            private TextView titleTextView;
            private ImageView actionArrowImageView;

            public CardItemViewHolder(View itemView)
            {
                super(itemView);

                pictoImageView = itemView.findViewById(R.id.pictoImageView);
                actionArrowImageView = itemView.findViewById(R.id.actionArrowImageView);
                titleTextView = itemView.findViewById(R.id.titleTextView);
                cardView = itemView.findViewById(R.id.cardView);
            }
        }

        @Override
        public void onBindItemViewHolder(RecyclerView.ViewHolder hold, int position)
        {
            CardItemViewHolder holder = (CardItemViewHolder) hold;

            // Icon, title and tap target are fixed, so every bind sets the same tinted pin and the
            // same MapActivity intent. mutate keeps the tint off other uses of the pin resource.
            Drawable locationDrawable = ContextCompat.getDrawable(mContext, R.drawable.location_pin);
            locationDrawable.mutate();
            locationDrawable.setColorFilter(ContextCompat.getColor(mContext, R.color.primary), PorterDuff.Mode.SRC_ATOP);
            holder.pictoImageView.setImageDrawable(locationDrawable);
            holder.titleTextView.setText(mContext.getString(R.string.location));
            holder.cardView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Redirection / activation de la MapActivity
                    Intent mapActivity = new Intent(mContext, MapActivity.class);
                    activity.startActivity(mapActivity);

                    //Déclenchement animation transition entre activités
                    activity.overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
                }
            });
        }
    }

    /**
     * Serves two groups by index. Index 0 is the actions group: one call card for a lunaMobile
     * transmitter, otherwise audio, photos and text cards. Index 1 is the single follow-up card.
     */
    static class CardsSection extends Section
    {
        int index;
        CaredDashboardActivity activity;
        private ConnectedObject transmitter;

        public CardsSection(CaredDashboardActivity activity, int index)
        {
            super(R.layout.card_listitem);

            this.activity = activity;
            this.index = index;
            this.transmitter = null;
        }

        @Override
        public int getContentItemsTotal()
        {
            // Index 0 reads the transmitter's type, so it needs a transmitter in the list. update
            // makes the index 0 instance (key "1") visible only when one is found.
            for (ConnectedObject connectedObject:connectedObjects)
            {
                if (connectedObject.getType() == ConnectedObject.ObjectType.transmitter)
                {
                    transmitter = connectedObject;
                    break;
                }
            }

            // Example: a non-mobile transmitter gives index 0 three rows at positions 0 to 2, and
            // a lunaMobile one gives a single row. Index 1 gives one row, and any other index
            // gives none.
            switch (index)
            {
                case 0:
                {
                    if (transmitter.getTransmitterType() == ConnectedObject.TransmitterType.lunaMobile)
                    {
                        // Return "Call"
                        return 1;
                    }
                    else
                    {
                        return 3; // "Audio messages", "Photos" and "Text messages"
                    }
                }

                case 1: {
                    return 1; // "Follow-up"
                }

                default: {
                    return 0;
                }
            }
        }

        @Override
        public int getItemViewTypeForPosition(int itemPosition)
        {
            return 0;
        }

        @Override
        public RecyclerView.ViewHolder getItemViewHolder(View view, int type)
        {
            return new CardItemViewHolder(view);
        }

        class CardItemViewHolder extends RecyclerView.ViewHolder
        {
            private MaterialCardView cardView;
            private ImageView pictoImageView;
            private TextView titleTextView;
            private ImageView actionArrowImageView;

            public CardItemViewHolder(View itemView)
            {
                super(itemView);

                pictoImageView = itemView.findViewById(R.id.pictoImageView);
                actionArrowImageView = itemView.findViewById(R.id.actionArrowImageView);
                titleTextView = itemView.findViewById(R.id.titleTextView);
                cardView = itemView.findViewById(R.id.cardView);
            }
        }

        @Override
        public void onBindItemViewHolder(RecyclerView.ViewHolder hold, int position)
        {
            // The cast holds because getItemViewHolder only builds this holder type.
            final CardItemViewHolder holder = (CardItemViewHolder) hold;

            // Starts as the enabled color. Any branch that greys out a card switches it to gray,
            // and the last line applies it to the title, so a recycled row does not keep an old
            // color.
            int textColorId = R.color.primary;
            switch (index)
            {
                case 0:
                {
                    if (transmitter.getTransmitterType() == ConnectedObject.TransmitterType.lunaMobile)
                    {
                        // "Call"
                        Drawable phoneDrawable = ContextCompat.getDrawable(mContext, R.drawable.phone_call);
                        phoneDrawable.mutate();

                        // The call card is active only when telephony is enabled and the
                        // transmitter's data set has a phone number. Otherwise it is greyed and
                        // its listener removed, so a recycled card cannot dial.
                        if (App.getInstance().isTelephonyEnabled() && transmitter.getDataSet() != null && transmitter.getDataSet().getPhoneNumber() != null)
                        {
                            phoneDrawable.setColorFilter(ContextCompat.getColor(mContext, R.color.primary), PorterDuff.Mode.SRC_ATOP);

                            holder.cardView.setStrokeColor(ContextCompat.getColor(mContext, R.color.primary));
                            holder.cardView.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    // ACTION_DIAL opens the dialer with the number filled in and
                                    // leaves placing the call to the user. Uri.fromParts builds a
                                    // tel URI from the number.
                                    Intent intent = new Intent(Intent.ACTION_DIAL, Uri.fromParts("tel", transmitter.getDataSet().getPhoneNumber(), null));
                                    activity.startActivity(intent);

                                }
                            });
                        }
                        else
                        {
                            phoneDrawable.setColorFilter(ContextCompat.getColor(mContext, android.R.color.darker_gray), PorterDuff.Mode.SRC_ATOP);
                            holder.cardView.setStrokeColor(ContextCompat.getColor(mContext, android.R.color.darker_gray));
                            holder.cardView.setOnClickListener(null);
                            textColorId = android.R.color.darker_gray;
                        }

                        holder.pictoImageView.setImageDrawable(phoneDrawable);
                        holder.titleTextView.setText(mContext.getString(R.string.call));
                    }
                    else
                    {
                        switch (position)
                        {
                            case 0: // "Audio messages"
                            {
                                Drawable microDrawable = ContextCompat.getDrawable(mContext, R.drawable.micro);
                                microDrawable.mutate();

                                // The color shows whether any object supports audio messages, but
                                // the card stays clickable either way.
                                if (activity.userHasLunaCompatibleWithAudioMessages())
                                {
                                    microDrawable.setColorFilter(ContextCompat.getColor(mContext, R.color.primary), PorterDuff.Mode.SRC_ATOP);

                                    holder.cardView.setStrokeColor(ContextCompat.getColor(mContext, R.color.primary));
                                }
                                else
                                {
                                    microDrawable.setColorFilter(ContextCompat.getColor(mContext, android.R.color.darker_gray), PorterDuff.Mode.SRC_ATOP);

                                    holder.cardView.setStrokeColor(ContextCompat.getColor(mContext, android.R.color.darker_gray));

                                    textColorId = android.R.color.darker_gray;
                                }

                                holder.pictoImageView.setImageDrawable(microDrawable);
                                holder.titleTextView.setText(mContext.getString(R.string.audioMessages));
                                holder.cardView.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        // Redirection / activation de AudioListActivity
                                        Intent audioListActivity = new Intent(mContext, AudioListActivity.class);
                                        audioListActivity.putExtra("idAide", idAide);
                                        // The flag is added only when true, so with no capable
                                        // object the extra is absent rather than false.
                                        if (activity.userHasLunaCompatibleWithAudioMessages())
                                        {
                                            audioListActivity.putExtra("isLunaCompatible", true);
                                        }
                                        activity.startActivityForResult(audioListActivity, AUDIO_ID);

                                        //Déclenchement animation transition entre activités
                                        activity.overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
                                    }
                                });
                                break;
                            }

                            case 1: // "Photos"
                            {
                                Drawable pictureDrawable = ContextCompat.getDrawable(mContext, R.drawable.send_picture);
                                pictureDrawable.mutate();

                                if (activity.userHasPhotosCapableConnectedObject())
                                {
                                    pictureDrawable.setColorFilter(ContextCompat.getColor(mContext, R.color.primary), PorterDuff.Mode.SRC_ATOP);

                                    holder.cardView.setStrokeColor(ContextCompat.getColor(mContext, R.color.primary));
                                }
                                else
                                {
                                    pictureDrawable.setColorFilter(ContextCompat.getColor(mContext, android.R.color.darker_gray), PorterDuff.Mode.SRC_ATOP);
                                    holder.cardView.setStrokeColor(ContextCompat.getColor(mContext, android.R.color.darker_gray));

                                    textColorId = android.R.color.darker_gray;
                                }

                                holder.pictoImageView.setImageDrawable(pictureDrawable);
                                holder.titleTextView.setText(mContext.getString(R.string.photos));
                                holder.cardView.setOnClickListener(new View.OnClickListener()
                                {
                                    @Override
                                    public void onClick(View v)
                                    {
                                        // Capability is checked again at tap time, since
                                        // connectedObjects may have been refilled after this card
                                        // was bound. Without a capable object, NoMediaActivity
                                        // opens instead with the error kind "photo" and the
                                        // person's first name.
                                        if (activity.userHasPhotosCapableConnectedObject())
                                        {
                                            // Redirection / activation de PhotosListActivity
                                            Intent photoIntent = new Intent(mContext, PhotosListActivity.class);
                                            photoIntent.putExtra("idAide", idAide);
                                            activity.startActivityForResult(photoIntent, PHOTO_ID);

                                            //Déclenchement animation transition entre activités
                                            activity.overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
                                        }
                                        else
                                        {
                                            Intent noMediaIntent = new Intent(mContext, NoMediaActivity.class);
                                            noMediaIntent.putExtra("error", "photo");
                                            noMediaIntent.putExtra("label", mAide.optString("first_name"));
                                            activity.startActivity(noMediaIntent);

                                            //Déclenchement animation transition entre activités
                                            activity.overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
                                        }
                                    }
                                });
                                break;
                            }

                            case 2: // "Text messages"
                            {
                                //Envoi de message texto

                                Drawable smsDrawable = ContextCompat.getDrawable(mContext, R.drawable.name);
                                smsDrawable.mutate();

                                // The text card uses the same photo-capability check as the photos
                                // card, both for its color and for where a tap leads.
                                if (activity.userHasPhotosCapableConnectedObject())
                                {
                                    smsDrawable.setColorFilter(ContextCompat.getColor(mContext, R.color.primary), PorterDuff.Mode.SRC_ATOP);

                                    holder.cardView.setStrokeColor(ContextCompat.getColor(mContext, R.color.primary));
                                }
                                else
                                {
                                    smsDrawable.setColorFilter(ContextCompat.getColor(mContext, android.R.color.darker_gray), PorterDuff.Mode.SRC_ATOP);
                                    holder.cardView.setStrokeColor(ContextCompat.getColor(mContext, android.R.color.darker_gray));

                                    textColorId = android.R.color.darker_gray;
                                }

                                holder.pictoImageView.setImageDrawable(smsDrawable);
                                holder.titleTextView.setText(mContext.getString(R.string.sendATextMessage));
                                holder.cardView.setOnClickListener(new View.OnClickListener()
                                {
                                    @Override
                                    public void onClick(View v)
                                    {
                                        if (activity.userHasPhotosCapableConnectedObject())
                                        {
                                            // Redirection / activation de TextActivity
                                            Intent textIntent = new Intent(mContext, TextActivity.class);
                                            textIntent.putExtra("idAide", idAide);
                                            activity.startActivityForResult(textIntent, TEXT_ID);

                                            //Déclenchement animation transition entre activités
                                            activity.overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
                                        }
                                        else
                                        {
                                            Intent noMediaIntent = new Intent(mContext, NoMediaActivity.class);
                                            // Same fallback as the photos card, with "text" as the
                                            // error kind.
                                            noMediaIntent.putExtra("error", "text");
                                            noMediaIntent.putExtra("label", mAide.optString("first_name"));
                                            activity.startActivity(noMediaIntent);

                                            //Déclenchement animation transition entre activités
                                            activity.overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
                                        }
                                    }
                                });
                                break;
                            }
                        }
                    }
                    break;
                }

                // The follow-up card has no condition: it is always tinted with the primary color
                // and always opens FollowUpActivity.
                case 1: // "Follow-up"
                {
                    // Redirection / activation de FollowUpActivity

                    Drawable drawable = ContextCompat.getDrawable(mContext, R.drawable.notification);
                    drawable.mutate();

                    drawable.setColorFilter(ContextCompat.getColor(mContext, R.color.primary), PorterDuff.Mode.SRC_ATOP);

                    holder.cardView.setStrokeColor(ContextCompat.getColor(mContext, R.color.primary));

                    holder.pictoImageView.setImageDrawable(drawable);
                    holder.titleTextView.setText(mContext.getString(R.string.notifications));
                    holder.cardView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent followUpActivity = new Intent(mContext, FollowUpActivity.class);
                            activity.startActivity(followUpActivity);
                            //Déclenchement animation transition entre activités
                            activity.overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
                        }
                    });
                    break;
                }
            }

            holder.titleTextView.setTextColor(ContextCompat.getColor(mContext, textColorId));
        }
    }

    /**
     * Holds four sections keyed "0" to "3": transmitter status, the actions group, the map card
     * and the follow-up group. The index given to each section is separate from its key, so
     * CardsSection gets index 0 under key "1" and index 1 under key "3".
     */
    private class CaredDashboardRecyclerViewAdapter extends SectionedRecyclerViewAdapter
    {
        public CaredDashboardRecyclerViewAdapter(CaredDashboardActivity activity)
        {
            super();

            addSection(String.valueOf(0), new TransmitterSection(activity, 0));
            addSection(String.valueOf(1), new CardsSection(activity, 0));
            addSection(String.valueOf(2), new MapSection(activity, 0));
            addSection(String.valueOf(3), new CardsSection(activity, 1));

            // Only the status section starts visible, so no card that reads the transmitter is
            // shown before update has run.
            getSection(String.valueOf(1)).setVisible(false);
            getSection(String.valueOf(2)).setVisible(false);
            getSection(String.valueOf(3)).setVisible(false);
        }

        /**
         * Maps the first transmitter to section visibility. No transmitter shows status and
         * follow-up. lunaMobile adds the call card and the map. Any other type adds the audio,
         * photos and text cards but no map. The status section under key "0" is never hidden here.
         */
        public void update()
        {
            ConnectedObject transmitter = null;
            // Needs connectedObjects to be non-null. Both callers are response handlers, and the
            // devices handler creates the list before its call, while the location handler runs
            // only after that.
            for (ConnectedObject connectedObject : connectedObjects) {
                if (connectedObject.getType() == ConnectedObject.ObjectType.transmitter) {
                    transmitter = connectedObject;
                    break;
                }
            }

            // Without a transmitter the actions group must stay hidden, because CardsSection index
            // 0 reads the transmitter's type.
            if (transmitter == null)
            {
                getSection(String.valueOf(1)).setVisible(false);
                getSection(String.valueOf(2)).setVisible(false);
                getSection(String.valueOf(3)).setVisible(true);
            }
            else if (transmitter.getTransmitterType() == ConnectedObject.TransmitterType.lunaMobile)
            {
                getSection(String.valueOf(1)).setVisible(true);
                getSection(String.valueOf(2)).setVisible(true);
                getSection(String.valueOf(3)).setVisible(true);
            }
            else
            {
                getSection(String.valueOf(1)).setVisible(true);
                getSection(String.valueOf(2)).setVisible(false);
                getSection(String.valueOf(3)).setVisible(true);
            }

            // recyclerViewAdapter is the activity's field that holds this same adapter. A full
            // reload is used because a visibility change moves the positions of every later
            // section.
            recyclerViewAdapter.notifyDataSetChanged();
        }
    }
}
