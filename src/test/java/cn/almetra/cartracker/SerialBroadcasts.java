package cn.almetra.cartracker;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.lang.reflect.Field;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicBoolean;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBroadcastReceiver;

/**
 * The host's part: Android hands a receiver its ordered broadcasts one after another. Robolectric
 * gives a receiver the pending result of an ordered broadcast when it is posted, so two ordered
 * broadcasts that the service's threads post before the main looper runs would share the later
 * one's result ("Broadcast already finished"). This keeps each posted result until its delivery.
 */
@Implements(BroadcastReceiver.class)
public class SerialBroadcasts extends ShadowBroadcastReceiver {
    private static final Field PENDING_RESULT, ORDERED;

    static {
        try {
            PENDING_RESULT = BroadcastReceiver.class.getDeclaredField("mPendingResult");
            PENDING_RESULT.setAccessible(true);
            ORDERED = BroadcastReceiver.PendingResult.class.getDeclaredField("mOrderedHint");
            ORDERED.setAccessible(true);
        } catch (NoSuchFieldException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    @RealObject
    private BroadcastReceiver real;
    private final Queue<BroadcastReceiver.PendingResult> posted = new ConcurrentLinkedQueue<>();
    private volatile boolean direct;

    @Implementation
    protected void setPendingResult(BroadcastReceiver.PendingResult result) throws IllegalAccessException {
        if (result != null && ORDERED.getBoolean(result)) {
            posted.add(result);
        } else {
            direct = true;
            PENDING_RESULT.set(real, result);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent, AtomicBoolean abort) {
        try {
            if (!direct) {
                PENDING_RESULT.set(real, posted.poll());
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
        direct = false;
        super.onReceive(context, intent, abort);
    }
}
