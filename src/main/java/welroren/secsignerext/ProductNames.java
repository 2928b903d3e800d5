package welroren.secsignerext;

/** The names of the products. */
public class ProductNames {
}
