// Backend stand-in, static files: what the answers name under static/ and media/ (pictures, the update
// package). Uploaded files kept in the state are served as uploaded; other pictures are generated.
package wopao.stubserver;

final class StaticApi implements Api {

    @Override
    public void register(StubServer server, Router router) {
        router.prefix("static/", req -> file(req));
        router.prefix("media/", req -> file(req));
    }

    private Reply file(Request req) {
        byte[] uploaded = req.state.files.get(req.path);
        if (uploaded != null) {
            return Reply.bytes(contentType(req.path), uploaded);
        }
        String lower = req.path.toLowerCase();
        if (lower.endsWith(".apk")) {
            String name = req.path.substring(req.path.lastIndexOf('/') + 1);
            return Reply.bytes("application/vnd.android.package-archive", Images.updatePackage(name));
        }
        if (lower.endsWith(".png") || lower.endsWith(".jpg") || lower.endsWith(".jpeg") || lower.endsWith(".gif")) {
            return Reply.bytes("image/png", Images.placeholder(req.path));
        }
        return Reply.notFound();
    }

    private static String contentType(String path) {
        String lower = path.toLowerCase();
        if (lower.endsWith(".jpg") || lower.endsWith(".jpeg")) {
            return "image/jpeg";
        }
        if (lower.endsWith(".png")) {
            return "image/png";
        }
        if (lower.endsWith(".mp4")) {
            return "video/mp4";
        }
        return "application/octet-stream";
    }
}
