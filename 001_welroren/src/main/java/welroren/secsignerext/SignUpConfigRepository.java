package welroren.secsignerext;

/** Repository of the sign-up configurations. */
public class SignUpConfigRepository {
}
