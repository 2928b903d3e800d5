/*
 * Archives a workflow portfolio into archive tables and reads archived portfolios back. Archiving
 * happens at most once per org and workflow portfolio: when findPortfolio already finds a record,
 * it only logs. Otherwise it builds one ArchDocument per workflow document, verifying signatures
 * when a verifier is given. It then inserts the ArchPortfolio, adds signer, query-term and
 * document-name filters plus metadata keyed by the new archive ID, and inserts the documents last.
 * Writes go partly through the injected repositories and partly through DaoFactory DAOs on the
 * injected Connection. The state update and most lookups add the V2 API version to their criteria.
 */
package welroren.secsignerext;

import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.SQLException;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import welroren.archive.bo.ArchDocument;
import welroren.archive.bo.ArchFilter;
import welroren.archive.bo.ArchMetadata;
import welroren.archive.bo.ArchPortfolio;
import welroren.user.bo.IdProfile;
import welroren.workflow.bo.WflPfStepSigner;
import welroren.workflow.bo.WorkflDocument;
import welroren.workflow.bo.WorkflPortfolio;
import welroren.workflow.bo.WorkflowConf;
import welroren.workflow.bo.WorkflowTemplate;

@ScopedBinding(module = ModuleType.SIGNATURE_PORTAL, scope = ScopeType.REQUEST)
public class PortfolioArchiver {

  @Injected
  private ArchPortfolioRepository portfolioDao;
  @Injected
  private ArchFilterRepository filterDao;
  @Injected
  private ArchMetadataRepository metadataDao;
  @Injected
  private WorkflowConfigService2 configLoader;
  /**
   * Passed to every DaoFactory DAO call in this class; the injected repositories are called
   * without it.
   */
  @Injected
  private Connection connection;

  
  
  /**
   * Passes the archive ID and the V2 API version as match criteria and only the new state ID as
   * the value to set.
   */
  public void setPortfolioState(@NotNull Long archivedPortfolioId, @NotNull PortfolioState portfolioState) throws ServiceException {
    Objects.requireNonNull(archivedPortfolioId, "Archived portfolio ID cannot be null.");
    Objects.requireNonNull(portfolioState, "Portfolio state cannot be null.");

    
    ArchPortfolio whereParams = new ArchPortfolio();
    whereParams.setId(archivedPortfolioId);
    whereParams.setApiVersion(ApiVersion.V2.name());
    
    ArchPortfolio toSet = new ArchPortfolio();
    toSet.setState(portfolioState.getStateId());

    try {
      portfolioDao.update(whereParams, toSet);
    } catch (SecSignException ex) {
      throw new ServiceException("Error updating document status", ex);
    }
  }
  
  
  
  /**
   * Builds criteria for at most 300 V2 portfolios of the org, newest dateCreated first.
   */
  public List<ArchPortfolio> listRecentPortfolios(@NotNull Long orgId)
      throws ServiceException {
    Objects.requireNonNull(orgId, "Organization ID cannot be null.");

    ArchPortfolio where = new ArchPortfolio();
    where.setApiVersion(ApiVersion.V2.name());
    where.setOrgId(orgId);
    where.setLimit(300L);
    where.setOrderBy("dateCreated DESC");

    try {
      return portfolioDao.findMatching(where);
    } catch (SecSignException ex) {
      throw new ServiceException("Retrieving last archived portfolios failed", ex);
    }
  }

  
  
  /**
   * No null check and no V2 criterion here; the lookup uses the archive ID alone.
   */
  public ArchPortfolio getPortfolio(Long id) throws ServiceException {
    try {
      return portfolioDao.findById(id);
    } catch (SecSignException ex) {
      throw new ServiceException("Could not retrieve archived portfolio. id=" + id, ex);
    }
  }

  
  
