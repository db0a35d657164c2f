/*
 * Lists the caregiver notifications of the person whose id is in FollowUpActivity.idAide, fetched
 * in pages of 25 and keyed by notification id. Loading is triggered by the first resume,
 * pull-to-refresh, a filter change (which also clears the list) and scrolling near the end. Every
 * trigger goes through requestNotifications, which sends the category, offset and limit with the
 * stored token. The map, adapter and layout manager are static, and isLoading stops scrolling from
 * queueing a second page while one is in flight. onCreateView builds the views before
 * onActivityCreated attaches the adapter to them.
 */
package fr.quamedex.patv_mobile;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import fr.quamedex.patv_mobile.Models.NotificationType;
import fr.quamedex.patv_mobile.Models.Utilitaires;
import fr.quamedex.patv_mobile.http_requests.WebConstants;
import fr.quamedex.patv_mobile.http_requests.WebRequest;

import java.util.LinkedHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FollowUpCaregiverListFragment extends Fragment
{
	private FollowUpActivity mThisActivity;
	public static RecyclerView mListView;
	public static ProfileNotifListAdapter mAdapter;
	/**
	 * Keeps first-insertion order, so pages append in response order, and a repeated id replaces
	 * its entry in place instead of adding a row.
	 */
	public static LinkedHashMap<String, JSONObject> notifications;
	public static Bundle mSavedInstanceState;

	public static LinearLayoutManager mLayoutManager;
	/**
	 * Set whenever a request is queued and cleared by both listeners; only the scroll listener
	 * checks it.
	 */
	private static boolean isLoading;

	private RadioGroup filterButtons;
	private String requestFilter;

	private SwipeRefreshLayout swipeLayout;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// The instance outlives activity recreation, though onCreateView and onActivityCreated
		// still run again for the new activity.
		setRetainInstance(true);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		mSavedInstanceState = savedInstanceState;

		mThisActivity = (FollowUpActivity) getActivity();

		// After a restore the existing static map is kept, and onResume sends no request, so the
		// rows already loaded are shown again.
		if (mSavedInstanceState == null)
		{
			notifications = new LinkedHashMap<>();
		}

		mLayoutManager = new LinearLayoutManager(getActivity());
		// mListView was assigned in onCreateView, which runs before this callback.
		mListView.setLayoutManager(mLayoutManager);

		mAdapter = new ProfileNotifListAdapter(mThisActivity, notifications, 2);
		mListView.setAdapter(mAdapter);

		// This category is sent until a filter button is checked.
		requestFilter = "all_notifications";
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View rootView = inflater.inflate(R.layout.list_profile_fragment, container, false);

		mListView = (RecyclerView) rootView.findViewById(android.R.id.list);

		mListView.addOnScrollListener(new RecyclerView.OnScrollListener()
		{
			@Override
			public void onScrolled(RecyclerView recyclerView, int dx, int dy)
			{
				super.onScrolled(recyclerView, dx, dy);

				int visibleItemCount = mLayoutManager.getChildCount();
				int totalItemCount = mLayoutManager.getItemCount();
				int firstVisibleItemPosition = mLayoutManager.findFirstVisibleItemPosition();

				// This is one past the last visible index. For example, with 25 loaded, first
				// visible 14 and 6 visible, it is 20, which reaches 25 - 5. That loads offset 25,
				// limit 25.
				int lastVisibleItem = firstVisibleItemPosition + visibleItemCount;

				// Load the next page shortly before the end of the list, or past it after a fling
				if (!isLoading && notifications.size() >= 25 && (lastVisibleItem >= (totalItemCount - 5)))
				{
					// Not reached while fewer than 25 rows are held, so a first page shorter than
					// that ends paging.
					requestNotifications(notifications.size(), 25);
				}
			}
		});

		filterButtons = (RadioGroup) rootView.findViewById(R.id.radioGroup);
		filterButtons.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId)
			{
				// An id matching none of the four buttons leaves the previous category in place.
				if (filterButtons.getCheckedRadioButtonId() == R.id.allButton)
				{
					requestFilter = NotificationType.NotificationCategory.all.getStringValue();
				}
				else if (filterButtons.getCheckedRadioButtonId() == R.id.alertsButton)
				{
					requestFilter = NotificationType.NotificationCategory.devices.getStringValue();
				}
				else if (filterButtons.getCheckedRadioButtonId() == R.id.locationButton)
				{
					requestFilter = NotificationType.NotificationCategory.location.getStringValue();
				}
				else if (filterButtons.getCheckedRadioButtonId() == R.id.followUpButton)
				{
					requestFilter = NotificationType.NotificationCategory.followUp.getStringValue();
				}

				// Clearing first removes the old category's rows at once, and the reload starts
				// again at offset 0.
				notifications.clear();
				mAdapter.notifyDataSetChanged();

				requestNotifications(0, 25);
			}
		});

		swipeLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.pullToRefreshContainer);

		swipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener()
		{
			@Override
			public void onRefresh()
			{
				// Old rows stay visible during the refresh, because the response clears them only
				// when new rows arrive.
				requestNotifications(0, 25);
			}
		});

		swipeLayout.setColorSchemeResources(R.color.primary, R.color.primary_dark);
		swipeLayout.setProgressViewOffset(false, 0,
				(int) Utilitaires.convertDpToPixel(60, App.getInstance()));

		return rootView;
	}

	@Override
	public void onResume()
	{
		super.onResume();
		if (mSavedInstanceState == null)
		{
			requestNotifications(0, 25);
		}
	}

	private void requestNotifications(final int offset, int limit)
	{
		// The spinner is shown only for a load into an empty list; loading a further page shows
		// none.
		if (notifications.isEmpty() && !swipeLayout.isRefreshing())
			swipeLayout.setRefreshing(true);

		// A response for a category that is no longer selected is dropped.
		final String filter = requestFilter;

		WebRequest request = WebConstants
				.createWebRequest(mThisActivity, 5, new Response.Listener<JSONObject>()
				{
					@Override
					public void onResponse(JSONObject response)
					{
						if (!filter.equals(requestFilter))
							return;

						JSONArray newNotifications = null;
						try
						{
							newNotifications = response.getJSONArray("notifications");
						}
						catch (JSONException e)
						{
							e.printStackTrace();
						}

						// An empty or missing array changes nothing, so a refresh that returns no
						// rows keeps the current ones.
						if (newNotifications != null && newNotifications.length() > 0)
						{
							// Offset 0 is a reload, so old rows are dropped before the fresh page
							// goes in; later offsets are appended.
							if (offset == 0 && !notifications.isEmpty())
							{
								notifications.clear();
								mAdapter.notifyDataSetChanged();
							}

							for (int i = 0; i < newNotifications.length(); i++)
							{
								try
								{
									JSONObject notif = newNotifications.getJSONObject(i);
									// Entries without an id are skipped, since the id is the map
									// key.
									String id = notif.optString("id");
									if (!id.isEmpty())
										notifications.put(id, notif);
								}
								catch (JSONException e)
								{
									e.printStackTrace();
								}
							}

							mAdapter.notifyDataSetChanged();
						}

						// Runs for every response of the current category, including an empty one.
						swipeLayout.setRefreshing(false);
						isLoading = false;
					}
				}, new Response.ErrorListener()
				{
					@Override
					public void onErrorResponse(VolleyError error)
					{
						swipeLayout.setRefreshing(false);
						isLoading = false;
						App.getInstance().getInfoManager().showPopupCross(mThisActivity, mThisActivity.getString(R.string.errorInternetNotAvailable));
					}
				});

		LinkedHashMap<String, String> headers = new LinkedHashMap<>();
		SharedPreferences preferences = mThisActivity.getSharedPreferences("PATV_Mobile_prefs",
				Context.MODE_PRIVATE);
		headers.put("Authorization", preferences.getString("fr.quamedex.patv_mobile.token", ""));

		request.addHeaders(headers);

		JSONObject params = new JSONObject();
		try
		{
			params.put("cared_id", FollowUpActivity.idAide);
			params.put("notification_types", requestFilter);
			params.put("offset", offset);
			params.put("limit", limit);
		}
		catch (JSONException e)
		{

		}
		request.addParams(params);
		// Set just before queueing, after the request is fully built.
		isLoading = true;
		App.getInstance().addToRequestQueue(request);
	}
}
