/*
 * Shows a list of rows (ContentValues with "title" and "src") where each row has a title, a
 * download button and a hidden player panel holding a play/pause button and a seek bar. Tapping a
 * row opens its panel and closes any other, and clickedPosition keeps recycled views consistent
 * with that choice. The play button streams the row's src through one MediaPlayer shared by all
 * rows. MediaProgress polls every 100 ms to move the seek bar, and seekBarChangeListener lets the
 * user scrub. Shared state (mediaPlayer, seekBar, lastMediaLayout, currentMedia, loaded, seeking)
 * always describes the single open panel, and stopMedia tears it down from outside.
 */
package com.obvatro.ringtonuri.adapters;

import android.content.ContentValues;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.obvatro.ringtonuri.MainActivity;
import com.obvatro.ringtonuri.R;
import com.obvatro.ringtonuri.dialogs.ErrorDialog;
import com.obvatro.ringtonuri.server.DownloadAsync;

import java.io.IOException;
import java.util.ArrayList;

public class FilesAdapter extends BaseAdapter
{
    /**
     * One player for the whole list; null until the first play and again after stopMedia.
     */
    private MediaPlayer mediaPlayer;
    /**
     * Seek bar of the open panel, or null when no panel is open.
     */
    private SeekBar seekBar;
    /**
     * Panel now visible, compared by identity to decide whether a row tap closes or switches.
     */
    private View lastMediaLayout;
    private MainActivity context;
    private LayoutInflater layoutInflater;
    private ArrayList<ContentValues> mData;
    private DownloadAsync downloadAsync;
    /**
     * True while the user drags the thumb, so MediaProgress stops moving it and stops
     * rescheduling.
     */
    private boolean seeking = false;
    /**
     * Play/pause button of the open panel, whose icon the seek listener and stopMedia update.
     */
    private ImageButton currentMedia;
    /**
     * True once the open panel's track has been prepared and started, so play can restart it
     * without preparing again.
     */
    private boolean loaded = false;
    /**
     * Adapter position of the open panel, -1 when none.
     */
    private int clickedPosition = -1;

    public FilesAdapter(MainActivity context, ArrayList<ContentValues> data)
    {
        this.layoutInflater = LayoutInflater.from(context);

        this.mData = data;
        this.context = context;
    }

    @Override
    public int getCount()
    {
        return this.mData.size();
    }

    @Override
    public ContentValues getItem(int position)
    {
        return this.mData.get(position);
    }

