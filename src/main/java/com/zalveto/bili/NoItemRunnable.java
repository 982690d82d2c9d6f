package com.zalveto.bili;

import android.widget.Toast;

/**
 * Dismisses dialog 3 when track info can't be fetched.
 */
final class NoItemRunnable implements Runnable
{
    final Audio465196 outer;
    
    NoItemRunnable(final Audio465196 activity) {
        this.outer = activity;
    }
    
    @Override
    public final void run() {
        this.outer.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG.
        Toast.makeText(this.outer, R.string.unable_to_get_track_info, 1).show();
    }
}