  /**
   * Matches on the workflow portfolio ID, not the archive ID, and turns a null result into
   * Optional.empty(). doArchivePortfolio relies on this to skip portfolios that are already
   * archived.
   */
  @NotNull
  public Optional<ArchPortfolio> findPortfolio(@NotNull Long orgId, @NotNull Long portfolioId) throws ServiceException {
    Objects.requireNonNull(orgId, "Cannot get archive portfolio list. Orgid is null.");
    Objects.requireNonNull(portfolioId, "Cannot get archive portfolio list. Portfolio Id is null.");
    ArchPortfolio where = new ArchPortfolio();
    where.setOrgId(orgId);
    where.setWorkflPortfolioId(portfolioId);
    where.setApiVersion(ApiVersion.V2.name());

    try {
      return Optional.ofNullable(portfolioDao.findOne(where));
    } catch (SecSignException ex) {
      throw new ServiceException(String.format("Finding archived portfolio via portfolio id failed. portfolio id=%s", portfolioId), ex);
    }
  }
  
  
  
  public List<ArchPortfolio> findPortfoliosByQuery(@NotNull Long orgId, @NotNull PortfolioQuery query) throws ServiceException {
    Objects.requireNonNull(orgId, "Cannot get archive portfolio list. Orgid is null.");
    Objects.requireNonNull(query, "Cannot get archive portfolio list. Query params is null.");

    ArchPortfolio where;
    // Validation failures while building criteria and repository failures both become
    // ServiceException, each with the query's string form in the message.
    try {where = ArchPortfolioFactory.buildPortfolio(query, orgId);
    } catch (ValidationException ex) {throw new ServiceException("Converting query params to where clause failed. params=" + query, ex);}

    try {return portfolioDao.findMatching(where);
    } catch (SecSignException ex) {throw new ServiceException("Retrieving archived portfolios via query params failed. params=" + query, ex);}
  }
  
  
  /**
   * Same pattern as findPortfolio, matching on the transaction ID instead of the workflow
   * portfolio ID.
   */
  @NotNull
  public Optional<ArchPortfolio> findPortfolioByTransactionId(@NotNull String portfolioTransactionId, @NotNull Long orgId) throws ServiceException {
    Objects.requireNonNull(orgId, "Cannot get number of arch portfolio by transaction id. OrgId is null.");
    Objects.requireNonNull(portfolioTransactionId, "Cannot get number of arch portfolio by transaction id. Transaction id is null.");

    ArchPortfolio where = new ArchPortfolio();
    where.setOrgId(orgId);
    where.setApiVersion(ApiVersion.V2.name());
    where.setTransactionId(portfolioTransactionId);

    try {
      return Optional.ofNullable(portfolioDao.findOne(where));
    } catch (SecSignException ex) {
      throw new ServiceException(String.format("Finding archived portfolio failed. portfolioTransactionId=%s", portfolioTransactionId), ex);
    }
  }

  /**
   * Public entry point taking a verifier; archiveWithDefaults reaches the same code with a null
   * verifier.
   */
  public void archivePortfolio(@NotNull WorkflPortfolio portfolio, @NotNull String documentsHash, @NotNull Long archiverId, @NotNull Long orgId, @NotNull PortfolioArchiver.SignatureVerifier signatureVerifier) throws SQLException, WorkflowException, ServiceException {
    doArchivePortfolio(documentsHash, archiverId, orgId, portfolio, signatureVerifier);
  }

