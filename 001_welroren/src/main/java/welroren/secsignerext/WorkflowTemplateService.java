package welroren.secsignerext;

/** Service for workflow templates. */
public class WorkflowTemplateService {
}
