// Stand-in for skin-support's ConstraintLayout inflater (obfuscated, renamed a_2 by the decompiler), registered by MyApplication.
package skin.support.constraint.a;

import skin.support.app.SkinLayoutInflater;

public class a_2 implements SkinLayoutInflater {
}
