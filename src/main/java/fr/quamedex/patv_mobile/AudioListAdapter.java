/*
 * Shows audio messages grouped by transmitter in a sectioned RecyclerView and plays them one at a
 * time. updateData rebuilds one HomeGridSection per transmitter entry from the JSON, then tells
 * the activity whether the list is empty. Each bound row gets click handlers that move its
 * ItemViewHolder through the STOP, PLAY and PAUSE states. Each holder owns its own MediaPlayer and
 * progress animator. The adapter field playingItem names the holder most recently started, so
 * starting a row first stops that one through stopPlaying. Upload times arrive in UTC and are
 * shown in the device's locale and time zone.
 */
package fr.quamedex.patv_mobile;

import android.animation.ObjectAnimator;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import fr.quamedex.patv_mobile.Custom_Views.Section;
import fr.quamedex.patv_mobile.Custom_Views.SectionedRecyclerViewAdapter;

import java.io.IOException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

public class AudioListAdapter extends SectionedRecyclerViewAdapter {

    private RecyclerView mRecyclerView = null;

    private AudioListActivity context;

    private JSONObject json;

    /**
     * Set by startPlaying to the holder being started and read by the adapter's stopPlaying, so
     * starting one row stops the previous one first.
     */
    private ItemViewHolder playingItem;

    public AudioListAdapter(AudioListActivity context, JSONObject json, RecyclerView recyclerView) {
        this.context = context;
        this.json = json;
        this.mRecyclerView = recyclerView;
    }

    public void stopPlaying() {
        if (playingItem != null)
            playingItem.stopPlaying();
    }

    /**
     * Replaces the stored JSON and rebuilds every section from audioMessageList; a missing list
     * leaves no sections. Example: two entries, one with an empty transmitterId, give one section.
     * Once the sections change, the whole adapter is refreshed with notifyDataSetChanged.
     */
    public void updateData(JSONObject json) {
        this.json = json;

        JSONArray audioMessageList = this.json.optJSONArray("audioMessageList");

        removeAllSections();

        if (audioMessageList != null) {
            for (int i = 0; i < audioMessageList.length(); i++) {
                JSONObject audioJson = audioMessageList.optJSONObject(i);

                if (audioJson != null) {
                    String transmitterId = audioJson.optString("transmitterId");
                    JSONArray audioMessages = audioJson.optJSONArray("audioMessages");

                    // Entries with no transmitter id or no messages are skipped, so no empty
                    // section is added.
                    if (!transmitterId.isEmpty() && audioMessages != null && audioMessages.length() > 0) {

                        addSection(new HomeGridSection(transmitterId, audioMessages));
                    }
                }
            }
        }

        // The count comes from the superclass after the rebuild; zero asks the activity to show
        // its holder view.
        if (getItemCount() == 0) {
            context.showHolderView(true);
        } else {
            context.showHolderView(false);
        }

        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return super.getItemCount();
    }

    /**
     * One section per transmitter, holding the transmitter id as title. Its content rows are the
     * entries of audioMessages, all with view type 0 and the custom_audio_listitem layout.
     */
    class HomeGridSection extends Section {

        String title;

        JSONArray audioMessages;

        public HomeGridSection(String title, JSONArray audioMessages) {
            super(R.layout.custom_audio_listitem);

            this.title = title;
            this.audioMessages = audioMessages;
        }

        @Override
        public int getContentItemsTotal() {

            return audioMessages.length();
        }

        @Override
        public RecyclerView.ViewHolder getHeaderViewHolder(View view) {
            return new HeaderViewHolder(view);
        }

        @Override
        public RecyclerView.ViewHolder getItemViewHolder(View view, int viewType) {
            return new ItemViewHolder(view);
        }

        @Override
        public void onBindHeaderViewHolder(RecyclerView.ViewHolder holder) {
            HeaderViewHolder headerViewHolder = (HeaderViewHolder) holder;
        }

