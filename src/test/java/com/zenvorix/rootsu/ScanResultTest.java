/*
 * Checks ScanResultActivity against ShadowRootBeer, which fakes a host with or without su. The
 * verdict's text and colour and the ten rows must follow RootBeer's answer. The check runs once
 * rooted and once clean, each time with its own activity. A second test expects the back button to
 * finish the screen.
 */
package com.zenvorix.rootsu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.scottyab.rootbeer.RootBeer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowRootBeer.class)
public class ScanResultTest {
    @Test
    public void verdictAndRowsFollowRootBeerOnRootedAndCleanDevices() {
        for (boolean rooted : new boolean[] {true, false}) {
            // The shadow reads this static field, so it must be set before the activity builds its
            // RootBeer results.
            ShadowRootBeer.suInstalled = rooted;
            ActivityController<ScanResultActivity> controller =
                    Robolectric.buildActivity(ScanResultActivity.class).setup();
            ScanResultActivity activity = controller.get();
            RootBeer rootBeer = new RootBeer(activity);
            // Confirms that the shadow alone decides isRooted before the screen is checked.
            assertEquals(rooted, rootBeer.isRooted());

            TextView verdict = activity.findViewById(R.id.resultText);
            assertEquals(activity.getString(rooted ? R.string.rooted : R.string.not_rooted), verdict.getText());
            assertEquals(activity.getColor(rooted ? R.color.colorRed : R.color.colorGreen),
                    verdict.getCurrentTextColor());
            // Only rows 1 and 6, the su binary and su-exists checks, follow the flag, since the
            // shadow reports su only to them; the other eight are expected not detected on the
            // test host.
            boolean[] expected = {false, rooted, false, false, false, false, rooted, false, false, false};
            RecyclerView resultList = activity.findViewById(R.id.resultList);
            assertEquals(10, resultList.getAdapter().getItemCount());
            for (int i = 0; i < 10; i++) {
                // Rows are bound off screen through HomeScanTest.row.
                TextView result = HomeScanTest.row(resultList, i).findViewById(R.id.checkResult);
                assertEquals(activity.getString(expected[i] ? R.string.detected : R.string.not_detected),
                        result.getText());
                assertEquals(activity.getColor(expected[i] ? R.color.colorRed : R.color.colorGreen),
                        result.getCurrentTextColor());
            }
            controller.destroy();
        }
    }

    @Test
    public void backButtonFinishesTheScreen() {
        ActivityController<ScanResultActivity> controller =
                Robolectric.buildActivity(ScanResultActivity.class).setup();
        controller.get().findViewById(R.id.backButton).performClick();
        assertTrue(controller.get().isFinishing());
        controller.destroy();
    }
}
