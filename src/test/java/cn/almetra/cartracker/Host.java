/*
 * Test helpers that play Android's part under Robolectric and read screens back as text. waitFor
 * keeps the main looper running while background threads work. startRequestedService takes the
 * service intent the app recorded and runs it through create and startCommand. screen walks a view
 * tree through the recursive dump and returns one indented line per shown text. The class holds no
 * state.
 */
package cn.almetra.cartracker;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/** The host's part that Android plays around the app, and a reader of what a screen shows. */
final class Host {
    /**
     * Private constructor, because the class has only static helpers.
     */
    private Host() {
    }

    /** Runs the main looper until the condition holds; false after the timeout. */
    static boolean waitFor(BooleanSupplier condition, long millis) {
        // The deadline is taken once, and it is only checked after idling and testing the
        // condition, so even a zero timeout gets one check.
        long end = System.currentTimeMillis() + millis;
        while (true) {
            // Idling runs the tasks already posted to the main looper, such as results posted by
            // service threads, before the condition reads the state they change.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return true;
            }
            if (System.currentTimeMillis() > end) {
                return false;
            }
            try {
                // The short sleep lets other threads post more work between rounds, so a 1000 ms
                // timeout gives roughly fifty rounds.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // An interrupt ends the wait and reports false, the same as a timeout.
                return false;
            }
        }
    }

    /** Starts the service that the app asked for, as Android would. */
    static ServiceController<ClientService> startRequestedService() {
        Application app = RuntimeEnvironment.getApplication();
        // getNextStartedService removes the intent it returns, so each call starts the next
        // recorded request.
        Intent intent = shadowOf(app).getNextStartedService();
        // startCommand(0, 1) passes flags 0 and start id 1, as for a first start.
        return Robolectric.buildService(ClientService.class, intent).create().startCommand(0, 1);
    }

    /** The texts of a view tree, one per line; an adapter view lists its rows. */
    static String screen(View view) {
        StringBuilder sb = new StringBuilder();
        // Rows start with no indent, and only adapter rows add two spaces per level.
        dump(view, sb, "");
        return sb.toString();
    }

    static String screen(Activity activity) {
        return screen(activity.getWindow().getDecorView());
    }

    private static void dump(View view, StringBuilder sb, String indent) {
        // Invisible and gone views are skipped together with their whole subtrees.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // CompoundButton is tested before TextView because it is one, so a checked box prints as
        // "[x] label" rather than as plain text.
        if (view instanceof CompoundButton) {
            sb.append(indent).append(((CompoundButton) view).isChecked() ? "[x] " : "[ ] ")
                    .append(((CompoundButton) view).getText()).append('\n');
        } else if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            CharSequence hint = ((TextView) view).getHint();
            // A TextView prints only if it has text, has a hint or is an EditText, so empty labels
            // are left out while empty edit fields still show.
            if (text.length() > 0 || hint != null || view instanceof EditText) {
                // Text is shown when present or when there is no hint, otherwise the hint in
                // parentheses; an empty EditText with hint Name prints as "EditText: (Name)".
                sb.append(indent).append(view.getClass().getSimpleName()).append(": ")
                        .append(text.length() > 0 || hint == null ? text : "(" + hint + ")").append('\n');
            }
        } else if (view instanceof AdapterView) {
            Adapter adapter = ((AdapterView<?>) view).getAdapter();
            // The null check sits in the loop condition, so an adapter view without an adapter
            // prints nothing.
            for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
                sb.append(indent).append("row ").append(i).append('\n');
                // Each row view is built fresh by the adapter with no view to reuse, and is dumped
                // two spaces deeper under its "row i" heading.
                dump(adapter.getView(i, null, (ViewGroup) view), sb, indent + "  ");
            }
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                // Plain groups keep the same indent, so layout nesting does not show in the
                // output.
                dump(group.getChildAt(i), sb, indent);
            }
        }
    }
}
