package io.fabric.sdk.android;

/*
 * Stand-in for Fabric, the crash-report service's SDK, which no registry serves and which is not
 * rebuilt here: starting it with its kits does nothing.
 */

import android.content.Context;

public class Fabric {

    /**
     * Kits are ignored in this stub, unlike Fabric, which starts them.
     */
    public static Fabric with(Context context, Object... kits) {
        return new Fabric();
    }
}
