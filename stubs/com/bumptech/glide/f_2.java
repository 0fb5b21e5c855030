// Stand-in for the image loader's builder under its shrunk name: g is the decode format that the
// loader's bitmaps use, handed on to the real library's DecodeFormat.
package com.bumptech.glide;

import com.bumptech.glide.load.DecodeFormat;

public class f_2 {

    public DecodeFormat g = DecodeFormat.DEFAULT;
}
