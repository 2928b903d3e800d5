package welroren.secsignerext;

import java.sql.Connection;
import java.util.Set;

/**
 * Page that shows the UI pattern templates. GET only, with no data and no placeholder filling.
 */
public class ComponentCatalogResource extends LoginStepBase {
    @Override
    protected void get(RequestContext ac, Connection connection) {
        // nothing to do
    }

    @Override
    protected void post(RequestContext ac, Connection connection) throws WorkflowException {
        throw notAllowed();
    }

    @Override
    protected void delete(RequestContext ac, Connection connection) throws WorkflowException {
        throw notAllowed();
    }

    @Override
    public StringBuilder render() {
        // The templates are appended in this order, so this order is their order on the page. One
        // of them comes from the signature portal folder, not the pattern folder.
        StringBuilder template = loadTemplate("pattern/pattern_componentcatalog.html");
        template.append(loadTemplate("signatureportal/signatureportal_signature_spconfig.html"));
        template.append(loadTemplate("pattern/pattern_componentcatalog_formbuildercanvas.html"));
        template.append(loadTemplate("pattern/pattern_componentcatalog_dialog.html"));
        template.append(loadTemplate("pattern/pattern_componentcatalog_busyspinner.html"));
        template.append(loadTemplate("pattern/pattern_componentcatalog_collapsible.html"));
        template.append(loadTemplate("pattern/pattern_componentcatalog_dynamic_rows.html"));
        template.append(loadTemplate("pattern/pattern_componentcatalog_inputhelper.html"));
        template.append(loadTemplate("pattern/pattern_componentcatalog_filterui.html"));
        template.append(loadTemplate("pattern/pattern_componentcatalog_inputlookup.html"));
        template.append(loadTemplate("pattern/pattern_componentcatalog_sortablelist.html"));
        template.append(loadTemplate("pattern/pattern_componentcatalog_annotation.html"));
        template.append(loadTemplate("pattern/pattern_componentcatalog_header_search.html"));
        template.append(loadTemplate("pattern/pattern_componentcatalog_draggable.html"));
        template.append(loadTemplate("pattern/pattern_componentcatalog_notification.html"));
        template.append(loadTemplate("pattern/pattern_componentcatalog_modal.html"));
        template.append(loadTemplate("pattern/pattern_componentcatalog_content_elements.html"));
        template.append(loadTemplate("pattern/pattern_componentcatalog_tabcontainer.html"));
        template.append(loadTemplate("pattern/pattern_componentcatalog_docviewer.html"));
        template.append(loadTemplate("pattern/pattern_componentcatalog_datetimepicker.html"));
        return template;
    }

    @Override
    protected Set<Integer> getAllowedActions() {
        return ACTIONS_GET;
    }

}
