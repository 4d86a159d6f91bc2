package com.ralrovo.controller;

import android.content.Context;

/** No-op stand-in for Toast with the same factory methods. */
final class SilentToast {
    /**
     * Every method does nothing, so callers may keep Toast-style calls without any message
     * appearing.
     */
    private SilentToast() {}
    static SilentToast makeText(Context context, CharSequence text, int duration) {
        return new SilentToast();
    }
    static SilentToast makeText(Context context, int resId, int duration) {
        return new SilentToast();
    }
    void show() {}
    void cancel() {}
}
