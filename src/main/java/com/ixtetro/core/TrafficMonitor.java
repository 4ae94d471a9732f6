package com.ixtetro.core;

import androidx.lifecycle.MutableLiveData;

import internal.main.vpn.SpeedSample;

/**
 * Samples the VPN's traffic (design.md §2). Only the member the speed card reads: the latest
 * download and upload speed, which the monitor's tick posts while the VPN runs.
 */
public class TrafficMonitor {
    public static final MutableLiveData<SpeedSample> speed = new MutableLiveData<>();
}
