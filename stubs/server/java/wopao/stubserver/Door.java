// Backend stand-in: a shop door with its lock; the lock is reached over the unlock WebSocket by its imei.
package wopao.stubserver;

final class Door {
    int id;
    int branch;
    String imei;
}
