// Stand-in for the image loader's module interface under its shrunk name: a() receives the
// builder to configure.
package com.bumptech.glide.d;

import com.bumptech.glide.f_2;

public interface a {

    void a(f_2 builder);
}
