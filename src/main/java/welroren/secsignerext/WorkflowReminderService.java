package welroren.secsignerext;

/** Service for workflow reminders. */
public class WorkflowReminderService {
}
