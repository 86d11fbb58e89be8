// Backend stand-in: a sport device of a shop with its live state: maintenance, who runs it (and its
// order), who holds the reservation, and the queue.
package wopao.stubserver;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

final class Device {
    int id;
    int branch;
    String name;
    String categoryText = "";
    String categoryImage = "";
    String categoryIcon = "";
    String mac = "";
    final List<String> photos = new ArrayList<>();
    String description = "";
    String fee = "";
    String attention = "";
    String priceDescription = "";
    BigDecimal feeLower = BigDecimal.ZERO;
    int minutesLower;
    BigDecimal feeOfMinute = BigDecimal.ZERO;

    boolean maintenance;
    int runningBy;
    int runningOrder;
    long runningStart;
    int reservedBy;
    long reserveTime;
    final List<QueueEntry> queue = new ArrayList<>();

    /** 0 free, 1 in use, 2 reserved, 3 maintenance. */
    int status() {
        if (maintenance) {
            return 3;
        }
        if (runningBy != 0) {
            return 1;
        }
        if (reservedBy != 0) {
            return 2;
        }
        return 0;
    }

    QueueEntry queued(int memberId) {
        for (QueueEntry entry : queue) {
            if (entry.memberId == memberId) {
                return entry;
            }
        }
        return null;
    }

    static final class QueueEntry {
        final int memberId;
        final long joinTime;

        QueueEntry(int memberId, long joinTime) {
            this.memberId = memberId;
            this.joinTime = joinTime;
        }
    }
}
