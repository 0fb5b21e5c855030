// Stand-in for the event bus under its shrunk name: the application keeps the shared bus
// instance, a, that nothing else posts to here.
package com.squareup.a;

public class a {

    public static final a a = new a();
}
