/*
 * Prints what the app shows at launch. The test reports where the Host's Cloud and Clock listen,
 * starts WorkManager, then builds MainActivity and prints the visible texts and buttons of its
 * view tree. Last, it names the activity MainActivity starts next, if any.
 */
package net.jaldanix.Gtracker_Wizard_CClock_US;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start under Robolectric, its host: the host's part (the phone's state, the cloud and
 * clock stand-ins, WorkManager as the manifest's provider starts it), then MainActivity, the
 * launcher, whose screen it prints. Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Rule
    public final Host host = new Host();

    @Test
    public void launch() throws Exception {
        // Both cloud servers take free loopback ports at start, so the URLs differ per run and are
        // printed.
        System.out.println("cloud stand-in: " + host.cloud.httpUrl() + " (HTTP), " + host.cloud.wsUrl() + " (websocket)");
        System.out.println("clock stand-in: UDP 127.0.0.1:" + host.clock.port() + ", access point " + Host.CLOCK_SSID);
        host.startWorkManager();

        Activity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        print(main);
        Intent next = shadowOf(main).getNextStartedActivity();
        // Intents without a component are skipped until one names an activity; the loop stops when
        // getNextStartedActivity returns null because the queue is empty.
        while (next != null && next.getComponent() == null) {
            next = shadowOf(main).getNextStartedActivity();
        }
        if (next != null) {
            System.out.println("hands over to " + next.getComponent().getShortClassName());
        }
    }

    private static void print(Activity activity) {
        System.out.println("== " + activity.getTitle() + " ==");
        // android.R.id.content is the parent of the activity's own layout, so window decoration is
        // left out.
        print(activity.findViewById(android.R.id.content));
    }

    private static void print(View view) {
        // A view that is invisible or gone is skipped together with all its children.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Button is tested before TextView because it extends TextView. Buttons print in brackets,
        // other text views as plain text, and groups recurse into their children in order.
        if (view instanceof Button) {
            System.out.println("[" + ((Button) view).getText() + "]");
        } else if (view instanceof TextView) {
            System.out.println(((TextView) view).getText());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
