// Backend stand-in: a member's visit to a shop, opened by going in through its door and closed (with
// its SERVICE order) by going out.
package wopao.stubserver;

final class Visit {
    int id;
    int memberId;
    int branch;
    long startTime;
}
