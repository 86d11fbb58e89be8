// Backend stand-in: routes a normalised path ("api/auth/", no leading slash) to its handler;
// exact paths first, then the longest registered prefix (for static files and paths with ids).
package wopao.stubserver;

import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

final class Router {

    private final Map<String, Handler> exact = new HashMap<>();
    private final TreeMap<String, Handler> prefixes = new TreeMap<>();

    void add(String path, Handler handler) {
        if (exact.put(path, handler) != null) {
            throw new IllegalStateException("path registered twice: " + path);
        }
    }

    void prefix(String prefix, Handler handler) {
        if (prefixes.put(prefix, handler) != null) {
            throw new IllegalStateException("prefix registered twice: " + prefix);
        }
    }

    Handler find(String path) {
        Handler handler = exact.get(path);
        if (handler == null && !path.endsWith("/")) {
            handler = exact.get(path + "/");
        }
        if (handler != null) {
            return handler;
        }
        String best = null;
        for (String prefix : prefixes.keySet()) {
            if (path.startsWith(prefix) && (best == null || prefix.length() > best.length())) {
                best = prefix;
            }
        }
        return best == null ? null : prefixes.get(best);
    }

    Reply dispatch(Request req) throws Exception {
        Handler handler = find(req.path);
        if (handler == null) {
            return Reply.notFound();
        }
        try {
            return handler.handle(req);
        } catch (Reply.Halt halt) {
            return halt.reply;
        }
    }
}
