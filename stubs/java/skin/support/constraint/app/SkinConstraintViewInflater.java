// Stand-in for skin-support's ConstraintLayout inflater, registered by MyApplication.
package skin.support.constraint.app;

import skin.support.app.SkinLayoutInflater;

public class SkinConstraintViewInflater implements SkinLayoutInflater {
}
