// Part of the stand-in for EventBus's Android library (see android/AndroidComponentsImpl): delivers
// ThreadMode.MAIN events posted off the main thread through the main looper, in order.
package org.greenrobot.eventbus;

import android.os.Handler;
import android.os.Looper;

public final class MainLooperPoster implements Poster {
    private final EventBus eventBus;

    public MainLooperPoster(EventBus eventBus) {
        this.eventBus = eventBus;
    }

    @Override
    public void enqueue(Subscription subscription, Object event) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (subscription.active) eventBus.invokeSubscriber(subscription, event);
        });
    }
}
