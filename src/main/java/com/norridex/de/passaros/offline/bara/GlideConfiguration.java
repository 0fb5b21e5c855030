package com.norridex.de.passaros.offline.bara;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.module.GlideModule;

public class GlideConfiguration implements GlideModule {

    /**
     * Setting it here replaces whatever decode format the builder held before.
     */
    @Override
    public final void applyOptions(Context context, GlideBuilder builder) {
        // Apply an ARGB_8888 Bitmap format to all images
        builder.setDecodeFormat(DecodeFormat.PREFER_ARGB_8888);
    }

    @Override
    public void registerComponents(Context context, Glide glide) {
    }

}
