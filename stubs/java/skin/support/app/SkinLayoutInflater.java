// Stand-in for skin-support's layout-inflater type: the common type of the inflaters the app
// registers with the skin manager. There are no skin packages here, so an inflater carries nothing.
package skin.support.app;

public interface SkinLayoutInflater {
}
