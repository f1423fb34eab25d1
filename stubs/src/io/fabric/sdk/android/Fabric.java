// Stand-in for Fabric's Fabric: with() keeps the kits it is given; there is no Fabric service behind it.
package io.fabric.sdk.android;

import android.content.Context;

import java.util.Arrays;
import java.util.List;

public class Fabric {

    private static Fabric singleton;

    private final List<Kit> kits;

    private Fabric(Kit[] kits) {
        this.kits = Arrays.asList(kits);
    }

    public static Fabric with(Context context, Kit... kits) {
        // Replaced on each call; Fabric keeps the first.
        singleton = new Fabric(kits);
        return singleton;
    }
}
