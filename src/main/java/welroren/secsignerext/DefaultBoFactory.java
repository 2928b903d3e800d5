package welroren.secsignerext;

/** Factory for business objects filled with default values. */
public class DefaultBoFactory {
}