  private final void doArchivePortfolio(@NotNull String documentsHash, @NotNull Long archiverId, @NotNull Long orgId, @NotNull WorkflPortfolio workflPortfolio, @Nullable PortfolioArchiver.SignatureVerifier signatureVerifier) throws WorkflowException, ServiceException, SQLException {
    Objects.requireNonNull(workflPortfolio, "workflPortfolio cannot be null");
    Objects.requireNonNull(documentsHash, "fileId cannot be null");
    Objects.requireNonNull(archiverId, "userId cannot be null");
    Objects.requireNonNull(orgId, "orgId cannot be null");

    // A second call for the same org and workflow portfolio only logs the existing archive ID and
    // writes nothing.
    Optional<ArchPortfolio> existingPortfolio = this.findPortfolio(orgId, workflPortfolio.getId());
    if (existingPortfolio.isPresent()) {
      Logger.info("Portfolio was already archived. ArchPortfolio " + existingPortfolio.get().getId());
    } else {
      // The default-zone wall-clock time is read as if it were UTC. For example, 10:00 local in a
      // UTC+2 JVM becomes the instant 10:00Z. This one value stamps every filter and metadata row
      // written in this run.
      Date creation = Date.from(LocalDateTime.now().toInstant(ZoneOffset.UTC));
      Long workflTemplateId = workflPortfolio.getWorkflowTemplateId();
      // A portfolio without a template ID, or whose template is not found, yields an empty
      // Optional and later an empty template name.
      Optional<WorkflowTemplate> workflTemplMaybe = workflTemplateId != null ? Optional.ofNullable(DaoFactory.getDao(WorkflowTemplateDao.class).findById(workflTemplateId, this.connection)) : Optional.empty();

      try {
        // All documents are built before any insert, because the filters and metadata below need
        // their file names. A failure for any single document is rethrown unchecked and reaches
        // the outer catch.
        List<ArchDocument> documents = (List)DaoFactory.getDao(DocumentDao.class).findByPortfolio(workflPortfolio.getId(), true, this.connection).stream().map((document) -> {
          try {
            return this.buildArchDocument(document, signatureVerifier, orgId);
          } catch (Exception ex) {
            throw new IllegalStateException("Prepare ArchDocument failed.");
          }
        }).collect(Collectors.toList());

        // newPortfolio.getId() is read after its insert and used as the foreign key for all
        // filters, metadata and documents, so this insert has to come first.
        ArchPortfolio newPortfolio = new ArchPortfolio();
        newPortfolio.setWorkflPortfolioId(workflPortfolio.getId());
        newPortfolio.setArchivedBy(archiverId);
        newPortfolio.setOrgId(orgId);
        newPortfolio.setFileId(documentsHash);
        newPortfolio.setApiVersion(ApiVersion.V2.name());
        newPortfolio.setOwnerId(workflPortfolio.getCreatedBy());
        // Uses an empty string rather than null when no template was found.
        newPortfolio.setTemplateName(workflTemplMaybe.map(Entity::getName).orElse(""));
        newPortfolio.setState(workflPortfolio.getPortfolioState());
        // The status name is derived from the numeric state through PortfolioState; a null
        // portfolio state makes intValue throw here.
        newPortfolio.setStatus(PortfolioState.fromStateId(workflPortfolio.getPortfolioState().intValue()).getStatus().name());
        newPortfolio.setCreatedAt(workflPortfolio.getDateCreated());
        newPortfolio.setExpiryDate(workflPortfolio.getExpirationDate());
        newPortfolio.setName(workflPortfolio.getName());
        newPortfolio.setTransactionId(workflPortfolio.getTransactionId());
        DaoFactory.getDao(ArchPortfolioTable.class).insert(newPortfolio, this.connection, true);
        // one entry per signer, keyed by user id or e-mail address
        List<WflPfStepSigner> stepSigners = (List)DaoFactory.getDao(StepSignerDao.class).findByPortfolioId(workflPortfolio.getId(), this.connection).stream().filter(BooleanUtil.distinctBy((WflPfStepSigner s) -> {
          return signerKey(s);
        })).collect(Collectors.toList());
        // The expiry date passed here was copied from the workflow portfolio above, so it equals
        // the one passed directly to the later filters.
        this.createSignerFilters(stepSigners, newPortfolio.getId(), orgId, creation, newPortfolio.getExpiryDate());
        (new SearchTextBuilder()).addStepSigners(stepSigners).addDocuments(documents).setPortfolio(newPortfolio).build().forEach((queryTerm) -> {
          try {
            this.createTypedFilter(queryTerm, ArchFilterType.QUERY_TERMS, newPortfolio.getId(), orgId, creation, workflPortfolio.getExpirationDate());
          } catch (Exception ex) {
            throw new IllegalStateException("Inserting ArchFilter failed.");
          }
        });

        // Index i records the document's list position. For example, three documents yield
        // DOCUMENT_NAME metadata with indexes 0, 1 and 2.
        for(int i = 0; i < documents.size(); ++i) {
          ArchDocument document = documents.get(i);
          this.createTypedFilter(document.getFileName(), ArchFilterType.DOCUMENT_NAME, newPortfolio.getId(), orgId, creation, workflPortfolio.getExpirationDate());
          this.createMetadata(document.getFileName(), MetadataType.DOCUMENT_NAME, Long.valueOf((long)i), newPortfolio.getId(), orgId, creation);
          // The foreign key is set only now, because the archive ID did not exist while the
          // documents were built.
          document.setArchPortfolioId(newPortfolio.getId());
        }

        // Stores the number of workflow steps as text at index 0; for example, 3 steps give the
        // value "3".
        this.createMetadata(String.valueOf(DaoFactory.getDao(WorkflPfStepDao.class).findByPortfolioId(workflPortfolio.getId(), this.connection).size()), MetadataType.WORKFLOW_STEP_COUNT, 0L, newPortfolio.getId(), orgId, creation);
        // The documents, with their content and verification data, are inserted last in a single
        // insertAll call.
        DaoFactory.getDao(ArchDocumentTable.class).insertAll(documents, this.connection);
      } catch (Exception ex) {
        // Any failure in the block, including the unchecked ones from the lambdas, is converted
        // through LoginStepBase.newException. Rows inserted before the failure are not removed by
        // this method.
        throw LoginStepBase.newException("Cannot create archive for the portfolio with ID '" + workflPortfolio.getId() + "'", ex);
      }
    }

  }

