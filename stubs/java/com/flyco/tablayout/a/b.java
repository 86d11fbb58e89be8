// Stand-in for FlycoTabLayout's OnTabSelectListener under its obfuscated name a.b:
// a(position) = tab selected, b(position) = tab reselected.
package com.flyco.tablayout.a;

public interface b {
    void a(int position);

    void b(int position);
}
