package welroren.secsignerext;

/** Sends workflow mails. */
public class WorkflowMailer {
}