  /**
   * Uses the transaction ID as the stored file ID, the creator as archiver and no verifier, so
   * documents are archived without signature checks.
   */
  public void archiveWithDefaults(@NotNull WorkflPortfolio workflPortfolio) throws SQLException, WorkflowException, ServiceException {
    doArchivePortfolio(workflPortfolio.getTransactionId(), workflPortfolio.getCreatedBy(), workflPortfolio.getOrgId(), workflPortfolio, null);
  }

  /**
   * Takes the signed bytes and signed stored file name when the workflow document has a signature,
   * and otherwise the original content and file name.
   */
  private final ArchDocument buildArchDocument(@NotNull WorkflDocument workflowDocument, @Nullable PortfolioArchiver.SignatureVerifier signatureVerifier, @NotNull Long orgId) throws WorkflowException, ServiceException, SQLException {
    ArchDocument result = new ArchDocument();
    result.setWorkflowDocumentId(workflowDocument.getId());
    byte[] content = loadDocumentBytes(workflowDocument);
    String fileName = resolveDocumentName(workflowDocument);
    result.setContent(content);
    result.setFileName(fileName);

    // Verification runs only when the content is non-empty, PdfSignature finds its Adobe marker,
    // and a verifier was given; otherwise the signature fields are left unset.
    if (StringUtils.isNotEmpty(content) && PdfSignature.hasAdobeMarker(content) && signatureVerifier != null) {
      // Supplies only the document file, verifyAll true, the org ID and the org's workflow
      // configuration; the other verifier arguments are null or false.
      Map<String, Object> signatureCheckMap = signatureVerifier.verify(null, null, new UploadedFile(content, fileName), null, true, null, false, orgId, configLoader.getWorkflowConf(orgId));

      result.setSignatureChecked(Boolean.TRUE);
      // A missing sigcheckresult key counts as invalid.
      result.setSignatureValid((Boolean)signatureCheckMap.getOrDefault("sigcheckresult", Boolean.FALSE));

      List<Map<String, Object>> signers = MapUtil.getList(signatureCheckMap, "signerslist");
      // Removes the listed report and LTA keys from each signer map before serialization, so they
      // do not end up in signersJson.
      signers.forEach(signer -> {
        signer.remove("reportname");
        signer.remove("reportsize");
        signer.remove("report");
        signer.remove("localizedsigcerterrorcheckmsg");
        signer.remove("ltaorgid");
        signer.remove("ltaentryexists");
      });

      // Stored as the UTF-8 bytes of the JSON array.
      result.setSignersJson(JsonUtil.toJson(signers).getBytes(StandardCharsets.UTF_8));
      if (signatureCheckMap.containsKey("verificationreport")) {
        // The value is cast to byte[]; any other type throws ClassCastException, which the
        // document-building lambda turns into IllegalStateException.
        result.setVerificationReport((byte[])signatureCheckMap.get("verificationreport"));
      }
    }

    return result;
  }

