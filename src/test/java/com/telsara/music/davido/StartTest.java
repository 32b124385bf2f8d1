/*
 * Checks that Host's launch lands on Audio618953 and that its window shows exactly these seven
 * texts in view-tree order, as StartApp.visibleTexts collects them; any added, hidden, renamed or
 * reordered text fails the single list comparison.
 */
package com.telsara.music.davido;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void launcherOpensThePlayerScreenWithItsPlaylistAndControls() throws Exception {
        Activity activity = new Host().launch();

        assertEquals(Audio618953.class, activity.getClass());
        List<String> texts = StartApp.visibleTexts(activity.getWindow().getDecorView(), new ArrayList<String>());
        assertEquals(Arrays.asList("Davido Music", "Morning Tone", "Evening Tone", "Davido Live", "No track", "0:00", "0:00"), texts);
    }
}
