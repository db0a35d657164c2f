/*
 * Shows the caregiver's list of cared persons and reloads it from the server every time the
 * fragment resumes. onCreateView finds the RecyclerView, onActivityCreated wires it to a
 * ListAdapter over the static mGroupeArray, and onResume sends request type 3 with the stored
 * token and caregiver id, refilling the array on success. The list, layout manager, adapter and
 * listener are static, so the static onItemClick called from adapter rows can map a tapped view to
 * its record and hand it to the host activity, which must implement ListFragmentListener.
 */
package fr.quamedex.patv_mobile;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import fr.quamedex.patv_mobile.http_requests.WebConstants;
import fr.quamedex.patv_mobile.http_requests.WebRequest;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ListFragment extends Fragment {

    private MainActivity mThisActivity;
    private RecyclerView mListView;
    /**
     * Static so that the static onItemClick can turn a row view into its position.
     */
    public static LinearLayoutManager mLayoutManager;

    /**
     * Static, created once and only cleared and refilled afterwards, so the adapter keeps pointing
     * at the same list across fragment instances.
     */
    public static ArrayList<JSONObject> mGroupeArray;

    public static ListAdapter mAdapter;
    /**
     * True from onCreate until the first onPause, so the single-record shortcut fires only for the
     * first load after creation and not on later resumes.
     */
    private boolean fromCreation;

    /**
     * Set in onAttach and cleared in onDetach. While it is null, taps do nothing.
     */
    private static ListFragmentListener mListener;

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A retained instance survives activity recreation, so onCreate runs once and fromCreation
        // is not reset by a rotation.
        setRetainInstance(true);

        fromCreation = true;
    }

    /**
     * Relies on onCreateView having run first so that mListView is set. The cast requires the host
     * to be a MainActivity.
     */
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mThisActivity = (MainActivity)getActivity();

        if (mGroupeArray == null)
            mGroupeArray = new ArrayList<>();

        mLayoutManager = new LinearLayoutManager(mThisActivity);

        DividerItemDecoration mDividerItemDecoration = new DividerItemDecoration(mListView.getContext(),
                mLayoutManager.getOrientation());
        mListView.addItemDecoration(mDividerItemDecoration);

        mListView.setLayoutManager(mLayoutManager);

        mAdapter = new ListAdapter(mThisActivity, mGroupeArray);
        mListView.setAdapter(mAdapter);
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.list_fragment, container, false);
        mListView = (RecyclerView)v.findViewById(android.R.id.list);
    return v;
    }

    @Override
    public void onResume() {
        super.onResume();

        // The progress dialog stays until the response hides it, or until the error handler's
        // cross popup replaces it.
        mThisActivity.getApp().mInfoManager.showProgress(mThisActivity, getString(R.string.connecting));

        WebRequest request = WebConstants.createWebRequest(mThisActivity, 3, new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {

                        JSONArray jsonArray = null;
                        try {
                            jsonArray = response.getJSONArray("caredSet");
                        } catch (
                                JSONException e) {
                            e.printStackTrace();
                        }

                        // When caredSet is missing, the previous rows stay. Otherwise the list is
                        // replaced, and any element that isn't an object is skipped.
                        if( jsonArray != null )
                        {
                            mGroupeArray.clear();
                            JSONObject b;
                            for( int c = 0; c < jsonArray.length(); ++c ) {
                                try {
                                    b = jsonArray.getJSONObject(c);
                                    mGroupeArray.add(b);
                                } catch (
                                        JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        }

                        mThisActivity.getApp().mInfoManager.hide();

                        // Example: if the first load after creation returns one record, the
                        // dashboard opens with that record serialized in the "json" extra. With
                        // zero or several records, the list is shown instead.
                        if( fromCreation && mGroupeArray.size() == 1) {

                            Intent intent = new Intent(mThisActivity, CaredDashboardActivity.class);
                            intent.putExtra("json", mGroupeArray.get(0).toString());
                            mThisActivity.startActivity(intent);
                            mThisActivity.overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
                        }

                        mAdapter.notifyDataSetChanged();

                    }
                },
                new Response.ErrorListener()
                {
                    @Override
                    public void onErrorResponse(VolleyError error)
                    {
                        mThisActivity.getApp().mInfoManager.showPopupCross( mThisActivity,
                                getString(R.string.errorInternetNotAvailable) );
                    }
                }
        );


        HashMap<String, String> headers = new HashMap<String, String>();

        SharedPreferences prefs = mThisActivity.getSharedPreferences(
                "PATV_Mobile_prefs", Context.MODE_PRIVATE);
        // Falls back to an empty header value when no token is stored.
        headers.put("Authorization", prefs.getString("fr.quamedex.patv_mobile.token","") );

        request.addHeaders(headers);

        // Add Params
        JSONObject params = new JSONObject();
        JSONObject j = new JSONObject();
        // If the stored user can't be parsed, j stays empty and the id lookup below throws, so
        // caregiver_id is left out of the params.
        try{ j = new JSONObject(mThisActivity.getSharedPreferences("PATV_Mobile_prefs", Context.MODE_PRIVATE).getString("fr.quamedex.patv_mobile.user","")); } catch (JSONException e)
        { e.printStackTrace(); }
        try{ params.put("caregiver_id", j.getString("id")); }catch (JSONException e) { }

        request.addParams(params);

        mThisActivity.getApp().addToRequestQueue(request);

    }

    /**
     * The position comes from the layout manager, so it indexes the same mGroupeArray the adapter
     * binds from.
     */
    public static void onItemClick( View v ){
        if( mListener != null ) {
            mListener. onListFragmentInteraction(mGroupeArray.get(mLayoutManager.getPosition(v)));
        }
    }

    @Override
    public void onPause() {
        // Cleared here so that later resumes only refresh the list.
        fromCreation = false;
        super.onPause();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // Fails fast with a ClassCastException when the host doesn't implement the listener.
            mListener = (ListFragmentListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    public interface ListFragmentListener
    {
        public void onListFragmentInteraction(JSONObject j);

    }
}
