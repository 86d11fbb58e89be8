// Backend stand-in, ledger area: the member's energy log and points (credits) log, newest first, paged;
// the energy cards on sale; points exchanged for energy, one for one.
package wopao.stubserver;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

final class LedgerApi implements Api {

    @Override
    public void register(Router router) {
        router.add("api/member/energy/log/", req -> log(req, req.member().energyLog));
        router.add("api/member/point/log/", req -> log(req, req.member().pointLog));
        router.add("api/member/energy/card/", req -> {
            req.member();
            return Reply.ok(req.state.energyCards);
        });
        router.add("api/member/point/to/energy/", req -> pointToEnergy(req));
    }

    private Reply pointToEnergy(Request req) {
        Member member = req.member();
        int energy = req.requireInt("energy");
        if (energy <= 0) {
            return Reply.error("请选择兑换的积分");
        }
        if (energy > LedgerEntry.balance(member.pointLog)) {
            return Reply.error("积分不足");
        }
        req.state.addLedger(member.pointLog, "积分兑换能量", -energy, req.state.now());
        req.state.addLedger(member.energyLog, "积分兑换能量", energy, req.state.now());
        return Reply.ok(true);
    }

    private Reply log(Request req, List<LedgerEntry> log) {
        List<LedgerEntry> newestFirst = new ArrayList<>(log);
        Collections.reverse(newestFirst);
        return Reply.ok(Views.rows(Views.page(newestFirst, req.page()), Views::ledger));
    }
}
