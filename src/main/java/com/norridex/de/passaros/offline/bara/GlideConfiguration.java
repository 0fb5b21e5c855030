package com.norridex.de.passaros.offline.bara;

import com.bumptech.glide.d.a;
import com.bumptech.glide.f_2;
import com.bumptech.glide.load.DecodeFormat;

public class GlideConfiguration implements a {

    /**
     * Assigning here replaces whatever decode format the builder held before.
     */
    @Override
    public final void a(f_2 builder) {
        // Apply an ARGB_8888 Bitmap format to all images
        builder.g = DecodeFormat.PREFER_ARGB_8888;
    }

}
