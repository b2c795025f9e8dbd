package com.google.android.gms.internal.base;

import android.graphics.drawable.Drawable;

import androidx.collection.LruCache;

public final class zak extends LruCache<Object, Drawable> {
    public zak() {
        // Caps the cache at 10 entries; once it is full, LruCache drops the least recently used.
        super(10);
    }
}
