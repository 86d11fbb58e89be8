// Stand-in for the PermissionsDispatcher runtime's PermissionRequest: the pending request a
// rationale hands on. The app implements it under its real method name proceed() and, through the
// obfuscated a_2, under a(), and calls both names; each defaults to the other, so an implementer
// overrides one of them.
package permissions.dispatcher;

public interface PermissionRequest {

    default void proceed() {
        a();
    }

    default void a() {
        proceed();
    }
}
