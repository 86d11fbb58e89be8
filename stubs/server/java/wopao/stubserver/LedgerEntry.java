// Backend stand-in: one row of a member's point or energy log (oldest first in the member's lists).
package wopao.stubserver;

import java.util.List;

final class LedgerEntry {
    int id;
    String description;
    int value;
    int balance;
    long time;

    /** The balance after a log's last row (0 for an empty log). */
    static int balance(List<LedgerEntry> log) {
        return log.isEmpty() ? 0 : log.get(log.size() - 1).balance;
    }
}
