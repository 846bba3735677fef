/*
 * A tap on the tile opens MainActivity with the QUICK_RECEIVE action and collapses the
 * notification shade.
 */
package com.dordelia.dordelia_share;

import android.content.Intent;
import android.service.quicksettings.TileService;

// Quick-settings tile: a tap opens MainActivity ready to receive.
public final class DordeliaQuickSettingsTileService extends TileService {
    @Override
    public final void onClick() {
        super.onClick();
        Intent intent = new Intent(this, MainActivity.class);
        intent.setAction("com.dordelia.share.action.QUICK_RECEIVE");
        // NEW_TASK is required because a service has no task of its own; SINGLE_TOP lets a
        // MainActivity already on top receive the intent through onNewIntent.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivityAndCollapse(intent);
    }
}