        @Override
        public void onBindItemViewHolder(RecyclerView.ViewHolder holder, int position) {
            final ItemViewHolder itemViewHolder = (ItemViewHolder) holder;

            // A null entry still gets a row, with an empty uri and the plain message label.
            final JSONObject audioJson = audioMessages.optJSONObject(position);

            final String uri;

            if (audioJson != null)
                uri = audioJson.optString("uri");
            else
                uri = "";

            // Holders are recycled, so playback, state and icon are reset on every bind. Otherwise
            // a reused row could keep playing, or keep the pause icon, of another item.
            itemViewHolder.stopPlaying();

            // Upload times are parsed in UTC with a literal Z. A value without the milliseconds
            // part throws ParseException, and the row falls back to the plain message label.
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
            dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

            String date = audioJson != null ? audioJson.optString("uploadedAt") : "";

            if (!date.isEmpty()) {

                try {

                    Date finalDate = dateFormat.parse(date);

                    // The parsed instant goes through getRepresentation, so it is shown in the
                    // device's time zone.
                    itemViewHolder.nameTextView.setText(context.getString(R.string.messageFrom) + " " + getRepresentation(finalDate));

                } catch (ParseException e) {

                    itemViewHolder.nameTextView.setText(context.getString(R.string.message));
                }

            } else {
                itemViewHolder.nameTextView.setText(context.getString(R.string.message));
            }

            itemViewHolder.dateTextView.setVisibility(View.GONE);

            // Tap handler: in STOP it first stops whichever holder playingItem names, then starts
            // this one; in PLAY it pauses; in PAUSE it resumes. The container gets the same
            // handler, so a tap anywhere on the row acts alike.
            itemViewHolder.buttonBackground.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    if (itemViewHolder.state.equals("STOP")) {

                        stopPlaying();

                        itemViewHolder.startPlaying(itemViewHolder, uri);

                    } else if (itemViewHolder.state.equals("PLAY")) {

                        itemViewHolder.pausePlaying();

                    } else if (itemViewHolder.state.equals("PAUSE")){

                        itemViewHolder.resumePlaying();
                    }
                }
            });

            itemViewHolder.container.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    if (itemViewHolder.state.equals("STOP")) {

                        stopPlaying();

                        itemViewHolder.startPlaying(itemViewHolder, uri);

                    } else if (itemViewHolder.state.equals("PLAY")) {

                        itemViewHolder.pausePlaying();

                    } else if (itemViewHolder.state.equals("PAUSE")){

                        itemViewHolder.resumePlaying();
                    }
                }
            });

            // Long presses hand the entry, which may be null, to the activity. Returning false
            // leaves the event unconsumed.
            itemViewHolder.buttonBackground.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    context.onItemLongClick(audioJson);
                    return false;
                }
            });

            itemViewHolder.container.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    context.onItemLongClick(audioJson);
                    return false;
                }
            });
        }

        @Override
        public int getItemViewTypeForPosition(int position) {
            return 0;
        }
    }

    class HeaderViewHolder extends RecyclerView.ViewHolder {

        TextView tvTitle;

        public HeaderViewHolder(View itemView) {
            super(itemView);

            tvTitle = (TextView) itemView.findViewById(R.id.tvTitle);
        }
    }

    /**
     * Holds one row's views plus its own MediaPlayer, progress animator and state string. state is
     * STOP, PLAY or PAUSE and picks what a tap does. Every bind sets it through stopPlaying before
     * the click handlers are attached.
     */
    class ItemViewHolder extends RecyclerView.ViewHolder {

        ImageView buttonBackground;
        ImageView buttonLogo;
        ProgressBar mProgress;
        LinearLayout container;
        TextView nameTextView;
        TextView dateTextView;
        ObjectAnimator progressAnimation;
        MediaPlayer mPlayer = null;

        String state;

        public ItemViewHolder(View view) {
            super(view);

            this.buttonBackground = (ImageView) view.findViewById(R.id.floatingActionButtonBackground);
            this.buttonLogo = (ImageView) view.findViewById(R.id.floatingActionButtonLogo);
            this.mProgress = (ProgressBar) view.findViewById(R.id.progress);
            this.container = (LinearLayout) view.findViewById(R.id.container);
            this.nameTextView = (TextView) view.findViewById(R.id.nameTextView);
            this.dateTextView = (TextView) view.findViewById(R.id.dateTextView);
        }

        /**
         * Records this holder as playingItem before preparing. prepare() is synchronous. Only
         * IOException is caught, and it stops this holder again.
         */
        private void startPlaying(final ItemViewHolder holder, String uri) {

            playingItem = holder;

            state = "PLAY";

            mPlayer = new MediaPlayer();

            try {
                // The uri comes from the bound entry and may be empty; no extra headers are
                // passed.
                mPlayer.setDataSource(context, Uri.parse(uri), null);

                mPlayer.prepare();

                // The bar's maximum and the animation both use the duration in milliseconds.
                // Example: a 5000 ms clip sets max 5000 and animates progress linearly from 0 to
                // 5000 over 5 s. The bar follows this timer, not the player's position.
                mProgress.setMax(mPlayer.getDuration());
                mProgress.setProgress(0);
                mProgress.setVisibility(View.VISIBLE);

                mPlayer.start();
                progressAnimation = ObjectAnimator.ofInt(mProgress, "progress", 0, mPlayer.getDuration());
                progressAnimation.setDuration(mPlayer.getDuration());
                progressAnimation.setInterpolator(new LinearInterpolator());
                progressAnimation.start();

                buttonLogo.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.pause_record));

                // Inside this listener, stopPlaying resolves to the holder's own method, so a
                // finished clip puts the row back in STOP and releases the player.
                mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mediaPlayer) {
                        stopPlaying();
                    }
                });

            } catch (IOException e) {
                Log.e("error player", "prepare() failed");
                // Back to STOP with the player released, so the next tap tries again.
                stopPlaying();
            }
        }

        /**
         * Resets the row to STOP: it hides the bar, ends the animator, releases the player and
         * shows the play icon. It runs on every bind, on completion, on a failed prepare and when
         * another row starts.
         */
        private void stopPlaying() {
            state = "STOP";

            mProgress.setVisibility(View.INVISIBLE);

            if (progressAnimation != null) {

                progressAnimation.end();
            }

            if (mPlayer != null) {

                mPlayer.release();
            }

            buttonLogo.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.play_record));
        }

        /**
         * Pauses the animator and the player together so the bar stays in step, and shows the play
         * icon again.
         */
        private void pausePlaying() {

            state = "PAUSE";

            if (progressAnimation != null) {

                progressAnimation.pause();
            }

            if (mPlayer != null) {

                mPlayer.pause();
            }

            buttonLogo.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.play_record));
        }

        /**
         * Calls start() again to continue from the paused position, and resumes the animator from
         * where it stopped.
         */
        private void resumePlaying() {

            state = "PLAY";

            if (progressAnimation != null) {

                progressAnimation.resume();
            }

            if (mPlayer != null) {

                mPlayer.start();
            }

            buttonLogo.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.pause_record));
        }
    }

    /**
     * Formats with a medium date and a short time in the default locale and time zone, so a UTC
     * upload time appears as local time.
     */
    public static String getRepresentation(Date date) {

        DateFormat format = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT, Locale.getDefault());
        format.setTimeZone(TimeZone.getDefault());

        return format.format(date);
    }
}
