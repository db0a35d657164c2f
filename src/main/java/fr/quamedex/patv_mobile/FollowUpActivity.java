/*
 * Hosts the notification follow-up screen for the person in CaredDashboardActivity.mAide. It
 * resolves that person's id and label into static fields, which FollowUpCaregiverListFragment
 * reads when it builds its requests, and pages a single caregiver-notification list through a
 * ViewPager. A bottom button opens NewNotificationActivity and slides with the pager while the
 * first page is dragged. mSavedInstanceState is non-null only between a restore and the next
 * onResume, so notificationsService is recreated only on a fresh start. The static adapter reads
 * mContext, so onCreate must run before it builds titles or icons.
 */
package fr.quamedex.patv_mobile;

import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Display;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.appcompat.app.ActionBar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class FollowUpActivity extends BaseActivity
{
	public static NotifPagerAdapter mNotifPagerAdapter;
	private ViewPager mViewPager;
	private SlidingTabLayout mSlidingTabLayout;

	public static Bundle mSavedInstanceState;
	private static RelativeLayout mButtonLayout;

	public static JSONObject mAide;
	public static String idAide;
	public static String labelAide;

	public static ArrayList<JSONObject> notificationsService;

	public static Context mContext;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		// Stays non-null after a restore until onResume clears it, so the list below is created
		// only on a fresh start.
		mSavedInstanceState = savedInstanceState;

		super.onCreate(savedInstanceState);
		setContentView(R.layout.profile_activity);

		ActionBar actionBar = getSupportActionBar();

		mContext = this;

		if (mSavedInstanceState == null)
		{
			notificationsService = new ArrayList<>();
		}

		mAide = CaredDashboardActivity.mAide;

		// Tries "id" then "caredId", and the label as first_name plus last_name then "caredLabel";
		// when both lookups fail the static field keeps its previous value.
		if(mAide!=null)
		{
			try
			{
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

		actionBar.setTitle(getString(R.string.notifications));

		mButtonLayout = (RelativeLayout) findViewById(R.id.bottomButtonLayout);

		mButtonLayout.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				Intent intent = new Intent(mContext, NewNotificationActivity.class);
				startActivity(intent);
				overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
			}
		});

		mViewPager = (ViewPager) findViewById(R.id.pagerProfile);
		mNotifPagerAdapter = new NotifPagerAdapter(getSupportFragmentManager());
		mViewPager.setAdapter(mNotifPagerAdapter);

		mSlidingTabLayout = (SlidingTabLayout) findViewById(R.id.sliding_tabs);
		// The strip is hidden but still built and bound, because updateSlidingTabs looks up the
		// tab views inside it.
		mSlidingTabLayout.setVisibility(View.GONE);
		mSlidingTabLayout
				.setCustomTabView(R.layout.custom_tab_view, R.id.textView, R.id.imageView);
		mSlidingTabLayout.setDistributeEvenly(true);
		mSlidingTabLayout.setCustomTabColorizer(new SlidingTabLayout.TabColorizer()
		{
			@Override
			public int getIndicatorColor(int position)
			{
				return ContextCompat.getColor(mThisActivity, android.R.color.white);
			}
		});
		mSlidingTabLayout.setViewPager(mViewPager);

		mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener()
		{
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
			{
				// Moves the button down in proportion to how far page 0 is dragged. For example, a
				// 120 px button on a 1080 px wide display dragged 540 px shifts by 120 * 540 /
				// 1080 = 60 px. The float cast keeps the division from truncating.
				Display display = getWindowManager().getDefaultDisplay();
				Point size = new Point();
				display.getSize(size);
				int width = size.x;

				int buttonHeight = mButtonLayout.getHeight();

				if (position == 0)
				{
					mButtonLayout.setVisibility(View.VISIBLE);
					mButtonLayout.setTranslationY((float) buttonHeight * positionOffsetPixels / width);
				}
				else
				{
					// With getCount() returning 1 only page 0 exists, so this branch is reached
					// only for other positions.
					mButtonLayout.setVisibility(View.GONE);
				}
			}

			@Override
			public void onPageSelected(int position)
			{
				updateSlidingTabs(position);
			}

			@Override
			public void onPageScrollStateChanged(int state)
			{

			}
		});

		// The first page is selected at start without an onPageSelected call, so the tabs are
		// styled here.
		updateSlidingTabs(0);
	}

	/**
	 * Gives the selected tab alpha 0.4 and every other tab 0.2. The left shadow shows only on the
	 * tab just after the selected one, and the right shadow only on the tab just before it. Tab i
	 * must be child i of the strip's first child, a LinearLayout, and be built from
	 * custom_tab_view with content and shadow views.
	 */
	private void updateSlidingTabs(int positionSelected)
	{
		for (int i = 0; i < mNotifPagerAdapter.getCount(); ++i)
		{
			View parentTab = ((LinearLayout) mSlidingTabLayout
					.getChildAt(0)).getChildAt(i);
			LinearLayout content = (LinearLayout) parentTab.findViewById(R.id.content);
			content.setAlpha((float) (i == positionSelected ? 0.4 : 0.2));

			ImageView leftShadowView = (ImageView) ((LinearLayout) mSlidingTabLayout
					.getChildAt(0)).getChildAt(i).findViewById(R.id.leftShadowView);
			ImageView rightShadowView = (ImageView) ((LinearLayout) mSlidingTabLayout
					.getChildAt(0)).getChildAt(i).findViewById(R.id.rightShadowView);

			leftShadowView.setVisibility(i == positionSelected + 1 ? View.VISIBLE : View.GONE);
			rightShadowView.setVisibility(i == positionSelected - 1 ? View.VISIBLE : View.GONE);
		}
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		// Clearing it here means the saved-state flag covers only the first pass after a restore.
		mSavedInstanceState = null;
	}

	public static class NotifPagerAdapter extends FragmentStatePagerAdapter
	{
		/**
		 * Sized by calling getCount() in the field initializer, which works because getCount
		 * returns a constant. getItem creates each fragment on first request and caches it here.
		 */
		private Fragment[] fragments = new Fragment[getCount()];

		public NotifPagerAdapter(FragmentManager fm)
		{
			super(fm);
		}

		@Override
		public Fragment getItem(int position)
		{
			if (fragments[position] == null)
			{
				switch (position)
				{
					case 0:
						fragments[position] = new FollowUpCaregiverListFragment();
						break;
					case 1:
					default:
						// Any position other than 0 gets an empty Fragment.
						fragments[position] = new Fragment();
						break;
				}
			}
			return fragments[position];
		}

		@Override
		public CharSequence getPageTitle(int position)
		{
			switch (position)
			{
				case 0:
					return mContext.getResources().getString(R.string.caregivers);
				case 1:
					return mContext.getResources().getString(R.string.connectedObjects);
				default:
					return "";
			}
		}

		public Drawable getPageIcon(int position)
		{
			switch (position)
			{
				case 0:
					return ContextCompat.getDrawable(mContext, R.drawable.people);
				case 1:
					return ContextCompat.getDrawable(mContext, R.drawable.luna);
				default:
					return ContextCompat.getDrawable(mContext, R.drawable.people);
			}
		}

		@Override
		public int getCount()
		{
			return 1;
		}
	}
}
