/*
 * Shows the devices of the person held in CaredDashboardActivity.mAide, leaving out transmitters.
 * onCreate binds the adapter to connectedObjects and reads the person's id and label from that
 * shared JSON object. onResume first fills the list from the devices array already cached in that
 * object. It then fetches a fresh array from the server, writes it back into the same object and
 * rebuilds the list. The adapter keeps a reference to connectedObjects, so the list is cleared and
 * refilled, never replaced.
 */
package fr.quamedex.patv_mobile;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.ListView;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import fr.quamedex.patv_mobile.Models.ConnectedObject;
import fr.quamedex.patv_mobile.http_requests.WebConstants;
import fr.quamedex.patv_mobile.http_requests.WebRequest;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DevicesActivity extends BaseActivity
{
	/**
	 * Holds the same object as CaredDashboardActivity.mAide, so the devices array written into it
	 * below is visible there too.
	 */
	public static JSONObject mAide;
	public static String idAide;
	public static String labelAide;

	public static Context mContext;

	private DeviceListAdapter mListAdapter;
	private ListView mListView;

	private ArrayList<ConnectedObject> connectedObjects;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_devices);
		
		mContext = this;

		connectedObjects = new ArrayList<>();

		mListView = (ListView) findViewById(R.id.listView);
		mListAdapter = new DeviceListAdapter(this, connectedObjects);
		mListView.setAdapter(mListAdapter);

		mAide = CaredDashboardActivity.mAide;

		if(mAide != null)
		{
			try
			{
				// Falls back to "caredId" when "id" is missing; if both are missing, idAide keeps
				// the value an earlier instance left in this static field.
				idAide = mAide.getString("id");
			}
			catch (JSONException e)
			{
				e.printStackTrace();
				try
				{
					idAide = mAide.getString("caredId");
				}
				catch (JSONException e1)
				{
					e1.printStackTrace();
				}
			}
			try
			{
				// If either name is missing, getString throws, so the whole label falls back to
				// "caredLabel" rather than keeping half a name.
				labelAide = mAide.getString("first_name") + " " + mAide.getString("last_name");
			}
			catch (JSONException e)
			{
				e.printStackTrace();
				try
				{
					labelAide = mAide.getString("caredLabel");
				}
				catch (JSONException e1)
				{
					e1.printStackTrace();
				}
			}
		}
	}

	@Override
	protected void onResume()
	{
		super.onResume();

		try
		{
			// Draws the cached array at once, before the request returns; when mAide has no
			// devices array the list is left untouched.
			if (mAide != null && mAide.optJSONArray("devices") != null)
			{
				connectedObjects.clear();

				JSONArray objects = mAide.getJSONArray("devices");

				for (int index = 0; index < objects.length(); ++index)
				{
					JSONObject oneObject = objects.optJSONObject(index);
					if (oneObject != null)
					{
						try
						{
							// An entry whose construction throws is skipped like a transmitter, so
							// the list can be shorter than the array.
							ConnectedObject co = new ConnectedObject(oneObject);
							if (co.getType() != ConnectedObject.ObjectType.transmitter)
								connectedObjects.add(co);
						}
						catch (Exception e)
						{

						}
					}
				}
				mListAdapter.notifyDataSetChanged();
			}
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}

		WebRequest request = WebConstants
				.createWebRequest(this, 15, new Response.Listener<JSONObject>()
				{
					@Override
					public void onResponse(JSONObject response)
					{
						JSONArray objects = response.optJSONArray("devices");

						try
						{
							// Keeps the cache read at the top of onResume current; when the
							// response has no devices array, org.json's put with null removes the
							// key, so the next resume skips the cached pass.
							if (mAide != null)
								mAide.put("devices", objects);
						}
						catch (JSONException e)
						{
							e.printStackTrace();
						}

						// Rebuilt from scratch, so the list holds only what this response
						// contains (nothing when it has no devices array).
						connectedObjects.clear();

						for (int index = 0; objects != null && index < objects.length(); ++index)
						{
							JSONObject oneObject = objects.optJSONObject(index);
							if (oneObject != null)
							{
								try
								{
									ConnectedObject co = new ConnectedObject(oneObject);
									if (co.getType() != ConnectedObject.ObjectType.transmitter)
										connectedObjects.add(co);
								}
								catch (Exception e)
								{

								}
							}
						}

						mListAdapter.notifyDataSetChanged();
					}
				}, new Response.ErrorListener()
				{
					@Override
					public void onErrorResponse(VolleyError error)
					{
						// The list keeps whatever the cached pass drew.
						App.getInstance().getInfoManager().showPopupCross(mThisActivity,
								getString(R.string.errorInternetNotAvailable));
					}
				});

		HashMap<String, String> headers = new HashMap<>();
		SharedPreferences preferences = getSharedPreferences("PATV_Mobile_prefs", MODE_PRIVATE);
		// With no stored token the header is sent as an empty string.
		headers.put("Authorization", preferences.getString("fr.quamedex.patv_mobile.token", ""));

		request.addHeaders(headers);

		JSONObject params = new JSONObject();
		try
		{
			params.put("cared_id", idAide);
		}
		catch (JSONException e)
		{

		}
		request.addParams(params);
		App.getInstance().addToRequestQueue(request);
	}
}
