/*
 * Keeps a Quick Settings tile in step with the VPN and opens MainActivity when the tile is tapped.
 * While the tile is listening, a ProxyStateListener broadcast receiver switches it between active
 * and inactive. onStartListening first sets the state from whether SurfboardVpnService.instance
 * exists, so the tile is right even before any broadcast arrives, and only then registers the
 * receiver; onStopListening unregisters it.
 */
package com.ixtetro;

import android.content.Context;
import android.content.Intent;
import android.service.quicksettings.Tile;
import android.service.quicksettings.TileService;

import com.ixtetro.activity.MainActivity;

import com.ixtetro.core.event.ProxyStateListener;

public class SurfboardTileService extends TileService {

    public ProxyStateListener stateReceiver = new ProxyStateListener() {
        @Override
        public void onVpnConnected(Context context) {
            // getQsTile can return null when no tile is bound, and then the update is skipped.
            Tile tile = getQsTile();
            if (tile != null) {
                tile.setState(Tile.STATE_ACTIVE);
                tile.updateTile();
            }
        }

        @Override
        public void onVpnDisconnected(Context context) {
            Tile tile = getQsTile();
            if (tile != null) {
                tile.setState(Tile.STATE_INACTIVE);
                tile.updateTile();
            }
        }
    };

    @Override
    public void onTileAdded() {
        super.onTileAdded();
    }

    @Override
    public void onTileRemoved() {
        super.onTileRemoved();
    }

    @Override
    public void onStartListening() {
        super.onStartListening();
        if (SurfboardVpnService.instance != null) {
            stateReceiver.onVpnConnected(getApplicationContext());
        } else {
            stateReceiver.onVpnDisconnected(getApplicationContext());
        }
        registerReceiver(stateReceiver, ProxyStateListener.INTENT_FILTER);
    }

    @Override
    public void onStopListening() {
        try {
            // Unregistering a receiver that is not registered throws IllegalArgumentException; it
            // is caught and logged so super.onStopListening still runs.
            unregisterReceiver(stateReceiver);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
        super.onStopListening();
    }

    @Override
    public void onClick() {
        super.onClick();
        // FLAG_ACTIVITY_NEW_TASK is needed because the activity is started from a service, and
        // startActivityAndCollapse also closes the notification shade.
        Intent intent = MainActivity.launch(this)
                .addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivityAndCollapse(intent);
    }
}
