/*
 * Two API versions, V1 and V2, as a plain enum holding no data.
 */
package welroren.secsignerext;

public enum ApiVersion {
    V1,
    V2
}
