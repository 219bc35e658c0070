/*
 * Turns an opened or shared video into a frame-accurate editor: a still frame can be saved as a
 * dated photo, or a start/end range exported as a trimmed MP4. The video is copied into the cache
 * and indexed by Frames, whose times array maps frame indexes to microsecond timestamps. home()
 * and editor() rebuild the whole UI in code. An ExoPlayer shows playback and fast scrub seeks,
 * while a PreviewDecoder on the renders thread paints an exact still over it once the position
 * settles. Slow work runs on the work executor and reports back through runOnUiThread; busy plus a
 * progress sheet blocks most actions until it clears.
 */
package com.torbetro.still;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Insets;
import android.graphics.Typeface;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.text.format.DateUtils;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.exifinterface.media.ExifInterface;
import androidx.media3.common.MediaItem;
import androidx.media3.common.MimeTypes;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.ScrubbingModeParameters;
import androidx.media3.exoplayer.SeekParameters;
import androidx.media3.transformer.Composition;
import androidx.media3.transformer.EditedMediaItem;
import androidx.media3.transformer.ExportException;
import androidx.media3.transformer.ExportResult;
import androidx.media3.transformer.Transformer;
import androidx.media3.ui.PlayerView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

public class MainActivity extends Activity {
    /**
     * Colour constants for the views built here; BG also tints the status and navigation bars in
     * onCreate.
     */
    static final int BG = 0xff0e1714, FG = 0xffeff7f2, MINT = 0xff92f0c1;
    /**
     * The activity is constructed on the main thread, so this handler runs everything posted to it
     * there: ticker, settlePreview, hold repeats and scrub seeks.
     */
    final Handler handler = new Handler();
    /**
     * A single thread, so file copies, saves, exports and the closing of old Frames run one at a
     * time, in submission order.
     */
    final ExecutorService work = Executors.newSingleThreadExecutor();
    SharedPreferences prefs;
    LinearLayout root, controls;
    FrameLayout stage;
    ZoomView preview;
    TextView clock, status, progressLabel;
    SeekBar seek;
    Timeline timeline;
    Button startButton, endButton, saveButton;
    IconButton playButton;
    Dialog progress;
    /**
     * Frames of the current input; cursor, start and end are indexes into its times array, which
     * holds microseconds.
     */
    Frames video;
    /**
     * Private cache copy of the opened video; it is deleted when another video replaces it or the
     * edit is closed.
     */
    File input;
    /**
     * Matched Immich asset id and JSON; a non-null sourceId is what offers "Replace original" when
     * saving a trim.
     */
    JSONObjectHolder source;
    String sourceId;
    /**
     * Capture time in epoch milliseconds; 0 means unknown, and requireDate then refuses to save.
     */
    long captured;
    /**
     * Only tasks on this thread touch decoder and decoderSource, so the preview decoder needs no
     * locking.
     */
    final ExecutorService renders = Executors.newSingleThreadExecutor();
    PreviewDecoder decoder;
    Frames decoderSource;
    /**
     * Bumped by each frame request or cancellation; a decode started under an older value is
     * dropped. It is volatile because the renders thread reads it inside the cancel check.
     */
    volatile int previewGeneration;
    Runnable settlePreview;
    int requestedFrame;
    int renderToken = 0;
    /**
     * True while a renderStill decode is in flight, so at most one is queued at a time.
     */
    boolean renderQueued = false;
    /**
     * When previewBoundary is set, the preview shows the start mark, or the end mark if
     * endSelected, instead of cursor.
     */
    boolean previewBoundary = false, endSelected;
    /**
     * Frame index of the bitmap currently in preview, or -1 for none; refresh adds "seeking" while
     * it differs from the target.
     */
    int displayIndex = -1;
    /**
     * Set from the UI thread and polled by the sharper() loop on the work thread, hence volatile.
     */
    volatile boolean cancelSharp = false;
    boolean editing = false, muted = false;
    IconButton muteButton;
    boolean playing, busy, destroyed;
    ExoPlayer player;
    PlayerView playerView;
    /**
     * Set when playback hits STATE_ENDED, so the next play starts again from frame 0.
     */
    boolean scrubbing = false, reachedEnd = false;
    ScrubScheduler scrubSeeks;
    volatile long nativeFrameUs = -1;
    boolean trim;
    /**
     * Frame indexes; boundary() keeps start <= end, and move() keeps cursor inside
     * 0..times.length-1.
     */
    int start, end, cursor;
    Transformer transformer;
    Runnable repeat;

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        prefs = getSharedPreferences("still", MODE_PRIVATE);
        getWindow().setStatusBarColor(BG);
        getWindow().setNavigationBarColor(BG);
        // From SDK 35 the window is drawn edge to edge; pad the decor view by the system bar insets.
        if (Build.VERSION.SDK_INT >= 35) {
            getWindow().getDecorView().setOnApplyWindowInsetsListener((decorView, windowInsets) -> {
                Insets insets = windowInsets.getInsets(WindowInsets.Type.systemBars());
                decorView.setPadding(insets.left, insets.top, insets.right, insets.bottom);
                return windowInsets;
            });
        }
        // The home screen is built before the launch intent is handled, so a shared video opens
        // over a ready layout.
        home();
        receive(getIntent());
        // Automatic update checks are on by default and run at most once per 24 h.
        if (prefs.getBoolean("auto", true) && System.currentTimeMillis() - prefs.getLong("checked", 0) > DateUtils.DAY_IN_MILLIS)
            new Updater(this).check(false);
    }

    /**
     * A share delivers the video in EXTRA_STREAM; a view intent delivers it as data. Intents with
     * neither are ignored.
     */
    void receive(Intent i) {
        Uri u = Intent.ACTION_SEND.equals(i.getAction())
                ? i.getParcelableExtra(Intent.EXTRA_STREAM) : i.getData();
        if (u != null) open(u);
    }

    /**
     * Intents that arrive while the activity is running take the same path; open() ignores them
     * while busy.
     */
    @Override protected void onNewIntent(Intent i) { super.onNewIntent(i); receive(i); }

    TextView label(String s, int sp) {
        TextView t = new TextView(this);
        // Padding here is in raw pixels, not dp.
        t.setText(s); t.setTextColor(FG); t.setTextSize(sp); t.setPadding(8, 6, 8, 6); return t;
    }
    /**
     * Converts dp to pixels and truncates, e.g. 42 dp at density 2.75 gives 115 px.
     */
    int dp(int v) { return (int) (v * getResources().getDisplayMetrics().density); }
    Button button(String text, Runnable action) { return Ui.button(this, text, action); }
    void rowButton(LinearLayout row, Button button, int height) {
        // Zero width with weight 1, so every button added to one row gets an equal share of it.
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(0, dp(height), 1);
        p.setMargins(dp(4), dp(3), dp(4), dp(3));
        row.addView(button, p);
    }

    /**
     * Replaces the content view with a fresh column holding the top bar, so views from the
     * previous screen are detached. Each screen rebuild starts here.
     */
    void base() {
        root = Ui.column(this);
        root.setPadding(dp(16), 0, dp(16), dp(8));
        root.setBackgroundColor(BG);
        setContentView(root);
        LinearLayout top = new LinearLayout(this);
        top.setGravity(Gravity.CENTER_VERTICAL);
        // The back button acts only while editing; on the home screen it only shows a marker.
        Button back = button(editing ? "×" : "◉", () -> { if (editing) requestCloseVideo(); });
        back.setTextSize(25);
        Ui.surface(back, BG, 16, 0);
        top.addView(back, new LinearLayout.LayoutParams(dp(42), dp(46)));
        TextView title = label("Freeze", 23);
        title.setTypeface(null, Typeface.BOLD);
        top.addView(title, new LinearLayout.LayoutParams(0, dp(54), 1));
        Button menu = button("⋮", () -> Ui.options(this, "Freeze",
                new String[]{"Choose another video", "Settings", "Check for updates", "About Freeze"}, w -> {
                    // Choices are matched by their index in the array above, so the order of the
                    // labels must match these checks.
                    if (w == 0) choose(); if (w == 1) settings();
                    if (w == 2) new Updater(this).check(true);
                    if (w == 3) message("Freeze 0.3.1",
                        "Frame capture and precise trimming. Processed on your phone. Made at Example Studio.");
                }));
        menu.setTextSize(24);
        Ui.surface(menu, BG, 16, 0);
        top.addView(menu, new LinearLayout.LayoutParams(dp(42), dp(46)));
        root.addView(top);
    }

    void requestCloseVideo() {
        // A running copy, save or export still uses video and input, so closing is refused until
        // busy clears.
        if (busy) { toast("Finish or cancel processing first"); return; }
        pause();
        Ui.confirm(this, "Discard this edit?",
            "Any unsaved trim or frame selection will be discarded. Saved copies stay in your gallery.",
            "Discard & close", this::closeVideo, null);
    }

    /**
     * Nulling video makes any decode that is still returning see videoAtRequest != video and
     * recycle its bitmap instead of showing it.
     */
    void closeVideo() {
        if (busy) { toast("Finish or cancel processing first"); return; }
        pause();
        cancelPreviewWork();
        scrubbing = false;
        if (player != null) { player.release(); player = null; }
        editing = false;
        renderToken++;
        Frames oldVideo = video;
        File oldInput = input;
        video = null; input = null; sourceId = null; source = null; displayIndex = -1;
        home();
        // The old Frames and copy are released on the work thread, after any task still queued
        // there that might read them.
        work.execute(() -> {
            if (oldVideo != null) oldVideo.close();
            if (oldInput != null) oldInput.delete();
        });
        // The decoder is owned by the renders thread, so it is closed there as well.
        renders.execute(() -> {
            if (decoder != null) { decoder.close(); decoder = null; decoderSource = null; }
        });
    }

    void home() {
        editing = false;
        base();
        LinearLayout hero = Ui.column(this);
        hero.setGravity(Gravity.CENTER_VERTICAL);
        hero.setPadding(dp(8), dp(16), dp(8), dp(20));
        TextView eyebrow = label("VIDEO • ONE MOMENT AT A TIME", 11);
        eyebrow.setTextColor(MINT);
        eyebrow.setLetterSpacing(.12f);
        hero.addView(eyebrow);
        TextView headline = label("Keep the moment.\nMake the cut.", 36);
        headline.setTypeface(null, Typeface.BOLD);
        hero.addView(headline);
        TextView subtitle = label("A clearer frame. A precise cut.\nYour videos, just how you want them.", 17);
        subtitle.setTextColor(Ui.MUTED);
        subtitle.setLineSpacing(dp(6), 1);
        hero.addView(subtitle);
        Button choose = button("＋  Choose video", this::choose);
        Ui.primary(choose);
        LinearLayout.LayoutParams actionParams = new LinearLayout.LayoutParams(MATCH_PARENT, dp(56));
        actionParams.setMargins(0, dp(30), 0, dp(14));
        hero.addView(choose, actionParams);
        TextView shareHint = label("Or share a video from Immich into Freeze.", 14);
        shareHint.setTextColor(Ui.MUTED);
        hero.addView(shareHint);
        root.addView(hero, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1));
        LinearLayout card = Ui.column(this);
        Ui.surface(card, Ui.CARD, 20, Ui.BORDER);
        card.setPadding(dp(14), dp(12), dp(14), dp(12));
        card.addView(label("Made for your gallery", 16));
        TextView folders = label("Photos → Pictures/Still\nVideos → Movies/Still", 13);
        folders.setTextColor(Ui.MUTED);
        card.addView(folders);
        root.addView(card);
        TextView footer = label("EXAMPLE STUDIO  ·  FREEZE 0.3.1", 11);
        footer.setGravity(Gravity.CENTER);
        footer.setTextColor(Ui.MUTED);
        root.addView(footer);
    }

    void choose() {
        if (busy) return;
        // Request code 10 is the one onActivityResult matches; only openable video documents are
        // offered.
        Intent i = new Intent(Intent.ACTION_OPEN_DOCUMENT); i.setType("video/*"); i.addCategory(Intent.CATEGORY_OPENABLE);
        startActivityForResult(i, 10);
    }
    @Override protected void onActivityResult(int c, int r, Intent d) {
        super.onActivityResult(c, r, d);
        if (c == 10 && r == RESULT_OK && d != null) open(d.getData());
    }

    void open(Uri u) {
        if (busy) return;
        // Sets busy before the background copy starts, so a second open, choose or save cannot
        // begin meanwhile.
        pause(); busy = true; showProgress("Opening video…");
        work.execute(() -> {
            try {
                // nanoTime in the name keeps each copy distinct from the previous one, which is
                // only deleted later.
                File copy = new File(getCacheDir(), "input-" + System.nanoTime() + ".video");
                try (InputStream in = getContentResolver().openInputStream(u); OutputStream out = new FileOutputStream(copy)) {
                    // openInputStream can return null for some providers, so that case is treated
                    // as a read failure.
                    if (in == null) throw new IOException("Cannot read shared video");
                    IO.copy(in, out);
                }
                Frames next = new Frames(copy);
                // The date comes from the container metadata first; if that is missing or
                // unparseable, MediaStore DATE_TAKEN is tried. A failing query leaves the date at
                // 0.
                long date = parseDate(next.date);
                if (date == 0) try (Cursor cur = getContentResolver().query(u,
                        new String[]{MediaStore.MediaColumns.DATE_TAKEN}, null, null, null)) {
                    if (cur != null && cur.moveToFirst()) date = cur.getLong(0);
                } catch (Exception ignored) {}
                final long capturedDate = date;
                runOnUiThread(() -> {
                    // The swap happens on the UI thread, so UI code never sees a half-switched
                    // video. The old Frames is closed on the work thread afterwards.
                    Frames oldVideo = video; File oldInput = input;
                    video = next; editing = true; displayIndex = -1;
                    input = copy;
                    if (oldVideo != null) work.execute(() -> { oldVideo.close(); if (oldInput != null) oldInput.delete(); });
                    // The trim range starts as the whole video, from index 0 to the last frame.
                    captured = capturedDate; start = 0; cursor = 0; end = video.times.length - 1;
                    // matchSource runs after editor() because it writes to the status label that
                    // editor() creates.
                    sourceId = null; source = null; trim = false; busy = false; closeProgress(); editor(); matchSource();
                });
            } catch (Exception e) { fail(e); }
        });
    }

    /**
     * Tries an ISO-8601 instant first, then compact basic-format timestamps with an offset, with
     * and without milliseconds. Null or any unparseable text gives 0, which callers treat as
     * unknown.
     */
    static long parseDate(String s) {
        if (s == null) return 0;
        try { return Instant.parse(s).toEpochMilli(); } catch (Exception ignored) {}
        for (String f : new String[]{"yyyyMMdd'T'HHmmss.SSSX", "yyyyMMdd'T'HHmmssX"}) try {
            return OffsetDateTime.parse(s, DateTimeFormatter.ofPattern(f)).toInstant().toEpochMilli();
        } catch (Exception ignored) {}
        return 0;
    }

    /**
     * Builds the editor UI and a new player on every call, e.g. on rotation or a mode switch.
     * cursor, start, end and trim are fields, so the position and the mode survive the rebuild.
     */
    void editor() {
        editing = true;
        base();
        stage = new FrameLayout(this);
        preview = new ZoomView(this);
        cancelPreviewWork();
        scrubbing = false;
        if (player != null) player.release();
        player = new ExoPlayer.Builder(this).build();
        // The scheduler gets its queue from the UI handler and its time from uptimeMillis. Its
        // seek callback converts a frame index to milliseconds and does nothing while playing.
        scrubSeeks = new ScrubScheduler(new ScrubScheduler.Queue() {
            @Override public void post(Runnable task, long delay) { handler.postDelayed(task, delay); }
            @Override public void remove(Runnable task) { handler.removeCallbacks(task); }
        }, () -> SystemClock.uptimeMillis(), index -> {
            if (player != null && video != null && !playing) player.seekTo(video.times[index] / 1000);
        });
        nativeFrameUs = -1;
        player.setVideoFrameMetadataListener((presentationUs, releaseNs, format, mediaFormat) ->
                nativeFrameUs = presentationUs);
        // Exact seeks, so a paused seek lands on the requested frame rather than a nearby
        // keyframe.
        player.setSeekParameters(SeekParameters.EXACT);
        player.setVolume(muted ? 0f : 1f);
        playerView = (PlayerView) getLayoutInflater().inflate(R.layout.video_player, stage, false);
        playerView.setPlayer(player);
        stage.addView(playerView, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT, Gravity.CENTER));
        // The preview is added after the player view, so its still bitmap draws on top of the
        // video.
        stage.addView(preview, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        LinearLayout screen = root;
        // The outer column keeps the top bar. A new root holds the stage and the control panel,
        // and root then points at the panel, so the addView calls below fill it.
        root = Ui.column(this);
        boolean landscape = getResources().getConfiguration().orientation ==
                android.content.res.Configuration.ORIENTATION_LANDSCAPE;
        root.setOrientation(landscape ? LinearLayout.HORIZONTAL : LinearLayout.VERTICAL);
        screen.addView(root, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1));
        LinearLayout panel = Ui.column(this);
        // In landscape the video takes the remaining width and the controls sit in a 320 dp
        // scrolling column on the right.
        if (landscape) {
            root.addView(stage, new LinearLayout.LayoutParams(0, MATCH_PARENT, 1));
            ScrollView scroll = new ScrollView(this);
            scroll.addView(panel);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(dp(320), MATCH_PARENT);
            params.leftMargin = dp(12);
            root.addView(scroll, params);
        } else {
            root.addView(stage, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1));
            root.addView(panel, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
        }
        root = panel;
        player.setMediaItem(MediaItem.fromUri(Uri.fromFile(input)));
        // Seeks back to the saved cursor, so a rebuild resumes on the same frame.
        player.prepare(); player.seekTo(video.times[cursor] / 1000); reachedEnd = false;
        player.addListener(new Player.Listener() {
            @Override public void onPlaybackStateChanged(int state) {
                // Only an end reached during playback counts. The cursor jumps to the last frame
                // and the ticker stops.
                if (state != Player.STATE_ENDED || !playing) return;
                reachedEnd = true; playing = false; cursor = video.times.length - 1;
                previewBoundary = false; handler.removeCallbacks(ticker);
                playButton.icon("play"); refresh();
            }
            @Override public void onPlayerError(PlaybackException error) {
                playing = false; toast("Playback: " + error.getMessage());
            }
        });
        clock = label("", 12); clock.setGravity(Gravity.CENTER); clock.setTextColor(Ui.MUTED);
        root.addView(clock, new LinearLayout.LayoutParams(MATCH_PARENT, dp(28)));
        timeline = new Timeline(this);
        LinearLayout.LayoutParams timelineParams = new LinearLayout.LayoutParams(MATCH_PARENT, dp(72)); timelineParams.setMargins(dp(20), dp(4), dp(20), dp(4));
        root.addView(timeline, timelineParams);
        // The seek bar works in frame indexes, from 0 to the last frame.
        seek = new SeekBar(this); seek.setMax(video.times.length - 1); seek.setProgress(cursor);
        seek.setProgressTintList(android.content.res.ColorStateList.valueOf(MINT)); seek.setThumbTintList(android.content.res.ColorStateList.valueOf(MINT));
        seek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            // Dragging moves cursor rather than a trim mark, so the boundary preview is turned
            // off.
            public void onStartTrackingTouch(SeekBar sb) { beginScrub(); previewBoundary = false; }
            public void onStopTrackingTouch(SeekBar sb) { endScrub(); }
            public void onProgressChanged(SeekBar sb, int p, boolean user) { if (user) move(p); }
        });
        root.addView(seek, new LinearLayout.LayoutParams(MATCH_PARENT, dp(24)));
        LinearLayout marks = new LinearLayout(this);
        startButton = button("", () -> selectBoundary(false));
        endButton = button("", () -> selectBoundary(true));
        rowButton(marks, startButton, 48); rowButton(marks, endButton, 48);
        // The Start and End buttons show only in trim mode.
        root.addView(marks); marks.setVisibility(trim ? View.VISIBLE : View.GONE);
        LinearLayout transport = new LinearLayout(this);
        transport.setGravity(Gravity.CENTER);
        IconButton previous = new IconButton(this, "previous", false, () -> step(-1));
        playButton = new IconButton(this, "play", true, this::togglePlay);
        IconButton next = new IconButton(this, "next", false, () -> step(1));
        muteButton = new IconButton(this, muted ? "muted" : "sound", false, () -> {
            muted = !muted;
            if (player != null) player.setVolume(muted ? 0f : 1f);
            muteButton.icon(muted ? "muted" : "sound");
            muteButton.setContentDescription(muted ? "Unmute playback" : "Mute playback");
        });
        previous.setContentDescription("Previous frame. Hold to repeat");
        next.setContentDescription("Next frame. Hold to repeat");
        muteButton.setContentDescription(muted ? "Unmute playback" : "Mute playback");
        hold(previous, -1); hold(next, 1);
        for (IconButton current : new IconButton[]{previous, playButton, next}) {
            LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(
                    dp(current == playButton ? 58 : 48), dp(current == playButton ? 58 : 48));
            buttonParams.setMargins(dp(9), dp(7), dp(9), dp(7)); transport.addView(current, buttonParams);
        }
        FrameLayout controlsRow = new FrameLayout(this);
        controlsRow.addView(transport, new FrameLayout.LayoutParams(WRAP_CONTENT, dp(76), Gravity.CENTER));
        controlsRow.addView(muteButton, new FrameLayout.LayoutParams(dp(42), dp(42), Gravity.END | Gravity.CENTER_VERTICAL));
        root.addView(controlsRow, new LinearLayout.LayoutParams(MATCH_PARENT, dp(76)));
        LinearLayout modes = new LinearLayout(this); Ui.surface(modes, Ui.CARD, 18, Ui.BORDER);
        // Switching mode rebuilds the editor, which re-creates the player at the current cursor.
        Button capture = button("Capture frame", () -> { pause(); trim = false; previewBoundary = false; editor(); });
        Button trimMode = button("Trim video", () -> { pause(); trim = true; previewBoundary = false; editor(); });
        if (!trim) Ui.primary(capture);
        if (trim) Ui.primary(trimMode);
        rowButton(modes, capture, 40); rowButton(modes, trimMode, 40);
        LinearLayout.LayoutParams modesParams = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT); modesParams.setMargins(0, dp(4), 0, dp(6));
        root.addView(modes, modesParams);
        if (!trim) {
            // The sharper-frame search only makes sense for a single captured frame, so it is only
            // offered in capture mode.
            Button sharp = button("✧  Find sharper nearby   ±1 second", this::sharper); sharp.setTextColor(MINT);
            LinearLayout.LayoutParams sharpParams = new LinearLayout.LayoutParams(MATCH_PARENT, dp(46)); sharpParams.setMargins(0, dp(2), 0, dp(8));
            root.addView(sharp, sharpParams);
        }
        saveButton = button(trim ? "Save trimmed video" : "Save frame", () -> {
            pause();
            if (trim) trimOptions(); else frameOptions();
        });
        Ui.primary(saveButton);
        root.addView(saveButton, new LinearLayout.LayoutParams(MATCH_PARENT, dp(52)));
        status = label(connectionStatus(), 11); status.setGravity(Gravity.CENTER); status.setTextColor(Ui.MUTED);
        // Draws labels for the current state, then asks for a sharp still of the frame shown.
        root.addView(status, new LinearLayout.LayoutParams(MATCH_PARENT, dp(24))); refresh(); requestFrame();
    }

    String connectionStatus() {
        if (sourceId != null) return "Immich original matched";
        // An empty stored key means Immich is not configured.
        return prefs.getString("key", "").isEmpty() ? "Local saving · connect Immich in Settings for replacement"
                : "Immich original not matched · local saving available";
    }

    void selectBoundary(boolean finishMark) {
        // Shows the chosen mark's frame without moving it; the arrows then step that mark.
        pause(); endSelected = finishMark; previewBoundary = true; refresh(); requestFrame();
    }

    void refresh() {
        if (video == null || clock == null) return;
        // Shows the mark being previewed, or else the cursor. The seek bar below still tracks
        // cursor in both cases.
        int displayed = previewBoundary ? (endSelected ? end : start) : cursor;
        clock.setText(time(video.times[displayed]) + "  /  " + time(video.duration)
            + (previewBoundary ? "   ·   " + (endSelected ? "End" : "Start") : "")
            + (displayIndex != displayed && !playing ? "   ·   seeking" : ""));
        seek.setProgress(cursor); if (timeline != null) timeline.invalidate();
        startButton.setText("Start  " + time(video.times[start]));
        endButton.setText("End  " + time(video.times[end]));
        Ui.selected(startButton, trim && !endSelected);
        Ui.selected(endButton, trim && endSelected);
    }

    /**
     * Converts microseconds to mm:ss.mmm, e.g. 83_456_789 µs becomes 83456 ms, shown as
     * "01:23.456". Minutes are not wrapped, so 3_700_000 ms shows as "61:40.000".
     */
    static String time(long micro) {
        long ms = micro / 1000; return String.format(Locale.US, "%02d:%02d.%03d", ms/60000, ms/1000%60, ms%1000);
    }

    void move(int index) {
        if (busy || video == null) return;
        previewBoundary = false;
        // Clamped to valid indexes; e.g. stepping back from frame 0 asks for -1 and stays at 0.
        cursor = Math.max(0, Math.min(video.times.length - 1, index));
        refresh();
        requestFrame();
    }

    void boundary(int index, boolean finishMark) {
        if (busy || video == null) return;
        pause(); endSelected = finishMark; previewBoundary = true;
        index = Math.max(0, Math.min(video.times.length - 1, index));
        // A mark cannot cross the other one. With start 10 and end 20, asking for end 5 sets end
        // to 10.
        if (finishMark) end = Math.max(start, index); else start = Math.min(end, index); refresh(); requestFrame();
    }

    void step(int delta) {
        if (video == null || busy) return; pause();
        // In trim mode the arrows move the selected mark, which is start unless End was chosen;
        // otherwise they move the cursor.
        if (trim) { boolean finishMark = endSelected; boundary((finishMark ? end : start) + delta, finishMark); }
        else move(cursor + delta);
    }

    void hold(IconButton current, int delta) {
        current.setOnTouchListener((v, event) -> {
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    // A press starts scrub mode, then replaces beginScrub's custom seek tolerance
                    // with the default scrubbing parameters.
                    beginScrub(); if (player != null) player.setScrubbingModeParameters(ScrubbingModeParameters.DEFAULT);
                    step(delta); final long start = System.currentTimeMillis();
                    repeat = new Runnable() { public void run() {
                        // After the initial delay it repeats every 140 ms, and every 65 ms once
                        // the button has been held for more than 1.8 s.
                        step(delta); handler.postDelayed(this, System.currentTimeMillis() - start > 1800 ? 65 : 140);
                    }};
                    // The first repeat waits for the "hold" setting, 300 ms by default, so a short
                    // tap steps exactly once.
                    handler.postDelayed(repeat, prefs.getInt("hold", 300));
                    return true;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    // Release or cancel stops the repeat and ends the scrub, which requests an
                    // exact seek and a sharp still of where it stopped.
                    if (repeat != null) handler.removeCallbacks(repeat); repeat = null; endScrub(); v.performClick(); return true;
            }
            return false;
        });
        // Steps happen in the touch listener, so the click listener that performClick reaches does
        // nothing.
        current.setOnClickListener(v -> {});
    }

    /**
     * Every 50 ms during playback, maps the player position (ms, scaled to µs) to the nearest
     * frame index and updates the clock and seek bar. It stops itself once playing is false.
     */
    final Runnable ticker = new Runnable() { public void run() {
        if (!playing || video == null || player == null) return;
        cursor = video.nearest(player.getCurrentPosition() * 1000);
        clock.setText(time(video.times[cursor]) + " / " + time(video.duration));
        seek.setProgress(cursor); if (timeline != null) timeline.invalidate();
        handler.postDelayed(this, 50);
    }};

    int previewTarget() { return previewBoundary ? (endSelected ? end : start) : cursor; }

    /**
     * Bumping the generation makes any decode in flight drop its result; the pending settle and
     * the scrub seeks are cancelled too.
     */
    void cancelPreviewWork() {
        previewGeneration++;
        if (settlePreview != null) handler.removeCallbacks(settlePreview);
        if (scrubSeeks != null) scrubSeeks.cancel();
    }

    void requestFrame() {
        if (destroyed || video == null || playing || player == null) return;
        requestedFrame = previewTarget();
        previewGeneration++;
        if (settlePreview != null) handler.removeCallbacks(settlePreview);
        // The preview is hidden so the player's own seek shows while the sharp still is decoded.
        preview.setVisibility(View.INVISIBLE);
        // While scrubbing, seeks go through the scheduler and no still is decoded.
        if (scrubbing) { seekVideo(); return; }
        scrubSeeks.cancel();
        player.setScrubbingModeEnabled(false);
        player.setSeekParameters(SeekParameters.EXACT);
        player.seekTo(video.times[requestedFrame] / 1000);
        // A still is decoded only once no newer request has arrived for 100 ms.
        settlePreview = this::renderStill;
        handler.postDelayed(settlePreview, 100);
    }

    void renderStill() {
        // renderQueued allows one decode at a time; any frame skipped here is picked up by the
        // reschedule in the result handler.
        if (destroyed || video == null || playing || scrubbing || renderQueued) return;
        renderQueued = true;
        int index = previewTarget(); int generation = previewGeneration; Frames videoAtRequest = video;
        renders.execute(() -> {
            Bitmap bitmap = null; Exception failure = null;
            try {
                // A decoder is reused while the video is the same; a new video, or one freed by
                // releasePreviewDecoder, gets a fresh one.
                if (decoderSource != videoAtRequest) {
                    if (decoder != null) decoder.close();
                    decoder = new PreviewDecoder(videoAtRequest, 960); decoderSource = videoAtRequest;
                }
                // The cancel check lets the decoder stop early once a newer request or destroy
                // happens. If decoding fails, Frames.preview is the fallback, unless the request
                // is already stale.
                try { bitmap = decoder.get(index, () -> destroyed || generation != previewGeneration); }
                catch (Exception first) { bitmap = generation != previewGeneration || destroyed ? null : videoAtRequest.preview(index); }
            } catch (Exception error) { failure = error; }
            final Bitmap rendered = bitmap; final Exception error = failure;
            runOnUiThread(() -> {
                renderQueued = false;
                // The video was swapped or the editor closed, so the bitmap is dropped. A new
                // render is tried if another video is being edited.
                if (destroyed || videoAtRequest != video || !editing) {
                    if (rendered != null) rendered.recycle();
                    if (!destroyed && video != null && editing && !playing && !scrubbing) renderStill();
                    return;
                }
                // The target moved while decoding, so the result is discarded and a fresh render
                // is scheduled after the usual 100 ms settle.
                if (generation != previewGeneration || playing || scrubbing || index != previewTarget()) {
                    if (rendered != null) rendered.recycle();
                    if (!playing && !scrubbing) {
                        if (settlePreview != null) handler.removeCallbacks(settlePreview);
                        settlePreview = this::renderStill; handler.postDelayed(settlePreview, 100);
                    }
                    return;
                }
                // Only a fresh bitmap is shown; a null result with no error, such as a cancelled
                // decode, leaves the preview hidden.
                if (rendered != null) {
                    preview.setBitmap(rendered, false); preview.setVisibility(View.VISIBLE);
                    displayIndex = index; refresh();
                } else if (error != null) toast("Could not decode this frame");
            });
        });
    }

    /**
     * Called when playback starts; it frees the decoder and voids pending stills. The next
     * renderStill builds a new decoder because decoderSource is null.
     */
    void releasePreviewDecoder() {
        previewGeneration++;
        if (settlePreview != null) handler.removeCallbacks(settlePreview);
        renders.execute(() -> {
            if (decoder != null) { decoder.close(); decoder = null; decoderSource = null; }
        });
    }

    void beginScrub() {
        // Pausing and cancelling first means no playback or pending still competes with scrub
        // seeks.
        if (video == null || busy || player == null || scrubbing) return; pause(); cancelPreviewWork();
        scrubbing = true; previewBoundary = false;
        // Seek tolerance of about two dp of timeline width, at most 80 ms, as a fraction of the duration.
        double desired = Math.min(0.08d, video.duration / 1_000_000d * 2d / Math.max(1f,
            timeline.getWidth() / getResources().getDisplayMetrics().density)) * 1_000_000d / Math.max(1L, video.duration);
        // For a 60 s video on a 300 dp timeline: 60×2/300 = 0.4 s, capped to 0.08 s, which gives
        // 80_000 / 60_000_000 ≈ 0.00133 of the duration on each side.
        player.setScrubbingModeParameters(ScrubbingModeParameters.DEFAULT.buildUpon()
            .setFractionalSeekTolerance(desired, desired).build());
        player.setScrubbingModeEnabled(true);
        preview.setVisibility(View.INVISIBLE);
    }

    void seekVideo() {
        if (video == null || player == null || scrubSeeks == null) return;
        // The scheduler decides when the seek for the latest target actually goes to the player.
        scrubSeeks.submit(previewTarget());
    }

    void endScrub() {
        // Leaves scrub mode, restores exact seeks, then requests a sharp still at the final
        // position.
        if (!scrubbing) return; scrubbing = false; scrubSeeks.cancel();
        player.setScrubbingModeEnabled(false); player.setSeekParameters(SeekParameters.EXACT); requestFrame();
    }

    void togglePlay() {
        if (busy || video == null || player == null) return;
        if (playing) { pause(); return; }
        endScrub();
        previewBoundary = false;
        // Playing from the end, or from the last frame, restarts at frame 0.
        if (reachedEnd || player.getPlaybackState() == Player.STATE_ENDED || cursor >= video.times.length - 1) {
            cursor = 0; reachedEnd = false;
        }
        player.setScrubbingModeEnabled(false); player.seekTo(video.times[cursor] / 1000);
        player.setVolume(muted ? 0f : 1f); preview.setVisibility(View.INVISIBLE);
        // The preview decoder is released for the duration of playback, and the ticker is
        // restarted so only one copy is posted.
        playing = true; releasePreviewDecoder(); playButton.icon("pause"); player.play();
        handler.removeCallbacks(ticker); handler.post(ticker);
    }
    void pause() {
        if (!playing || player == null || video == null) return;
        // The cursor is taken from the player's actual position before pausing, so the still drawn
        // next matches where playback stopped.
        cursor = video.nearest(player.getCurrentPosition() * 1000);
        player.pause(); playing = false;
        if (playButton != null) playButton.icon("play");
        handler.removeCallbacks(ticker); requestFrame();
    }

    /**
     * Scores every frame within ±1 s of the cursor and moves to the best one, then lets the user
     * keep it or go back.
     */
    void sharper() {
        if (busy) return; pause(); busy = true; cancelSharp = false; showProgress("Finding a sharper moment…");
        final int original = cursor; final Frames video = this.video; final long around = video.times[cursor];
        ((LinearLayout) progressLabel.getParent()).addView(button("Cancel search", () -> cancelSharp = true));
        work.execute(() -> {
            // A separate decoder on the work thread, so the preview decoder owned by the renders
            // thread is not shared.
            try (PreviewDecoder decoder = new PreviewDecoder(video, 192)) {
                int first = video.nearest(Math.max(0, around - 1_000_000L));
                int last = video.nearest(Math.min(video.duration, around + 1_000_000L));
                double best = -1; int choice = original;
                for (int i = first; i <= last && !cancelSharp; i++) {
                    // If exact decoding fails, the frame's thumbnail is scored instead; frames
                    // with no image are skipped.
                    Bitmap image; try { image = decoder.get(i); } catch (Exception failed) { image = video.thumb(i); }
                    if (image == null) continue; double sharpness = Frames.sharpness(image);
                    // Sharpness is reduced by 12% per second of distance. A frame 0.5 s away
                    // scoring 100 weighs 94, so the original frame wins with any score above 94.
                    // Ties keep the earlier frame.
                    double weighted = sharpness * (1 - Math.abs(video.times[i] - around) * .12 / 1_000_000d);
                    image.recycle(); if (weighted > best) { best = weighted; choice = i; }
                    // Progress over the scanned range; e.g. first 10, last 69 (60 frames), i 39
                    // gives 30×100/60 = 50%.
                    int percent = (i - first + 1) * 100 / Math.max(1, last - first + 1);
                    runOnUiThread(() -> { if (progressLabel != null) progressLabel.setText("Comparing nearby frames · " + percent + "%"); });
                }
                final int resultIndex = choice;
                runOnUiThread(() -> {
                    // A cancelled search leaves the cursor where it was; otherwise it jumps to the
                    // chosen frame, and the dialog's second action returns to the original.
                    busy = false; closeProgress(); if (cancelSharp) return; move(resultIndex);
                    Ui.confirm(this, "A clearer moment?",
                        "Compare this frame with your original selection.",
                        "Keep suggested frame", () -> {}, () -> move(original));
                });
            } catch (Exception failure) { fail(failure); }
        });
    }

    void frameOptions() {
        if (busy) return;
        // A zoom at or below 1.001 counts as unzoomed, so the full frame is saved with no prompt.
        if (preview.zoom <= 1.001f) { saveFrame(false); return; }
        Ui.options(this, "Save frame", new String[]{"Full frame · original dimensions", "Current crop · your zoomed view"},
            which -> saveFrame(which == 1));
    }

    void requireDate(Runnable action) {
        // Saving is refused without a real capture time, so no file is ever dated with a guess.
        if (captured > 0) { action.run(); return; }
        message("Capture time unavailable",
            "This shared file did not retain a readable capture date. Connect Immich in Settings to retrieve it from a checksum-matched original, or select a video that retains its date. Nothing has been saved with a guessed date.");
    }

    void saveFrame(boolean crop) {
        if (busy) return; requireDate(() -> {
            busy = true; showProgress("Saving photo…");
            // Zoom, pan, view size and frame index are read on the UI thread before the background
            // task, so later gestures cannot change what is saved.
            final int index = previewBoundary ? (endSelected ? end : start) : cursor;
            final float zoom = preview.zoom, panX = preview.dx, panY = preview.dy;
            final int viewWidth = preview.getWidth(), viewHeight = preview.getHeight();
            work.execute(() -> {
                try {
                    Bitmap full = video.frame(index); Bitmap result = full;
                    if (crop) {
                        // fit is the on-screen scale of the frame. The visible rectangle is mapped
                        // back to frame pixels around its centre, shifted by the pan. Example:
                        // 1920×1080 in a 1080×608 view at zoom 2 with no pan gives fit = 0.5625×2
                        // = 1.125, so x runs 960±480 and y 540±270, the central 960×540.
                        float fit = Math.min((float) viewWidth / full.getWidth(), (float) viewHeight / full.getHeight()) * zoom;
                        int left = Math.max(0, Math.round(full.getWidth() / 2f - (viewWidth / 2f + panX) / fit));
                        int top = Math.max(0, Math.round(full.getHeight() / 2f - (viewHeight / 2f + panY) / fit));
                        int right = Math.min(full.getWidth(), Math.round(full.getWidth() / 2f + (viewWidth / 2f - panX) / fit));
                        int bottom = Math.min(full.getHeight(), Math.round(full.getHeight() / 2f + (viewHeight / 2f - panY) / fit));
                        // Edges are clamped to the frame, and the size is kept at least 1×1.
                        result = Bitmap.createBitmap(full, left, top, Math.max(1, right - left), Math.max(1, bottom - top));
                    }
                    // The photo's time is the video's capture time plus the frame's offset; a
                    // frame at 12.5 s adds 12_500 ms.
                    long millis = captured + video.times[index] / 1000;
                    boolean png = prefs.getBoolean("png", false);
                    File file = new File(getCacheDir(), "Freeze-" + System.currentTimeMillis() + (png ? ".png" : ".jpg"));
                    try (OutputStream out = new FileOutputStream(file)) {
                        // Quality comes from settings (95 by default); the PNG encoder ignores it.
                        result.compress(png ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, prefs.getInt("quality", 95), out);
                    }
                    if (result != full) result.recycle(); full.recycle();
                    // EXIF times are formatted in the device's default time zone, and
                    // OffsetTimeOriginal records that zone's offset, so readers can reconstruct
                    // the instant.
                    ExifInterface exif = new ExifInterface(file); SimpleDateFormat format = new SimpleDateFormat("yyyy:MM:dd HH:mm:ss", Locale.US);
                    exif.setAttribute(ExifInterface.TAG_DATETIME_ORIGINAL, format.format(new Date(millis)));
                    exif.setAttribute(ExifInterface.TAG_SUBSEC_TIME_ORIGINAL, String.format(Locale.US, "%03d", millis % 1000));
                    exif.setAttribute(ExifInterface.TAG_DATETIME, format.format(new Date(millis)));
                    exif.setAttribute(ExifInterface.TAG_OFFSET_TIME_ORIGINAL, OffsetDateTime.ofInstant(
                        Instant.ofEpochMilli(millis), ZoneId.systemDefault()).getOffset().getId());
                    // Publishing copies the file into MediaStore, so the cache file can be deleted
                    // afterwards.
                    exif.saveAttributes(); publishLocal(file, false, millis); file.delete();
                    runOnUiThread(() -> { busy = false; closeProgress(); toast("Saved to Pictures/Still"); });
                } catch (Exception error) { fail(error); }
            });
        });
    }

    /**
     * Inserts a pending MediaStore item so it stays hidden until its bytes are written, then
     * clears IS_PENDING. On a copy failure the half-made item is deleted and the error is
     * rethrown.
     */
    Uri publishLocal(File file, boolean video, long millis) throws Exception {
        ContentValues values = new ContentValues(); values.put(MediaStore.MediaColumns.DISPLAY_NAME, file.getName());
        values.put(MediaStore.MediaColumns.MIME_TYPE, video ? "video/mp4" : file.getName().endsWith(".png") ? "image/png" : "image/jpeg");
        values.put(MediaStore.MediaColumns.RELATIVE_PATH, video ? "Movies/Still" : "Pictures/Still");
        // DATE_TAKEN is in milliseconds but DATE_MODIFIED is in seconds, hence the division.
        values.put(MediaStore.MediaColumns.DATE_TAKEN, millis); values.put(MediaStore.MediaColumns.DATE_MODIFIED, millis / 1000); values.put(MediaStore.MediaColumns.IS_PENDING, 1);
        Uri target = getContentResolver().insert(video ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI : MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        if (target == null) throw new IOException("Cannot create gallery item");
        try {
            try (OutputStream out = getContentResolver().openOutputStream(target); InputStream in = new java.io.FileInputStream(file)) { IO.copy(in, out); }
            values.clear(); values.put(MediaStore.MediaColumns.IS_PENDING, 0); getContentResolver().update(target, values, null, null); return target;
        } catch (Exception failed) { getContentResolver().delete(target, null, null); throw failed; }
    }

    void trimOptions() {
        // start < end ensures at least two frames are selected.
        if (busy) return; if (start >= end) { toast("Select at least two frames"); return; }
        // Without a matched Immich asset the only choice is a local copy, so no menu is shown.
        if (sourceId == null) { exportTrim(0); return; }
        Ui.options(this, "Save trimmed video", new String[]{"Save as copy", "Replace original in Immich"}, which -> {
            // Mode 0 saves a copy; mode 2 replaces the Immich original after confirmation.
            if (which == 0) exportTrim(0); else Ui.confirm(this, "Replace original?", "The new video is verified before the original moves to Immich’s trash.", "Replace original", () -> exportTrim(2), null);
        });
    }

    void exportTrim(int mode) {
        requireDate(() -> {
        // The screen is kept on during export; both the completion path and fail() clear the flag.
        busy = true; showProgress("Trimming video… Keep Freeze open."); getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // The clip ends at the timestamp of the frame after end, so the last selected frame is
        // included; the video's duration is used when end is the last frame. With frames at 0,
        // 33_333 and 66_666 µs, start 0 and end 1 clip 0 to 66_666 µs.
        File out = new File(getCacheDir(), "Freeze-" + System.currentTimeMillis() + ".mp4"); long trimEnd = end + 1 < video.times.length ? video.times[end + 1] : video.duration;
        MediaItem item = new MediaItem.Builder().setUri(Uri.fromFile(input)).setClippingConfiguration(
            new MediaItem.ClippingConfiguration.Builder().setStartPositionUs(video.times[start]).setEndPositionUs(trimEnd).build()).build();
        transformer = new Transformer.Builder(this).setVideoMimeType(MimeTypes.VIDEO_H264).setAudioMimeType(MimeTypes.AUDIO_AAC).addListener(new Transformer.Listener() {
            // Completion moves to the work thread, since verifying, stamping and uploading the
            // file are blocking steps.
            @Override public void onCompleted(Composition composition, ExportResult result) { work.execute(() -> {
                try {
                    MediaMetadataRetriever probe = new MediaMetadataRetriever(); String duration;
                    try { probe.setDataSource(out.getPath()); duration = probe.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION); } finally { probe.release(); }
                    // An empty file, or one whose duration metadata cannot be read, fails the
                    // export before anything is published.
                    if (out.length() == 0 || duration == null) throw new IOException("Export verification failed");
                    // Dates are written into the MP4 before it goes to the gallery or to Immich;
                    // mode 2 tells saveTrim to replace the original.
                    Mp4Dates.write(out, captured); if (mode == 0) publishLocal(out, true, captured); else new Immich(MainActivity.this).saveTrim(out, captured, sourceId, source.value, mode == 2);
                    runOnUiThread(() -> { busy = false; closeProgress(); getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON); toast(mode == 0 ? "Saved to Movies/Still" : "Saved to Immich"); out.delete(); });
                } catch (Exception error) { fail(error); } }); }
            @Override public void onError(Composition composition, ExportResult result, ExportException error) { out.delete(); fail(error); }
        }).build(); transformer.start(new EditedMediaItem.Builder(item).build(), out.getPath());
        });
    }

    void matchSource() {
        // Matching runs only when an Immich key is configured.
        if (prefs.getString("key", "").isEmpty()) return; status.setText("Matching Immich original…");
        // The input file is remembered so a result arriving after another video was opened is
        // ignored.
        final File expected = input; work.execute(() -> {
            try { Immich immich = new Immich(this); String id = immich.match(expected); JSONObject value = id == null ? null : immich.get(id);
                runOnUiThread(() -> { if (input != expected) return; sourceId = id; source = value == null ? null : new JSONObjectHolder(value);
                    // A match replaces captured with the asset's EXIF original date, or with its
                    // file creation date when that is absent or unparseable.
                    if (value != null) { JSONObject exif = value.optJSONObject("exifInfo"); captured = parseDate(exif != null ? exif.optString("dateTimeOriginal") : null); if (captured == 0) captured = parseDate(value.optString("fileCreatedAt")); }
                    status.setText(id == null ? "No exact Immich match · local saving available" : "Immich original matched"); });
            } catch (Exception error) { runOnUiThread(() -> status.setText("Immich: " + error.getMessage())); }
        });
    }

    void settings() {
        if (busy) return; pause(); new SettingsScreen(this).show();
    }

    void showProgress(String text) {
        // progressLabel is kept so long tasks such as sharper() can update its text.
        LinearLayout content = Ui.column(this); progressLabel = Ui.text(this, text, 15, Ui.MUTED);
        content.addView(progressLabel);
        ProgressBar bar = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        bar.setIndeterminate(true); bar.setIndeterminateTintList(android.content.res.ColorStateList.valueOf(MINT));
        LinearLayout.LayoutParams barParams = new LinearLayout.LayoutParams(MATCH_PARENT, dp(16)); barParams.topMargin = dp(18);
        content.addView(bar, barParams);
        // The sheet cannot be dismissed by the user; only closeProgress or fail removes it.
        progress = Ui.sheet(this, "Working on your video", content); progress.setCancelable(false);
        progress.show(); progress.getWindow().setLayout(MATCH_PARENT, WRAP_CONTENT);
    }

    void closeProgress() {
        if (progress != null) { progress.dismiss(); progress = null; }
        progressLabel = null;
    }

    /**
     * Safe to call from any thread: it posts to the UI thread, clears busy, the sheet and the
     * keep-screen-on flag, and shows the message unless the activity is gone.
     */
    void fail(final Exception error) {
        runOnUiThread(() -> { busy = false; closeProgress(); getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            if (!destroyed) message("Could not complete", error.getMessage() == null ? error.toString() : error.getMessage()); });
    }

    void toast(String s) { Toast.makeText(this, s, Toast.LENGTH_LONG).show(); }
    void message(String title, String text) { Ui.message(this, title, text, "Got it", null); }

    // Back cannot bypass running work, and while editing it asks before discarding the edit.
    @Override public void onBackPressed() {
        if (busy) { toast("Please wait for processing to finish"); return; }
        if (editing) requestCloseVideo();
        else super.onBackPressed();
    }

    @Override public void onConfigurationChanged(android.content.res.Configuration newConfig) {
        // The layout is rebuilt for the new orientation. While busy the current layout stays, so
        // the progress sheet and any running work are left alone.
        super.onConfigurationChanged(newConfig); if (busy) return; pause();
        if (editing && video != null) editor(); else home();
    }

    /**
     * Leaving the activity stops playback and any hold repeat still posted.
     */
    @Override protected void onPause() { super.onPause(); pause(); if (repeat != null) handler.removeCallbacks(repeat); }

    @Override protected void onDestroy() {
        // destroyed stops pending callbacks and makes decoder cancel checks return true.
        destroyed = true; cancelPreviewWork();
        if (player != null) { player.release(); player = null; }
        handler.removeCallbacksAndMessages(null);
        if (transformer != null) transformer.cancel();
        // Native resources are closed on their worker threads, after any work still queued there.
        work.execute(() -> { if (video != null) video.close(); });
        work.shutdown();
        renders.execute(() -> { if (decoder != null) decoder.close(); });
        renders.shutdown();
        super.onDestroy();
    }

    /**
     * Wraps the matched asset's JSON; its value is passed to saveTrim when replacing the original.
     */
    static class JSONObjectHolder { final JSONObject value; JSONObjectHolder(JSONObject value) { this.value = value; } }
}
