/*
 * Removes the activity's dialog 3, then shows the unable_to_get_track_info text as a long toast in
 * that activity.
 */
package com.zalveto.bili;

import android.widget.Toast;

/**
 * Dismisses dialog 3 when track info can't be fetched.
 */
final class NoItemRunnable implements Runnable
{
    final Audio465196 activity;
    
    NoItemRunnable(final Audio465196 activity) {
        this.activity = activity;
    }
    
    @Override
    public final void run() {
        // removeDialog also drops the saved dialog, so a later showDialog(3) creates it afresh.
        this.activity.removeDialog(3);
        Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
