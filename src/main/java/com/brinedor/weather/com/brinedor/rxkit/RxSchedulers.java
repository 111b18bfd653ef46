/*
 * Offers one shared scheduler that posts each task to a Handler on the main looper, so work
 * scheduled on it runs on the UI thread.
 */
package com.brinedor.weather.com.brinedor.rxkit;

import android.os.Handler;
import android.os.Looper;

import rx.Scheduler;
import rx.schedulers.Schedulers;

public final class RxSchedulers {

    private static final Handler MAIN_HANDLER = new Handler(Looper.getMainLooper());
    private static final Scheduler MAIN_SCHEDULER = Schedulers.from(MAIN_HANDLER::post);

    private RxSchedulers() {
    }

    /**
     * Runs work on the main looper.
     */
    public static Scheduler mainScheduler() {
        return MAIN_SCHEDULER;
    }
}
