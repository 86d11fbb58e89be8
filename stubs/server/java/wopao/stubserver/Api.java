// Backend stand-in: one area of endpoints (accounts, shops, orders, ...). Each area registers its
// paths in register(); StubServer.areas() lists the areas, one line each.
package wopao.stubserver;

interface Api {
    void register(Router router);
}
