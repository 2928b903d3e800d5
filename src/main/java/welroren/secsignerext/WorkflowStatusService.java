package welroren.secsignerext;

/** Service for the status of workflows. */
public class WorkflowStatusService {
}