    @Override
    public long getItemId(int position)
    {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        ViewHolder viewHolder;

        if (convertView != null) {
            viewHolder = (ViewHolder) convertView.getTag();
        } else {
            convertView = layoutInflater.inflate(R.layout.file, parent, false);
            viewHolder = new ViewHolder(convertView);

            convertView.setTag(viewHolder);
        }

        // Rows are rebound on every call, so every listener and tag below is reset for the
        // recycled view.
        ContentValues cv = this.getItem(position);
        viewHolder.title.setText(cv.getAsString("title"));
        viewHolder.position = position;
        // A recycled view shows the player panel only if it now holds the open row.
        viewHolder.mediaLayout.setVisibility(position == clickedPosition ? View.VISIBLE : View.GONE);
        // The row index is read back from the tag at click time rather than captured.
        viewHolder.download.setTag(position);
        viewHolder.download.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int position = (int) v.getTag();

                // A fresh DownloadAsync is made for each click and given the row's values.
                downloadAsync = new DownloadAsync(context);
                downloadAsync.showDialog(getItem(position));
            }
        });

        viewHolder.media.setTag(position);
        viewHolder.media.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                int position = (int) v.getTag();
                String src = getItem(position).getAsString("src");

                // Toggles playback: a playing track is paused and reset, otherwise the row's src
                // is played, with the icon swapped first.
                if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                    ((ImageButton) v).setImageDrawable(context.getResources().getDrawable(R.drawable.ic_action_play));
                    stop();
                } else {
                    ((ImageButton) v).setImageDrawable(context.getResources().getDrawable(R.drawable.ic_action_pause));
                    play(src);
                }
            }
        });

        viewHolder.seekbar.setTag(position);

        // The whole row toggles its player panel.
        convertView.setOnClickListener(clickListener);

        return convertView;
    }

    private SeekBar.OnSeekBarChangeListener seekBarChangeListener = new SeekBar.OnSeekBarChangeListener()
    {
        // Whether the thumb sat at the end when a drag began; playback has finished then, so
        // isPlaying is false and this flag lets the drag restart it.
        private boolean fullProgress = false;
        private int lastProgress;

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
        {
            // Reaching max shows play, leaving max shows pause; e.g. with max 30000, progress
            // 30000 shows play, then a drag to 5000 finds lastProgress 30000 and shows pause. The
            // non-zero test skips a bar at 0 of 0.
            if (progress == seekBar.getMax() && progress != 0) {
                currentMedia.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_action_play));
            }
            if (lastProgress == seekBar.getMax() && lastProgress != 0) {
                currentMedia.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_action_pause));
            }

            lastProgress = progress;

            try {
                if (mediaPlayer != null && (mediaPlayer.isPlaying() || fullProgress)) {
                    // Only user drags seek; the periodic setProgress calls from MediaProgress
                    // arrive with fromUser false.
                    if (fromUser) {
                        if (fullProgress) {
                            // A finished track is started again before seeking to the dragged
                            // spot.
                            mediaPlayer.start();
                        }

                        mediaPlayer.seekTo(progress);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar)
        {
            fullProgress = seekBar.getProgress() == seekBar.getMax();

            seeking = true;
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar)
        {
            seeking = false;

            // The poll loop ended while seeking was true, so it is restarted once the drag ends.
            new MediaProgress().sendEmptyMessageDelayed(0, 100);
        }
    };

    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v)
        {
            // The row view's own tag holds the ViewHolder, so the position comes from the seek
            // bar's tag set in getView.
            View view = v.findViewById(R.id.seekbar);
            clickedPosition = (int) view.getTag();

            ViewHolder viewHolder = (ViewHolder) v.getTag();

            // Tapping the open row closes its panel and stops playback.
            if (lastMediaLayout == viewHolder.mediaLayout) {
                lastMediaLayout.setVisibility(View.GONE);
                seekBar = null;
                lastMediaLayout = null;

                if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                    mediaPlayer.stop();
                }

                clickedPosition = -1;
            } else {
                // Another row was open: hide it and stop its sound before opening this one.
                if (lastMediaLayout != null) {
                    lastMediaLayout.setVisibility(View.GONE);

                    if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                        mediaPlayer.stop();
                    }
                }

                viewHolder.mediaLayout.setVisibility(View.VISIBLE);
                lastMediaLayout = viewHolder.mediaLayout;
                // The new panel starts at 0 and disabled until prepared; loaded false makes play
                // prepare this row's src.
                viewHolder.seekbar.setProgress(0);
                seekBar = viewHolder.seekbar;
                seekBar.setEnabled(false);
                loaded = false;
                viewHolder.media.setImageDrawable( context.getResources().getDrawable(R.drawable.ic_action_play) );
                currentMedia = viewHolder.media;
            }
        }
    };

    /**
     * Caches the child views of one row so getView avoids repeated lookups.
     */
    private class ViewHolder
    {
        private TextView title;
        private ImageButton media, download;
        private int position;
        private SeekBar seekbar;
        private View mediaLayout;

        public ViewHolder(View convertView)
        {
            this.title = convertView.findViewById(R.id.tv_title);
            this.media = convertView.findViewById(R.id.ib_media);
            this.download = convertView.findViewById(R.id.ib_download);
            this.seekbar = convertView.findViewById(R.id.seekbar);
            this.mediaLayout = convertView.findViewById(R.id.ll_media);
        }
    }

    /**
     * Pauses rather than releases, so loaded stays true and the next play restarts the same track
     * from 0 without preparing.
     */
    private void stop()
    {
        if (mediaPlayer != null) {
            mediaPlayer.pause();

            seekBar.setProgress(0);
            seekBar.setEnabled(false);
        }
    }

    /**
     * Full teardown: stops and releases the player, resets the seek bar and icon, and clears
     * loaded so the next play prepares again. Any exception is printed and swallowed.
     */
    public void stopMedia() {
        try {
            if (this.mediaPlayer != null) {
                if (this.mediaPlayer.isPlaying()) {
                    this.mediaPlayer.stop();
                }
                this.mediaPlayer.release();
            }
            if (this.seekBar != null) {
                this.seekBar.setProgress(0);
                this.seekBar.setEnabled(false);
            }
            this.mediaPlayer = null;
            this.currentMedia.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_action_play));
            this.loaded = false;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void play(String src)
    {
        // A prepared track restarts from the beginning, and the progress poll is restarted.
        if (loaded && mediaPlayer != null) {
            mediaPlayer.start();
            mediaPlayer.seekTo(0);
            seekBar.setEnabled(true);

            new MediaProgress().sendEmptyMessageDelayed(0, 100);
        } else {
            Uri uri = Uri.parse(src);
            // Remembers which panel asked, so onPrepared can tell whether it is still open.
            final View mediaLayout = lastMediaLayout;

            if (mediaPlayer == null) {
                mediaPlayer = new MediaPlayer();
            } else {
                if (mediaPlayer.isPlaying()) {
                    mediaPlayer.stop();
                }

                // reset returns a reused player to its idle state so setDataSource accepts a new
                // source.
                mediaPlayer.reset();
            }

            try {
                mediaPlayer.setDataSource(context, uri);
                mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                // prepareAsync returns at once; playback begins in onPrepared.
                mediaPlayer.prepareAsync();
                mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer mp) {
                        // If the panel was collapsed, or another row's panel opened, while preparing,
                        // the track is left unstarted and loaded is not set.
                        if (lastMediaLayout != null && lastMediaLayout == mediaLayout) {
                            loaded = true;

                            mediaPlayer.start();
                            // Max is the duration in milliseconds, the same unit as
                            // getCurrentPosition and seekTo, so progress maps straight to
                            // position.
                            seekBar.setMax(mediaPlayer.getDuration());
                            seekBar.setEnabled(true);

                            new MediaProgress().sendEmptyMessageDelayed(0, 100);

                            // Scrubbing is enabled only once a track is prepared.
                            seekBar.setOnSeekBarChangeListener(seekBarChangeListener);
                        }
                    }
                });
            } catch (IOException e) {
                e.printStackTrace();

                // A source that cannot be set shows the connection error dialog.
                ErrorDialog.show(context);
            }
        }
    }

    /**
     * Each tick copies the playback position to the seek bar and posts a new handler for 100 ms
     * later. The loop stops when the player stops playing or the user is seeking, and callers
     * restart it.
     */
    private class MediaProgress extends Handler
    {
        @Override
        public void handleMessage(Message msg)
        {
            super.handleMessage(msg);

            if (mediaPlayer != null && mediaPlayer.isPlaying() && !seeking) {
                if (seekBar != null) {
                    seekBar.setProgress(mediaPlayer.getCurrentPosition());
                }

                new MediaProgress().sendEmptyMessageDelayed(0, 100);
            }
        }
    }
}
