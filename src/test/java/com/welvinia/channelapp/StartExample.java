/*
 * Walks the app's launch chain under Robolectric. follow waits for each launcher-type screen to
 * finish and builds the activity it started, until a screen of another type is reached. A first
 * start lands on WelcomeActivity; after LaunchActivity.setLaunched on that screen, the chain runs
 * again from LauncherActivity. print and printTexts walk the visible view tree to print its texts,
 * and the window is drawn into a bitmap for the PNG.
 */
package com.welvinia.channelapp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.tv.playnowmedia.ui.launcher.LauncherActivity;

import java.io.FileOutputStream;
import java.io.OutputStream;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;

/**
 * The README's start command: Robolectric as the host of the app. It starts LauncherActivity,
 * starts each screen that the app starts until one stays, prints the texts on it and saves a
 * picture of it as target/first-screen.png.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartExample extends ChannelTestCase {
    @Test
    public void start() throws Exception {
        Activity screen = follow(Robolectric.setupActivity(LauncherActivity.class));
        if (screen instanceof WelcomeActivity) {
            print("First start: " + screen.getLocalClassName(), screen);
            // A returning user, who has been to the channel before, goes on to its categories.
            LaunchActivity.setLaunched(screen);
            screen = follow(Robolectric.setupActivity(LauncherActivity.class));
        }
        ListView categories = screen.findViewById(R.id.categoryList);
        // The categories arrive after the screen appears, so the wait needs both an adapter and at
        // least one child row before the texts are printed and the picture is taken.
        waitFor("the categories", () -> categories.getAdapter() != null && categories.getChildCount() > 0);
        print("The channel's first screen: " + screen.getLocalClassName(), screen);

        // The decor view covers the whole window, so the picture holds everything drawn on screen.
        // GraphicsMode NATIVE lets Robolectric draw real pixels into the bitmap. PNG is lossless,
        // so the quality of 100 is ignored.
        View window = screen.getWindow().getDecorView();
        Bitmap picture = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(picture));
        // The target folder must already exist, or FileOutputStream throws.
        try (OutputStream out = new FileOutputStream("target/first-screen.png")) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Saved target/first-screen.png");
    }

    @SuppressWarnings("unchecked")
    private static Activity follow(Activity activity) throws Exception {
        // Only LauncherActivity and LaunchActivity are passed through. Each must finish and must
        // have started another activity. If it started none, next is null and the loop throws
        // NullPointerException. The next class is loaded by name from the intent's component and
        // built with that same intent.
        while (activity instanceof LauncherActivity || activity instanceof LaunchActivity) {
            Activity from = activity;
            waitFor("the next screen", from::isFinishing);
            Intent next = shadowOf(from).getNextStartedActivity();
            activity = Robolectric.buildActivity((Class<? extends Activity>) Class.forName(next.getComponent().getClassName()), next)
                .setup().get();
        }
        return activity;
    }

    private static void print(String title, Activity screen) {
        System.out.println("== " + title);
        printTexts(screen.getWindow().getDecorView());
    }

    private static void printTexts(View view) {
        // An invisible or gone view is skipped together with all its children, so only what is
        // shown gets printed. Empty texts are left out.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
