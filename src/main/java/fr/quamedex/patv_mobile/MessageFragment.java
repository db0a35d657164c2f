/*
 * Shows the message-writing screen inside NotificationActivity. newInstance packs an item id and
 * an optional addressee id and name into the arguments, and onCreate unpacks them. onCreateView
 * binds the views, and onActivityCreated fills the addressee header. The header is shown only for
 * the follow-up book id with a non-null name, with an avatar loaded through the app's image loader
 * or a default one; otherwise it is hidden. The host must implement
 * OnMessageFragmentInteractionListener, or attaching fails.
 */
package fr.quamedex.patv_mobile;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.android.volley.toolbox.ImageLoader;
import com.pkmmte.view.CircularImageView;

import fr.quamedex.patv_mobile.http_requests.WebConstants;

public class MessageFragment extends Fragment
{
    // the fragment instance must implement this listener
    public interface OnMessageFragmentInteractionListener
    {
        void onMessageFragmentInteraction(Uri uri);
    }

    /**
     * Bundle keys shared by newInstance and onCreate; they must match on both sides.
     */
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    private static final String ARG_PARAM3 = "param3";

    private NotificationActivity mActivity;

    private OnMessageFragmentInteractionListener mListener;

    private Button mButtonEnvoyer;
    private EditText mEditTextMessage;

    private LinearLayout addresseeLayout;
    private CircularImageView addresseeImageView;
    private TextView addresseeTextView;

    // item’s ID
    private int id;
    /**
     * May be null, in which case the header shows the default avatar instead of loading one.
     */
    private String addresseeId;
    private String addresseeName;

    public static MessageFragment newInstance(int id, String addresseeId, String addresseeName)
    {
        MessageFragment fragment = new MessageFragment();

        Bundle args = new Bundle();
        args.putInt(ARG_PARAM1, id);
        args.putString(ARG_PARAM2, addresseeId);
        args.putString(ARG_PARAM3, addresseeName);
        fragment.setArguments(args);

        return fragment;
    }

    public MessageFragment()
    {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // don't recreate this fragment
        setRetainInstance(true);

        // Without arguments, id stays 0 and the name stays null, so onActivityCreated hides the
        // header.
        if (getArguments() != null)
        {
            id            = getArguments().getInt   (ARG_PARAM1);
            addresseeId   = getArguments().getString(ARG_PARAM2);
            addresseeName = getArguments().getString(ARG_PARAM3);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_message, container, false);

        // get views
        mButtonEnvoyer         = view.findViewById(R.id.buttonEnvoyer);
        mEditTextMessage       = view.findViewById(R.id.editTextMessage);
        addresseeLayout        = view.findViewById(R.id.addresseeLayout);
        addresseeImageView     = view.findViewById(R.id.addresseeImageView);
        addresseeTextView      = view.findViewById(R.id.addresseeNameTextView);

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        // The cast requires a NotificationActivity host; any other host throws ClassCastException
        // here.
        mActivity = (NotificationActivity) getActivity();

        if (id == R.id.itemFollowUpBook && addresseeName != null)
        {
            addresseeTextView.setText(addresseeName);

            if (addresseeId != null)
                mActivity.getApp().getImageLoader().get(WebConstants.getAvatarUrl(mActivity, addresseeId),
                        ImageLoader.getImageListener(addresseeImageView, R.drawable.avatar_default, R.drawable.avatar_default));
            else
                addresseeImageView.setImageDrawable(ContextCompat.getDrawable(mActivity, R.drawable.avatar_default));

            addresseeLayout.setVisibility(View.VISIBLE);
        }
        else
            addresseeLayout.setVisibility(View.GONE);
    }

    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);

        try
        {
            // Rethrows with a message naming the activity, so a wrong host fails as soon as it
            // attaches.
            mListener = (OnMessageFragmentInteractionListener) activity;
        }
        catch (ClassCastException e)
        {
            throw new ClassCastException(activity.toString() + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach()
    {
        super.onDetach();

        // Cleared so the fragment does not keep a reference to an activity it has left.
        mListener = null;
    }
}
