/*
 * Empty subclass of RequestHandlerBase that adds no members.
 */
package welroren.secsignerext;

public class ArchiveHandlerBase extends RequestHandlerBase {
}
