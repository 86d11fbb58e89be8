// Backend stand-in, ledger area: the member's energy log and points (credits) log, newest first, paged.
package wopao.stubserver;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

final class LedgerApi implements Api {

    @Override
    public void register(Router router) {
        router.add("api/member/energy/log/", req -> log(req, req.member().energyLog));
        router.add("api/member/point/log/", req -> log(req, req.member().pointLog));
    }

    private Reply log(Request req, List<LedgerEntry> log) {
        List<LedgerEntry> newestFirst = new ArrayList<>(log);
        Collections.reverse(newestFirst);
        return Reply.ok(Views.rows(Views.page(newestFirst, req.page()), Views::ledger));
    }
}
