/*
 * Opens the app with a launcher intent, checks the home screen greeting, then opens the overflow
 * menu and checks that each of four entries is shown.
 */
package com.torbetro.still;

import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test public void homeScreenAndMenu() throws Exception {
        Screen screen = new Screen(new Intent(Intent.ACTION_MAIN));
        assertTrue(screen.shows("Keep the moment."));
        screen.tap("⋮");
        // The option is the assertion message, so a failure names the missing entry.
        for (String option : new String[]{"Choose another video", "Settings", "Check for updates", "About Freeze"})
            assertTrue(option, screen.shows(option));
    }
}
