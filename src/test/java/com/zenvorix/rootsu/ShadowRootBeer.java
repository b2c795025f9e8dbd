package com.zenvorix.rootsu;

import com.scottyab.rootbeer.RootBeer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** Fakes what RootBeer reads from the host about su: a device with or without it. */
@Implements(RootBeer.class)
public class ShadowRootBeer {
    static boolean suInstalled;

    @Implementation
    public boolean checkForBinary(String filename) {
        return suInstalled && filename.equals("su");
    }

    @Implementation
    public boolean checkSuExists() {
        return suInstalled;
    }
}