  /**
   * Writes two filters per signer: a SIGNER filter with the signer data as JSON, and a SIGNER_ID
   * filter with the user ID or e-mail. Both use the given creation and expiry dates.
   */
  private final void createSignerFilters(@NotNull List<WflPfStepSigner> signers, @NotNull Long hotfolderPortfolioId, @NotNull Long orgId, @NotNull Date creationDate, @NotNull Date expiryDate) throws ServiceException {
    for (WflPfStepSigner signer: signers){

      SignerDto signerData = buildSignerFilterData(signer);
      ArchFilter filterForEmailAndFullName = new ArchFilter();
      filterForEmailAndFullName.setOrgId(orgId);
      filterForEmailAndFullName.setArchPortfolioId(hotfolderPortfolioId);
      filterForEmailAndFullName.setFilterType(ArchFilterType.SIGNER.getValue());
      filterForEmailAndFullName.setValue(signerData.toJson());
      filterForEmailAndFullName.setCreatedAt(creationDate);
      filterForEmailAndFullName.setExpiryDate(expiryDate);

      try {filterDao.insert(filterForEmailAndFullName);
      } catch (SecSignException ex) {throw new ServiceException("Filter Signer could not be created.", ex);}

      ArchFilter filterForId = new ArchFilter();
      filterForId.setOrgId(orgId);
      filterForId.setArchPortfolioId(hotfolderPortfolioId);
      filterForId.setFilterType(ArchFilterType.SIGNER_ID.getValue());
      filterForId.setValue(signerData.getUserId());
      filterForId.setCreatedAt(creationDate);
      filterForId.setExpiryDate(expiryDate);

      try {filterDao.insert(filterForId);
      } catch (SecSignException ex) {throw new ServiceException("Filter for Signer Id could not be created.", ex);}
    }

  }

  @Nullable
  private static Object signerKey(@NotNull WflPfStepSigner signer) {
    // The de-duplication key is the user ID when set, otherwise the e-mail; a signer with neither
    // gets a null key.
    return signer.getUserIdId() != null ? signer.getUserIdId() : signer.getEmailAddress();
  }

  @NotNull
  private final SignerDto buildSignerFilterData(@NotNull WflPfStepSigner signer) {
    // Profile values only fill gaps, because each step-level value wins when it is not blank.
    IdProfile profile = loadIdProfile(signer.getUserIdId());
    String email = pickProfileValue(signer.getEmailAddress(), profile, IdProfile::getEmailAddress);
    SignerDto data = new SignerDto();
    data.setEmail(email);
    data.setFullName(pickProfileValue(signer.getSignerName(), profile, IdProfile::getFullName));
    data.setCompany(pickProfileValue(signer.getCompanyName(), profile, IdProfile::getCompanyName));
    // Follows the same rule as signerKey, but as text. User ID 42 gives "42"; without a user ID no
    // profile is loaded, so the step e-mail, possibly null, is used.
    data.setUserId(signer.getUserIdId() != null ? signer.getUserIdId().toString() : email);
    data.setUsername(signer.getUserName());
    data.setSignerType(signer.getSignerTypeId());
    return data;
  }

