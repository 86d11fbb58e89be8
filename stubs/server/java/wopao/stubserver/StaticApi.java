// Backend stand-in, static files: what the answers name under static/ and media/ (pictures, album
// videos, the update package). Uploaded files kept in the state are served as uploaded; others are generated.
package wopao.stubserver;

final class StaticApi implements Api {

    @Override
    public void register(Router router) {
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
        if (lower.endsWith(".mp4")) {
            return Reply.bytes("video/mp4", Images.video(req.path));
        }
        if (lower.endsWith(".png") || lower.endsWith(".jpg") || lower.endsWith(".jpeg") || lower.endsWith(".gif")) {
            return Reply.bytes("image/png", Images.placeholder(req.path));
        }
        return Reply.notFound();
    }

    /** The type of an uploaded picture. */
    private static String contentType(String path) {
        String lower = path.toLowerCase();
        if (lower.endsWith(".jpg") || lower.endsWith(".jpeg")) {
            return "image/jpeg";
        }
        if (lower.endsWith(".png")) {
            return "image/png";
        }
        return "application/octet-stream";
    }
}
