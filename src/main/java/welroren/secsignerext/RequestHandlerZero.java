/*
 * Declares no members of its own and inherits every method from RequestHandlerBase.
 */
package welroren.secsignerext;

public class RequestHandlerZero extends RequestHandlerBase {
}
