/*
 * Serves the archived-workflow page for portal sessions. Every GET first needs the archive view
 * permission, and then the path and parameters pick one action. With no path segments nothing is
 * loaded. A Download request with two segments replaces the model by a map holding the download of
 * one archive. A List request replaces the model by details, filter values or archived workflows
 * from the archive filter builder. render frames whichever of the lists "workflows", "steps" and
 * "documents" the model holds, and POST and DELETE are refused.
 */
package welroren.secsignerext;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import welroren.archive.bo.ArchPortfolio;

/**
 * This controller handles the page for showing the archived portfolios/workflows.
 */
public class WorkflowArchivePage extends AbstractWorkflowPortfolioPreparer {


  @Override
  protected Set<Integer> getAllowedSessionTypes() {
    return PORTAL_SESSION_TYPES;
  }

  @Override
  protected void doGet(RequestContext context, Connection con) throws SQLException, ServiceException, WorkflowException {

    // Checked before any branch, so even the bare page needs the view right.
    requirePermission("welroren.secsignid.rest.signatureportal.v1.SPArchive.Portfolio.viewPortfolioArchive");

    if (getPathSegmentCount() == 0) {
      return;
    } else if (hasParameter("Download")) {
      // A download needs exactly two path segments; the archive id is the second, so for segments
      // [x, 42] the archive 42 is fetched.
      if (getPathSegmentCount() == 2) {
        // The model is replaced, not merged, so render finds none of its list keys here.
        responseData = buildDownloadMap(getPathSegmentAsLong(1), context, con);
      } else {
        throw unknownEndpoint();
      }
    } else if (hasPathSegment("List")) {
      ArchiveFilterBuilder archiveService = ServiceLocator.getInstance().getArchiveFilterBuilder();
      // The first present parameter wins: steps before filterValues before workflows.
      if (hasParameter("steps")) {
        // A steps request takes its portfolio id from the workflows parameter.
        responseData = archiveService.getPortfolioDetails(getLongParameter("workflows"), getOrgId(), getLocale(), context);
        return;
      } else if (hasParameter("filterValues")) {
        responseData = archiveService.getPortfolioFilters(getOrgId(), getLocale(), context, con);
      } else if (hasParameter("workflows")) {
        // All request parameters are handed on as the search criteria.
        responseData = archiveService.getArchivedWorkflows(getParameters(), getOrgId(), getLocale(), context, con);
      } else {
        throw unknownEndpoint();
      }
    } else {
      throw unknownEndpoint();
    }
  }

  @Override
  public StringBuilder render() {
    StringBuilder page = loadPattern("pattern/pattern_workflow_archive.html");
    // a list request's rows follow the search: the archived workflows, or one's steps and documents
    page.append(renderRows("workflows", "workflow_archive"));
    page.append(renderRows("steps", "workflow_archive_steps"));
    page.append(renderRows("documents", "workflow_archive_documents"));
    return page;
  }

  /**
   * The rows of the list under the key, each filled into "pattern/pattern_&lt;name&gt;_listitem.html"
   * (values HTML-escaped, lists joined by commas) and framed as a list view; nothing without the list.
   */
  private StringBuilder renderRows(String key, String name) {
    if (!(responseData.get(key) instanceof List)) {
      return new StringBuilder();
    }
    StringBuilder list = openListView(name);
    // The item pattern is loaded once; each row fills a copy, so the template keeps its tokens.
    StringBuilder item = loadPattern("pattern/pattern_" + name + "_listitem.html");
    for (Object row : (List<?>) responseData.get(key)) {
      // Each row must be a Map; field f becomes token %f%, a list value is joined, e.g. [a, b]
      // gives "a, b", and null gives an empty string.
      Map<String, String> tokens = new HashMap<String, String>();
      ((Map<?, ?>) row).forEach((field, value) -> tokens.put("%" + field + "%", value instanceof List
          ? ((List<?>) value).stream().map(String::valueOf).collect(Collectors.joining(", ")) : value == null ? "" : value.toString()));
      list.append(StringUtils.replaceTokens(new StringBuilder(item), tokens, true));
    }
    return list.append(loadPattern("pattern/pattern_listview_end.html"));
  }

  @Override
  protected void doPost(RequestContext context, Connection con) throws SQLException, ServiceException, WorkflowException {
    throw methodNotAllowed();
  }

  @Override
  protected void doDelete(RequestContext context, Connection con) throws WorkflowException {
    throw methodNotAllowed();
  }

  /**
   * Method for building the download request object.
   * 
   * @param id the ArchPortfolio entity ID
   * @return the map with the download object
   * @throws WorkflowException if something goes wrong
   * @throws SQLException if communication with database throws an error
   */
  private final Map<String, Object> buildDownloadMap(Long id, RequestContext context, Connection con) throws WorkflowException, SQLException {

    Map<String, Object> result = new HashMap<String, Object>();

    ArchPortfolioTable table = new ArchPortfolioTable(context, getDatabase());
    ArchPortfolio archPortfolio = null;

    try {
      // A database error is only logged, so it ends in the not-found error below like a missing
      // archive.
      archPortfolio = table.findArchive(id, getOrgId(), con);
    } catch (SQLException e) {
      Logger.error(e, "Cannot get ArchPortfolio with ID " + id);
    }

    if (archPortfolio == null) {
      throw notFound("ArchPortfolio", (Object) id);
    }

    // The organisation's workflow configuration gives the default; a request parameter overrides
    // it, and Boolean.parseBoolean turns anything but "true" in any case into false.
    boolean replaceUnsafeChars = ServiceLocator.getInstance().getWorkflowConfigService().getWorkflowConf(getOrgId()).checkReplaceUnsafeCharsInDocName();
    if (hasParameter("ReplaceUnsafeFilenameChars")) {
      replaceUnsafeChars = Boolean.parseBoolean(getParameter("ReplaceUnsafeFilenameChars"));
    } else if (hasParameter(
            "replaceunsafefilenamechars",
            "replaceUnsafeFilenameChars",
            "ReplaceUnsafeFilenameChars")) {
      replaceUnsafeChars = Boolean.parseBoolean(getParameter(
              "replaceunsafefilenamechars",
              "replaceUnsafeFilenameChars",
              "ReplaceUnsafeFilenameChars"));
    }

    // The download is built before the fetch count changes, so a failure here leaves the count
    // untouched.
    UploadedFile download = ArchiveDownloader.createDownload(archPortfolio, replaceUnsafeChars, context, con);
    Boolean updateFetchCount = getBooleanParameter("updateFetchCount");

    // The count is updated unless updateFetchCount is given as false; a missing parameter counts
    // as yes.
    if (updateFetchCount == null || updateFetchCount) {
      archPortfolio.setFetchUserId(getUserId().getId());
      // A null count starts at 1; otherwise it grows by one, 3 becoming 4.
      archPortfolio.setFetchCount(archPortfolio.getFetchCount() == null ? 1 : archPortfolio.getFetchCount() + 1);
      try {
        // A failed save is only logged; the download is returned anyway.
        table.save(archPortfolio, con);
      } catch (ValidationException | ServiceException | SQLException e) {
        Logger.error(e, "Cannot update fetch count of ArchPortfolio with ID " + archPortfolio.getId());
      }
    }

    result.put("download", download);
    return result;
  }

}
