package welroren.secsignerext;

/**
 * The action a notification offers its reader: a link to follow or a decision to post.
 */
public interface HelpLink {
}
