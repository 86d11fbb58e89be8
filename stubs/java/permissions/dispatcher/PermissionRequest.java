// Stand-in for the PermissionsDispatcher runtime's PermissionRequest: the pending request a
// rationale hands on.
package permissions.dispatcher;

public interface PermissionRequest {

    void proceed();
}
