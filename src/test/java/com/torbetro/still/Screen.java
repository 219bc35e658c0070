package com.torbetro.still;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** Drives MainActivity as a user would: starts it with a phone's intent, reads and taps what is shown. */
public class Screen {
    final ActivityController<MainActivity> controller;
    public final MainActivity activity;

    public Screen(Intent intent) {
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        activity = controller.get();
    }

    static Intent view(String clip) throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), clip);
        Files.copy(Screen.class.getResourceAsStream("/" + clip), file.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        return new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(file), "video/mp4");
    }

    /** Runs the app's queues and the main looper until done() holds, or fails after 1000 rounds (20 s or more). */
    public void until(BooleanSupplier done) throws Exception {
        for (int round = 0; round < 1000; round++) {
            drain(activity.work); drain(activity.renders);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            if (done.getAsBoolean()) return;
            Thread.sleep(20); // the transformer and the servers work on threads of their own
        }
        throw new AssertionError("Timed out; on screen: " + texts());
    }

    /** Waits until no work runs and an open video shows the still of the frame it points at. */
    public void settle() throws Exception {
        until(() -> !activity.busy && (!activity.editing || activity.displayIndex == activity.previewTarget()));
    }

    static void drain(ExecutorService queue) throws Exception {
        if (!queue.isShutdown()) queue.submit(() -> {}).get();
    }

    List<View> roots() {
        List<View> roots = new ArrayList<>();
        roots.add(activity.getWindow().getDecorView());
        for (Dialog dialog : ShadowDialog.getShownDialogs()) if (dialog.isShowing()) roots.add(dialog.getWindow().getDecorView());
        return roots;
    }

    static void collect(View view, List<View> into) {
        into.add(view);
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), into);
    }

    List<View> all() {
        List<View> views = new ArrayList<>();
        for (View root : roots()) collect(root, views);
        return views;
    }

    public String texts() {
        StringBuilder out = new StringBuilder();
        for (View view : all()) if (view instanceof TextView && view.isShown() && ((TextView) view).getText().length() > 0)
            out.append(((TextView) view).getText()).append(" | ");
        String toast = org.robolectric.shadows.ShadowToast.getTextOfLatestToast();
        return (toast == null ? out : out.append("toast: ").append(toast)).toString();
    }

    boolean shows(String text) { return texts().contains(text); }

    /** The newest shown text equal to text, else the newest that starts with it. */
    TextView find(String text) {
        TextView exact = null, prefix = null;
        for (View view : all()) if (view instanceof TextView && view.isShown()) {
            String shown = ((TextView) view).getText().toString();
            if (shown.equals(text)) exact = (TextView) view;
            if (shown.startsWith(text)) prefix = (TextView) view;
        }
        if (exact == null && prefix == null) throw new AssertionError("No \"" + text + "\" on screen: " + texts());
        return exact != null ? exact : prefix;
    }

    /** Taps the newest control whose text starts with text. */
    void tap(String text) throws Exception {
        find(text).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
