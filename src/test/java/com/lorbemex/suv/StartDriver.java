package com.lorbemex.suv;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lorbemex.suv.storage.PushPrefs;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import pushserver.PushServer;

/**
 * Starts the app as a launcher would, under Robolectric: the alarm/account server stand-in runs, the
 * device stand-in answers the app's P2P calls, the MAIN/LAUNCHER activity comes from the manifest
 * through the package manager, and every activity the app starts is started in turn, as the host's
 * activity manager would. When the first screen settles it is printed as text.
 * Run it with: mvn -q test -Dtest=StartDriver
 */
@RunWith(RobolectricTestRunner.class)
public class StartDriver {

    /** Starts the launcher activity and the activities it starts; returns the one on top. */
    public static Activity launch() {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        ActivityInfo launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .queryIntentActivities(main, 0).get(0).activityInfo;
        main.setClassName(launcher.packageName, launcher.name);
        current = null;
        // Preloads the framework before the app starts, as Android's zygote does: a cold sandbox takes
        // longer than the push registration's 5 s real-time timeout to create the first screen.
        new ProgressDialog(Robolectric.buildActivity(Activity.class).setup().get()).show();
        Activity top = start(main);
        // Settles when the registration at start is answered (or given up) and no screen is started anew.
        PushPrefs prefs = new PushPrefs(top);
        TestSupport.idleUntil(prefs::isPushAcceptTag, 10000);
        top = startNext(top);
        TestSupport.idleFor(3500);
        return startNext(top);
    }

    private static Activity startNext(Activity top) {
        for (Intent next; (next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
            top = start(next);
        }
        return top;
    }

    /** The activities started so far. */
    static final List<Activity> started = new ArrayList<Activity>();
    private static ActivityController<? extends Activity> current;

    /** Starts the activity an Intent names; one already on top takes the Intent anew (singleTask, singleTop). */
    private static Activity start(Intent intent) {
        try {
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            if (current != null && current.get().getClass() == type && !current.get().isFinishing()) {
                return current.newIntent(intent).get();
            }
            current = Robolectric.buildActivity(type, intent).setup();
            started.add(current.get());
            return current.get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Each shown view, in order: class, id name and text. */
    public static String describe(View view, String indent) {
        if (!view.isShown() || !view.getGlobalVisibleRect(new Rect())) {
            return "";
        }
        StringBuilder line = new StringBuilder(indent).append(view.getClass().getSimpleName());
        if (view.getId() != View.NO_ID) {
            try {
                line.append(" #").append(view.getResources().getResourceEntryName(view.getId()));
            } catch (RuntimeException noName) {
                line.append(" #").append(view.getId());
            }
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            line.append(" \"").append(((TextView) view).getText()).append('"');
        }
        line.append('\n');
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                line.append(describe(group.getChildAt(i), indent + "  "));
            }
        }
        return line.toString();
    }

    @Test
    public void run() throws Exception {
        PushServer.start();
        try {
            Activity top = launch();
            System.out.println("Screen: " + top.getClass().getName());
            System.out.print(describe(top.getWindow().getDecorView(), ""));
        } finally {
            PushServer.stop();
        }
    }
}
