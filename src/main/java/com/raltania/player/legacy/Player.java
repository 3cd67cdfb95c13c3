package com.raltania.player.legacy;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.SurfaceHolder;

import io.reactivex.rxjava3.core.Observable;

/**
 * Interface for opening sessions on a video player.
 */
public interface Player {

    /**
     * Opening may be asynchronous; callers get the session from the returned Observable rather
     * than at once.
     */
    Observable<? extends PlayerSession> open(
            Context context,
            SurfaceHolder surfaceHolder,
            DisplayMetrics displayMetrics);
}
