// Backend stand-in: a sport device of a shop with its live state: maintenance, the order of who runs
// it, who holds the reservation, and the queue.
package wopao.stubserver;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

final class Device {
    int id;
    int branch;
    String name;
    String categoryText;
    String categoryImage;
    String categoryIcon;
    String mac;
    final List<String> photos = new ArrayList<>();
    String description;
    String fee;
    String attention;
    String priceDescription;
    BigDecimal feeLower;
    int minutesLower;
    BigDecimal feeOfMinute;

    boolean maintenance;
    /** The DEVICE order of the session running on it; null when none runs. */
    Order running;
    int reservedBy;
    long reserveTime;
    final List<QueueEntry> queue = new ArrayList<>();

    /** 0 free, 1 in use, 2 reserved, 3 maintenance. */
    int status() {
        if (maintenance) {
            return 3;
        }
        if (running != null) {
            return 1;
        }
        if (reservedBy != 0) {
            return 2;
        }
        return 0;
    }

    /** The member id running the device; 0 when none runs. */
    int runningBy() {
        return running == null ? 0 : running.memberId;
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
