// Stand-in for the PermissionsDispatcher runtime's PermissionRequest under its obfuscated name
// (a, renamed a_2 by the decompiler); implemented with a(), passed where a PermissionRequest is expected.
package permissions.dispatcher;

public interface a_2 extends PermissionRequest {
}
