/*
 * Robolectric tests open the version page, follow its help link into HelpActivity and page its
 * ViewFlipper with flings, checking which of four dot views has the dot2 background. A second test
 * checks that the device help WebView loads its page from the app's assets with JavaScript
 * enabled.
 */
package com.lorbemex.suv.business;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.MotionEvent;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.ppyum.Hisee2.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.io.InputStream;

/** The version page, the picture help and the device help (job I6). */
@RunWith(RobolectricTestRunner.class)
public class HelpPagesTest {

    private static int dotOf(LinearLayout dots, int i) {
        // Returns the resource id the dot's background drawable was created from, which tells dot1
        // and dot2 apart.
        return shadowOf(dots.getChildAt(i).getBackground()).getCreatedFromResId();
    }

    @Test
    public void versionPageOpensHelpPagesSwipedWithDots() {
        VersionHelpActivity version = Robolectric.buildActivity(VersionHelpActivity.class).setup().get();
        assertEquals("Current version: V1.0", ((TextView) version.findViewById(R.id.version_this)).getText().toString());
        version.findViewById(R.id.helper_act).performClick();
        Intent intent = shadowOf(version).getNextStartedActivity();
        HelpActivity help = Robolectric.buildActivity(HelpActivity.class, intent).setup().get();
        ViewFlipper flipper = help.findViewById(R.id.flipper_1);
        LinearLayout dots = help.findViewById(R.id.layout_11);
        assertEquals(4, dots.getChildCount());
        // dot2 marks the shown page, at the start the first of four.
        assertEquals(R.drawable.dot2, dotOf(dots, 0));

        // Down at x 300 and up at x 100 with a negative x velocity form a leftward fling, which
        // must move to the next page.
        MotionEvent right = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 300, 100, 0);
        MotionEvent left = MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, 100, 100, 0);
        help.onFling(right, left, -1000, 0);
        assertEquals(1, flipper.getDisplayedChild());
        assertEquals(R.drawable.dot1, dotOf(dots, 0));
        assertEquals(R.drawable.dot2, dotOf(dots, 1));
        // Back past the first page wraps to the fourth, with its dot.
        help.onFling(left, right, 1000, 0);
        help.onFling(left, right, 1000, 0);
        // Trace: page 1, then 0, then the wrap to 3, where only the fourth dot is dot2.
        assertEquals(3, flipper.getDisplayedChild());
        assertEquals(R.drawable.dot1, dotOf(dots, 0));
        assertEquals(R.drawable.dot2, dotOf(dots, 3));

        help.findViewById(R.id.button_helper_return).performClick();
        assertTrue(help.isFinishing());
    }

    @Test
    public void deviceHelpLoadsTheAssetPage() throws IOException {
        NvrHelpActivity nvr = Robolectric.buildActivity(NvrHelpActivity.class).setup().get();
        WebView web = nvr.findViewById(R.id.help_webview_doc);
        assertTrue(web.getSettings().getJavaScriptEnabled());
        String url = shadowOf(web).getLastLoadedUrl();
        assertEquals("file:///android_asset/index/index.htm", url);
        // Stripping the android_asset URL prefix gives the asset path, so the loaded page is
        // opened directly from the assets.
        try (InputStream page = nvr.getAssets().open(url.substring("file:///android_asset/".length()))) {
            // readAllBytes needs Java 9 or later; the check only requires an html tag in the page
            // read as UTF-8.
            assertTrue(new String(page.readAllBytes(), "UTF-8").contains("<html>"));
        }
    }
}
