/*
 * Each run reads the global byte counters, turns their change since the previous run into
 * bytes-per-second speeds, posts them as a SpeedSample and broadcasts them with the totals, then
 * reposts itself a second later on its handler; clearing running ends the loop at the next run.
 */
package com.ixtetro.core;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import androidx.lifecycle.MutableLiveData;

import com.ixtetro.core.event.ProxyStateListener;

import internal.main.vpn.SpeedSample;

/**
 * Samples {@link TrafficCounter} once a second while running: publishes the speed and broadcasts
 * the traffic update. Started by posting it to {@link #handler} with {@link #running} set.
 */
public class TrafficMonitor implements Runnable {
    public static final MutableLiveData<SpeedSample> speed = new MutableLiveData<>();

    public volatile boolean running;
    public final Handler handler;
    private long lastTx;
    private long lastRx;
    private long lastTime;

    public TrafficMonitor(Looper looper) {
        handler = new Handler(looper);
    }

    @Override
    public void run() {
        if (!running) {
            return;
        }
        long now = SystemClock.elapsedRealtime();
        long tx = TrafficCounter.globalTx;
        long rx = TrafficCounter.globalRx;
        long up = 0;
        long down = 0;
        // The first run (lastTime still 0) reports zero speeds. For example, 5000 more bytes over
        // 1250 ms gives 5000*1000/1250 = 4000 bytes per second, and a counter that went down
        // counts as 0.
        if (lastTime != 0 && now > lastTime) {
            up = Math.max(0, tx - lastTx) * 1000 / (now - lastTime);
            down = Math.max(0, rx - lastRx) * 1000 / (now - lastTime);
        }
        lastTx = tx;
        lastRx = rx;
        lastTime = now;
        speed.postValue(new SpeedSample(down, up));
        ProxyStateListener.notifyTrafficUpdate(up, down, tx, rx);
        handler.postDelayed(this, 1000);
    }
}
