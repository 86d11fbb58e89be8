// Stand-in for skin-support's CardView inflater, registered by MyApplication.
package skin.support.app;

public class SkinCardViewInflater implements SkinLayoutInflater {
}
