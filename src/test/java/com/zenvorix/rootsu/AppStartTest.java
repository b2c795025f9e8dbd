/*
 * Checks that the application Robolectric builds from the manifest is the instance App.getInstance
 * returns, and that setup() drives MainActivity through create, start and resume to at least
 * RESUMED.
 */
package com.zenvorix.rootsu;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import androidx.lifecycle.Lifecycle;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    @Test
    public void appStartsAndHomeScreenResumes() {
        assertSame(RuntimeEnvironment.getApplication(), App.getInstance());
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        assertTrue(controller.get().getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.RESUMED));
        // Destroying the activity ends its lifecycle before the test returns.
        controller.destroy();
    }
}
