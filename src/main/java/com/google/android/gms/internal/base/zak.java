package com.google.android.gms.internal.base;

import android.graphics.drawable.Drawable;

import unnamed.BoundedCache;

public final class zak extends BoundedCache<Object, Drawable> {
    public zak() {
        // Caps the cache at 10 entries; what is dropped once it is full is decided by
        // BoundedCache.
        super(10);
    }
}
