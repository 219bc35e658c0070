// The start of the app on this machine, where Robolectric hosts Android: plays the phone's part
// and nothing more. It launches MainActivity with the intent a phone sends (a VIEW intent of the
// file given as -Dvideo=path, none otherwise), lets it settle and prints the texts on the screen.
// Run it with the README's start command; it is not part of the test run.
package start;

import android.content.Intent;
import android.net.Uri;

import com.torbetro.still.Screen;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test public void start() throws Exception {
        String video = System.getProperty("video", "");
        Intent intent = video.isEmpty() ? new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                : new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(new File(video).getAbsoluteFile()), "video/*");
        Screen screen = new Screen(intent);
        screen.settle();
        System.out.println("\n=== Freeze on screen ===\n" + screen.texts().replace(" | ", "\n"));
    }
}
