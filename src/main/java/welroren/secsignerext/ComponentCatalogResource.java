/*
 * Builds a dashboard page by joining a fixed series of HTML pattern files into one StringBuilder.
 * GET stores nothing in responseData, and render() does not read it, so the page depends only on
 * those files. POST and DELETE always fail with methodNotAllowed(). Which sessions may reach the
 * page is set by getAllowedSessionTypes().
 */
package welroren.secsignerext;

import java.sql.Connection;
import java.util.Set;

/**
 * Page that shows the UI pattern templates. GET only, with no data and no placeholder filling.
 */
public class ComponentCatalogResource extends LoginStepBase {
    /**
     * Leaves responseData as it is, because render() builds the page without it.
     */
    @Override
    protected void doGet(RequestContext ac, Connection connection) {
        // nothing to do
    }

    /**
     * POST and DELETE both throw the exception built by methodNotAllowed(), so no change can be
     * made through this resource.
     */
    @Override
    protected void doPost(RequestContext ac, Connection connection) throws WorkflowException {
        throw methodNotAllowed();
    }

    @Override
    protected void doDelete(RequestContext ac, Connection connection) throws WorkflowException {
        throw methodNotAllowed();
    }

    /**
     * The first loaded pattern is the builder that all later patterns are appended to and that is
     * returned.
     */
    @Override
    public StringBuilder render() {
        // The templates are appended in this order, so this order is their order on the page. One
        // of them comes from the signature portal folder, not the pattern folder.
        StringBuilder template = loadPattern("pattern/pattern_componentcatalog.html");
        template.append(loadPattern("signatureportal/signatureportal_signature_spconfig.html"));
        template.append(loadPattern("pattern/pattern_componentcatalog_formbuildercanvas.html"));
        template.append(loadPattern("pattern/pattern_componentcatalog_dialog.html"));
        template.append(loadPattern("pattern/pattern_componentcatalog_busyspinner.html"));
        template.append(loadPattern("pattern/pattern_componentcatalog_collapsible.html"));
        template.append(loadPattern("pattern/pattern_componentcatalog_dynamic_rows.html"));
        template.append(loadPattern("pattern/pattern_componentcatalog_inputhelper.html"));
        template.append(loadPattern("pattern/pattern_componentcatalog_filterui.html"));
        template.append(loadPattern("pattern/pattern_componentcatalog_inputlookup.html"));
        template.append(loadPattern("pattern/pattern_componentcatalog_sortablelist.html"));
        template.append(loadPattern("pattern/pattern_componentcatalog_annotation.html"));
        template.append(loadPattern("pattern/pattern_componentcatalog_header_search.html"));
        template.append(loadPattern("pattern/pattern_componentcatalog_draggable.html"));
        template.append(loadPattern("pattern/pattern_componentcatalog_notification.html"));
        template.append(loadPattern("pattern/pattern_componentcatalog_modal.html"));
        template.append(loadPattern("pattern/pattern_componentcatalog_content_elements.html"));
        template.append(loadPattern("pattern/pattern_componentcatalog_tabcontainer.html"));
        template.append(loadPattern("pattern/pattern_componentcatalog_docviewer.html"));
        template.append(loadPattern("pattern/pattern_componentcatalog_datetimepicker.html"));
        // render() itself replaces no tokens, unlike the other renderers in this package.
        return template;
    }

    @Override
    protected Set<Integer> getAllowedSessionTypes() {
        // This is the same dashboard session type set that the neighbouring resources return.
        return DASHBOARD_SESSION_TYPES;
    }

}
