package com.welronor.com;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;

public class GlideConfiguration implements com.bumptech.glide.d.a_2 {
    @Override
    public final void a(GlideBuilder builder) {
        // Asks for PREFER_ARGB_8888 decoding, which uses 32 bits per pixel.
        builder.g = DecodeFormat.PREFER_ARGB_8888;
    }

}
