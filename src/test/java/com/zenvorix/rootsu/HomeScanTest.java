/*
 * Tests the home screen's scan with RxJava's io and computation schedulers replaced by one
 * TestScheduler, so timed work runs only when advance() moves virtual time. The first test starts
 * a scan and expects rows to appear one at a time with a percentage. Each row must match a fresh
 * RootBeer's answer for the same check, ScanResultActivity must start after ten seconds, and the
 * screen must reset after pause and resume. The second test installs a package and expects row 2
 * in red. The third draws TiledBackgroundDrawable into a bitmap and checks its tiling.
 */
package com.zenvorix.rootsu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Shader;
import android.os.Build;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat;

import com.scottyab.rootbeer.RootBeer;

import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.TestScheduler;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class HomeScanTest {
    private final TestScheduler clock = new TestScheduler();
    private ActivityController<MainActivity> controller;

    @Before
    public void driveRxClock() {
        // RxJava reads these handlers when the app asks for Schedulers.io() or computation(), so
        // they are set before any activity is built; tearDown resets them so later tests get the
        // real schedulers.
        RxJavaPlugins.setIoSchedulerHandler(scheduler -> clock);
        RxJavaPlugins.setComputationSchedulerHandler(scheduler -> clock);
    }

    @After
    public void tearDown() {
        // controller is set only by startHomeScreen, so a test that never calls it would throw
        // NullPointerException here.
        controller.destroy();
        RxJavaPlugins.reset();
    }

    private MainActivity startHomeScreen() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        return controller.get();
    }

    /**
     * Moving virtual time fires any Rx emissions now due. Idling the main looper for 100 ms then
     * applies the work they hand to the main thread, such as adapter inserts and text updates.
     */
    private void advance(long millis) {
        clock.advanceTimeBy(millis, TimeUnit.MILLISECONDS);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /** Row i of the list, as its adapter binds it. */
    static View row(RecyclerView list, int i) {
        // The row is built by creating a holder and binding it directly rather than reading a
        // child view, so rows off screen can be checked too; view type 0 is passed for every row.
        RecyclerView.Adapter adapter = list.getAdapter();
        RecyclerView.ViewHolder holder = adapter.createViewHolder(list, 0);
        adapter.bindViewHolder(holder, i);
        return holder.itemView;
    }

    private String text(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void scanShowsTenChecksOneSecondApartThenOpensResultsAndResetsOnReturn() {
        MainActivity activity = startHomeScreen();
        assertEquals(Build.MANUFACTURER + " " + Build.MODEL, text(activity, R.id.deviceModelText));
        activity.findViewById(R.id.checkRootStatusButton).performClick();
        assertEquals(View.GONE, activity.findViewById(R.id.checkRootStatusButton).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.bottomPanelBackground).getVisibility());
        RecyclerView resultList = activity.findViewById(R.id.resultList);
        List<Integer> inserted = new ArrayList<>();
        // Records where each insert starts, so the test can later check that rows were added one
        // at a time and in order.
        resultList.getAdapter().registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onItemRangeInserted(int positionStart, int itemCount) {
                inserted.add(positionStart);
            }
        });

        // At 1.2 s of virtual time the test expects two rows, "12 %", and no results screen yet.
        advance(1200);
        assertEquals(2, resultList.getAdapter().getItemCount());
        assertEquals("12 %", text(activity, R.id.scanProgressPercentText));
        assertEquals(null, shadowOf(activity).getNextStartedActivity());

        // Another 8.8 s makes 10 s in all, by which time all ten rows, "100 %" and the results
        // screen are expected.
        advance(8800);
        assertEquals("100 %", text(activity, R.id.scanProgressPercentText));
        // A second RootBeer on the same host gives the expected flags in row order; names holds
        // the matching string ids in the same order.
        RootBeer rootBeer = new RootBeer(activity);
        boolean[] expected = {rootBeer.detectPotentiallyDangerousApps(), rootBeer.checkForSuBinary(),
                rootBeer.detectRootManagementApps(), rootBeer.detectTestKeys(),
                rootBeer.detectRootCloakingApps(), rootBeer.checkForBusyBoxBinary(),
                rootBeer.checkSuExists(), rootBeer.checkForRWPaths(),
                rootBeer.checkForDangerousProps(), rootBeer.checkForRootNative()};
        int[] names = {R.string.potentially_dangerous_apps, R.string.super_user_binary,
                R.string.root_management_apps, R.string.test_keys, R.string.root_cloaking_apps,
                R.string.busy_box_binary, R.string.super_user_exists, R.string.read_write_paths,
                R.string.dangerous_properties, R.string.root_native};
        assertEquals(10, resultList.getAdapter().getItemCount());
        // Ten single inserts at positions 0 to 9 mean each row was appended on its own, never in a
        // batch.
        assertEquals(Arrays.asList(0, 1, 2, 3, 4, 5, 6, 7, 8, 9), inserted);
        for (int i = 0; i < 10; i++) {
            View row = row(resultList, i);
            assertEquals(activity.getString(names[i]), ((TextView) row.findViewById(R.id.checkName)).getText());
            assertEquals(activity.getString(expected[i] ? R.string.detected : R.string.not_detected),
                    ((TextView) row.findViewById(R.id.checkResult)).getText());
        }
        assertEquals(ScanResultActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // After a pause and resume, as when coming back from the results screen, the start button
        // must be back, the panel hidden and the list empty.
        controller.pause().resume();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.checkRootStatusButton).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.bottomPanelBackground).getVisibility());
        assertEquals(0, resultList.getAdapter().getItemCount());
    }

    @Test
    public void installedRootManagementAppShowsDetectedInRed() {
        // The package is installed on the shadow package manager before the screen starts; row 2,
        // root management apps, must then read detected in colorRed.
        PackageInfo magisk = new PackageInfo();
        magisk.packageName = "com.topjohnwu.magisk";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(magisk);
        MainActivity activity = startHomeScreen();
        activity.findViewById(R.id.checkRootStatusButton).performClick();
        // Rows come one per second, as the first test shows, so 2.2 s is enough for rows 0 to 2.
        advance(2200);

        TextView result = row(activity.findViewById(R.id.resultList), 2).findViewById(R.id.checkResult);
        assertEquals(activity.getString(R.string.detected), result.getText());
        assertEquals(activity.getColor(R.color.colorRed), result.getCurrentTextColor());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void backgroundRepeatsItsTileOverTheWholeBounds() {
        MainActivity activity = startHomeScreen();
        VectorDrawableCompat tile = VectorDrawableCompat.create(activity.getResources(), R.drawable.ic_background, null);
        int size = tile.getIntrinsicWidth();
        TiledBackgroundDrawable background = new TiledBackgroundDrawable(tile, Shader.TileMode.REPEAT);
        // A three-by-three grid of tiles; with a 100 px tile, the bitmap is 300 by 300.
        Bitmap bitmap = Bitmap.createBitmap(size * 3, size * 3, Bitmap.Config.ARGB_8888);
        background.setBounds(0, 0, bitmap.getWidth(), bitmap.getHeight());
        background.draw(new Canvas(bitmap));
        // The centre of the first tile must be painted.
        int centre = bitmap.getPixel(size / 2, size / 2);
        assertTrue(centre != 0);
        // With a 100 px tile, (250, 150) is the centre of the tile in column 2, row 1; matching
        // the first tile's centre shows the tile repeats.
        assertEquals(centre, bitmap.getPixel(size * 2 + size / 2, size + size / 2));
        // The top-left corner of the last tile, (200, 200) for a 100 px tile, must be transparent.
        assertEquals(0, bitmap.getPixel(size * 2, size * 2));
    }
}
