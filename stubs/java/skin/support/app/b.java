// Stand-in for skin-support's CardView inflater (obfuscated as skin.support.app.b), registered by MyApplication.
package skin.support.app;

public class b implements SkinLayoutInflater {
}
