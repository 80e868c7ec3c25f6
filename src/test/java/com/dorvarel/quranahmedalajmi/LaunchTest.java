/*
 * Launches every MAIN/LAUNCHER activity of the package one after another and checks that each
 * fills its list. For each one, it prints the text of the visible rows and saves a PNG of the
 * laid-out window under target/screens. findList locates the screen's RecyclerView and collectText
 * gathers row text, both by depth-first walks of the view tree. Finally, it compares the simple
 * class names launched against the resource array of the app's activities, so a launcher entry
 * that is added or missing fails the test.
 */
package com.dorvarel.quranahmedalajmi;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Starts the app as a launcher does: every activity that the manifest offers for MAIN and
 * LAUNCHER, each left to load its list, which is printed; a picture of each goes to
 * target/screens/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class LaunchTest {

    @Before
    public void setUp() throws Exception {
        Host.reset();
        Host.bindServices();
    }

    private static void collectText(View view, List<String> texts) {
        // Only visible, non-empty TextViews are collected. Newlines are folded into spaces, so
        // each row prints on one line.
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE && ((TextView) view).length() > 0) {
            texts.add(((TextView) view).getText().toString().replace('\n', ' '));
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectText(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    /**
     * Pre-order, depth-first: the first RecyclerView found is returned, even if the screen has
     * more than one.
     */
    private static RecyclerView findList(View view) {
        if (view instanceof RecyclerView) {
            return (RecyclerView) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            RecyclerView list = findList(((ViewGroup) view).getChildAt(i));
            if (list != null) {
                return list;
            }
        }
        return null;
    }

    @Test
    @SuppressWarnings("unchecked")
    public void theLauncherStartsEachScreenAndItListsItsItems() throws Exception {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(Host.app().getPackageName());
        // Restricted to the app's package, so only the app's own launcher entries are started.
        List<ResolveInfo> entries = Host.app().getPackageManager().queryIntentActivities(main, 0);
        List<String> started = new ArrayList<>();
        File screens = new File("target/screens");
        screens.mkdirs();
        for (ResolveInfo entry : entries) {
            Intent launch = new Intent(main).setClassName(entry.activityInfo.packageName, entry.activityInfo.name)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            final Activity screen = Robolectric.buildActivity((Class<? extends Activity>) Class.forName(entry.activityInfo.name), launch)
                    .setup().get();
            final RecyclerView list = findList(screen.getWindow().getDecorView());
            // Lists load asynchronously, so the test waits until the adapter reports at least one
            // item before printing or drawing.
            Host.waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > 0);
            View root = screen.getWindow().getDecorView();
            // 720×1280 px is 360×640 dp at xhdpi's factor of 2, matching the Config qualifiers, so
            // the picture has the screen's own size.
            root.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
            root.layout(0, 0, 720, 1280);
            System.out.println(entry.activityInfo.name + " (" + screen.getTitle() + ") lists:");
            // Only rows laid out as children are printed, not every adapter item.
            for (int i = 0; i < list.getChildCount(); i++) {
                List<String> texts = new ArrayList<>();
                collectText(list.getChildAt(i), texts);
                System.out.println("  " + String.join(" | ", texts));
            }
            Bitmap picture = Bitmap.createBitmap(720, 1280, Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(picture));
            // The regex drops everything up to the last dot. For example, "a.b.Podcast6037"
            // becomes "Podcast6037.png".
            try (OutputStream out = new FileOutputStream(new File(screens, entry.activityInfo.name.replaceAll(".*\\.", "") + ".png"))) {
                picture.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            started.add(entry.activityInfo.name.replaceAll(".*\\.", ""));
            assertTrue(list.getChildCount() > 0);
        }
        // The array holds simple class names, so both lists are sorted and compared as sets of
        // names, independent of launcher order.
        List<String> screensOfTheApp = new ArrayList<>(Arrays.asList(Host.app().getResources().getStringArray(R.array.activity_000_classes)));
        Collections.sort(screensOfTheApp);
        Collections.sort(started);
        assertEquals(screensOfTheApp, started);
    }
}
