/*
 * Glide's app-level module hook; registerComponents adds nothing to the registry, so Glide's
 * default components are used unchanged.
 */
package com.raltania.tablo;

import android.content.Context;

import androidx.annotation.NonNull;

import com.bumptech.glide.Glide;
import com.bumptech.glide.Registry;
import com.bumptech.glide.module.AppGlideModule;

public class ApplicationGlideModule extends AppGlideModule {
    @Override
    public void registerComponents(@NonNull Context context, @NonNull Glide glide,
                                   @NonNull Registry registry) {
    }
}
