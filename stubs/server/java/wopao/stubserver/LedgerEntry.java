// Backend stand-in: one row of a member's point or energy log (oldest first in the member's lists).
package wopao.stubserver;

final class LedgerEntry {
    int id;
    String description;
    int value;
    int balance;
    long time;
}