  @Nullable
  private static String pickProfileValue(@Nullable String stepValue, @Nullable IdProfile profile, @NotNull Function<IdProfile, String> getter) {
    Objects.requireNonNull(getter);
    // Blank text counts as missing, so "  " falls through to the profile getter; with no profile
    // the result is null.
    if (TextUtil.isNotBlank(stepValue)) {
      return stepValue;
    } else {
      return profile != null ? getter.apply(profile) : null;
    }
  }

  @Nullable
  private final IdProfile loadIdProfile(@Nullable Long idProfileId) {
    if (idProfileId == null) {
      return null;
    } else {
      try {
        // An SQL failure only logs a warning and yields null, so archiving continues with the
        // step-level values.
        return DaoFactory.getDao(IdProfileUpdater.class).getProfile(idProfileId, this.connection);
      } catch (SQLException ex) {
        Logger.warn("Could not load IdProfile for userIdId " + idProfileId + " while archiving signer: " + ex.getMessage());
        return null;
      }
    }
  }

  private final String resolveDocumentName(@NotNull WorkflDocument document) {
    // The signature check here matches the one in loadDocumentBytes, so the chosen name always
    // belongs to the chosen bytes.
    if (document.getSignature() != null) {
      return document.getSigStoredFileName();
    } else {
      return document.getFileName();
    }
  }

  private final byte[] loadDocumentBytes(@NotNull WorkflDocument document) throws ServiceException {
    return document.getSignature() != null ? document.getSignature() : document.getContent();
  }

  /**
   * Shared by query-term and document-name filters; a repository failure becomes ServiceException.
   */
  private final void createTypedFilter(@NotNull String value, @NotNull ArchFilterType type, @NotNull Long hotfolderPortfolioId, @NotNull Long orgId, @NotNull Date creationDate, @NotNull Date expiryDate) throws ServiceException {
    ArchFilter filter = new ArchFilter();
    filter.setOrgId(orgId);
    filter.setArchPortfolioId(hotfolderPortfolioId);
    filter.setFilterType(type.getValue());
    filter.setValue(value);
    filter.setCreatedAt(creationDate);
    filter.setExpiryDate(expiryDate);

    try {
      filterDao.insert(filter);
    } catch (SecSignException ex) {
      throw new ServiceException("Filter could not be created.", ex);
    }
  }

  /**
   * The index orders entries of the same type, for example document names by list position.
   */
  private final void createMetadata(@NotNull String value, @NotNull MetadataType type, @NotNull Long index, @NotNull Long hotfolderPortfolioId, @NotNull Long orgId, @NotNull Date creationDate) throws ServiceException {
    ArchMetadata metadata = new ArchMetadata();
    metadata.setOrgId(orgId);
    metadata.setArchPortfolioId(hotfolderPortfolioId);
    metadata.setMetadataType(type.getValue());
    metadata.setValue(value);
    metadata.setCreatedAt(creationDate);
    metadata.setIndex(index);

    try {
      metadataDao.insert(metadata);
    } catch (SecSignException ex) {
      throw new ServiceException("Metadata could not be created.", ex);
    }

  }

  /**
   * The archiver reads only sigcheckresult, signerslist and verificationreport from the returned
   * map.
   */
  @FunctionalInterface
  public interface SignatureVerifier {
    Map<String, Object> verify(HashEntry hashEntry, UploadedFile signatureFile, UploadedFile documentFile, byte[][] hashes, boolean verifyAll, String locale, boolean storeResult, Long orgId, WorkflowConf workflowConf) throws ServiceException, SQLException, WorkflowException;
  }
}
