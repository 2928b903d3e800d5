package welroren.secsignerext;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import welroren.ai.bo.LlmProvider;
import welroren.forms.bo.Field;
import welroren.forms.bo.FormComponent;
import welroren.forms.bo.FormFieldValue;
import welroren.forms.bo.FormInstance;
import welroren.workflow.bo.DocClassType;
import welroren.workflow.bo.DocTypePrompt;
import welroren.workflow.bo.WorkflPfMetaData;

/**
 * Service for autofilling document forms with data extracted from uploaded files.
 */
@ScopedBinding(module = ModuleType.SIGNATURE_PORTAL, scope = ScopeType.REQUEST)
public class DocumentFormFiller {
    @Injected
    private ServerConfig sessionContext;
    @Injected
    private FormGenerator formService;
    @Injected
    private DocClassTypeRepository docClassService;
    @Injected
    private DocumentService documentService;
    @Injected
    private WorkflowConfigService2 usageTracker;
    @Injected
    private DocTypePromptRepository docTypePromptRepository;
    @Injected
    private LlmProviderService llmProviderService;
    @Injected
    private LlmService llmClient;

    /**
     * Strips line breaks from the extracted JSON before parsing; matches both CRLF and LF.
     */
    private static final Pattern NEWLINE_PATTERN = Pattern.compile("\\r?\\n");

    private static final double TEMPERATURE = 0.2;

    /**
     * Fills the given document with values extracted from the uploaded document.
     *
     * @param uploadedFile The uploaded file to extract the values from. Must not be {@code null}.
     * @param document     The {@link SignableDocument} to receive the extracted values. Must not be {@code null}.
     * @return A {@link Map} containing the updated form data.
     */
    @NotNull
    public Map<String, Object> fillForm(@NotNull UploadedFile uploadedFile, @NotNull SignableDocument document) throws WorkflowException {
        Objects.requireNonNull(uploadedFile, "Uploaded FileContent must not be null.");
        Objects.requireNonNull(document, "WorkflowDocument must not be null.");

        // Usage is recorded before any check, so calls that later fail or return an empty map are
        // still counted.
        usageTracker.trackUsage(sessionContext.getPort());

        try {
            Long formInstanceId = formService.findFormInstanceId(document.getPortfolioId());
            List<FormComponent> formComponents = formService.getFormComponents(formInstanceId);

            // A form without components is a client error (400). A form whose components are all
            // of other types passes this check and just yields no labels.
            if (CollectionUtil.isEmpty(formComponents)) {
                throw new WorkflowException("The document that should be filled contains no form fields", 400);
            }

            List<FormComponent> textFormComponents = new ArrayList<>();
            List<FormComponent> checkboxComponents = new ArrayList<>();

            // Field types 1 and 6 take text values, field type 2 is a checkbox.
            for (FormComponent formComponent : formComponents) {
                // Components whose field type is neither text nor checkbox are dropped here and
                // never sent to the LLM.
                Field field = formService.getField(formComponent.getComponentId());
                if (field.getTypeId().equals(1L) || field.getTypeId().equals(6L)) {
                    textFormComponents.add(formComponent);
                } else if (field.getTypeId().equals(2L)) {
                    checkboxComponents.add(formComponent);
                }
            }

            // Collectors.toMap throws IllegalStateException if two components share a name. That
            // exception is not caught below and leaves this method unwrapped.
            Map<String, FormComponent> formComponentsMap = textFormComponents.stream()
                    .collect(Collectors.toMap(Entity::getName, Function.identity()));

            Map<String, FormComponent> formCheckboxComponentsMap = checkboxComponents.stream()
                    .collect(Collectors.toMap(Entity::getName, Function.identity()));

            // These label sets are exactly the key sets of the two maps above, so every label the
            // extraction returns can be resolved in createFieldValues.
            Set<String> ffLabels = textFormComponents.stream()
                    .map(Entity::getName)
                    .collect(Collectors.toSet());
            Set<String> ffCheckboxLabels = checkboxComponents.stream()
                    .map(Entity::getName)
                    .collect(Collectors.toSet());

            String uploadedDocumentText = extractText(uploadedFile);

            // With no text there is nothing to extract from, so this returns without calling the
            // LLM or saving anything.
            if (StringUtils.isEmpty(uploadedDocumentText)) {
                Logger.info("No text could be extracted from the uploaded document");
                return Collections.emptyMap();
            }

            //Check if docType is available
            List<WorkflPfMetaData> portfolioKeyValues = this.documentService.getPortfolioValues(document, sessionContext.getPort());

            // Only the first portfolio value is used. A null or empty list, or an empty first
            // value, gives null, and then the extraction methods add no context prompt.
            String docType = portfolioKeyValues == null || portfolioKeyValues.isEmpty() || !StringUtils.isNotEmpty(portfolioKeyValues.get(0).getPortfolioValue()) ? null : portfolioKeyValues.get(0).getPortfolioValue();

            // runAsync joins before it returns, so the text and checkbox queries run one after the
            // other, not in parallel. A WorkflowException from either keeps its own status code.
            Callable<Map<String, String>> getValuesFromLLM = () -> this.extractFieldValues(ffLabels, uploadedDocumentText, docType);
            Callable<Map<String, Boolean>> getCheckboxValuesFromLLM = () -> this.extractCheckboxValues(ffCheckboxLabels, uploadedDocumentText, docType);

            // Fetching text form field values from LLM.
            Map<String, String> labelValuePairs = this.runAsync(getValuesFromLLM);

            // Fetching checkbox form field values from LLM.
            Map<String, Boolean> checkboxLabelValues = this.runAsync(getCheckboxValuesFromLLM);

            // When the LLM matched no label, nothing is saved and an empty map is returned instead
            // of the form values.
            if (MapUtil.isEmpty(labelValuePairs) && MapUtil.isEmpty(checkboxLabelValues)) {
                return Collections.emptyMap();
            }

            return this.buildFormResult(labelValuePairs, checkboxLabelValues, formComponentsMap, formCheckboxComponentsMap, formInstanceId);
        } catch (SecSignException | ServiceException e) {
            // Only SecSignException and ServiceException are mapped to 500 here.
            // WorkflowExceptions from the steps above pass through with their own codes.
            throw new WorkflowException("Could not get FormField Values of document", 500, e);
        }
    }

    /**
     * Queries the LLM with the {@code uploadedDocumentText} to extract the values for the given list of form field labels.
     *
     * @param ffLabels              Set of form field labels
     * @param uploadedDocumentText  Text of the uploaded document
     * @param contextDocumentMdText MD-transformed text of the context document
     * @return A map of form field labels to values
     */
    @NotNull
    public Map<String, String> extractFieldValues(@NotNull Set<String> ffLabels, @NotNull String uploadedDocumentText, @Nullable String contextDocumentMdText) throws WorkflowException, SecSignException {
        Objects.requireNonNull(uploadedDocumentText, "Uploaded Document Text cannot be null.");
        Objects.requireNonNull(ffLabels, "ffLabels cannot be null.");

        // An empty label set returns before the text check, so empty text with no labels is not an
        // error and makes no LLM call.
        if (ffLabels.isEmpty()) {
            return Collections.emptyMap();
        }

        if (StringUtils.isEmpty(uploadedDocumentText)) {
            throw new WorkflowException("The provided uploadedDocumentText must not be null or empty", 400);
        }

        String systemPrompt = new TextFieldSystemPrompt(sessionContext.getHostName()).toString();

        String userPrompt = new DocumentTextPrompt(uploadedDocumentText, ffLabels).toString();

        // The argument serves both as the key for the document class lookup and as prompt context.
        // A null or empty value adds no context.
        if (StringUtils.isNotEmpty(contextDocumentMdText)) {
            DocClassType docType = docClassService.findByTypeNameAndOrgId(contextDocumentMdText, sessionContext.getPort());
            List<DocTypePrompt> classFields = docTypePromptRepository.findByDocClassTypeIdAndOrgId(docType.getId(), sessionContext.getPort()).stream()
                    .filter(DocTypePrompt::isActive).collect(Collectors.toList());

            String context = new ContextPrompt(contextDocumentMdText, classFields).toString();

            userPrompt += context;
        }

        LlmRequest llmRequest = new LlmRequest(
                sessionContext.getLifetime(),
                systemPrompt,
                userPrompt,
                TEMPERATURE
        );

        String llmResponse = queryLlm(llmRequest);
        JsonObject llmResponseJson = parseLlmResponse(llmResponse);

        // Labels missing from the response or answered with null are left out rather than mapped
        // to null, and response keys that are not labels are ignored. The merge function never
        // fires because a Set holds no duplicate labels.
        Map<String, Object> responseValues = llmResponseJson.toMap();
        return ffLabels.stream()
                .filter(label -> responseValues.get(label) != null)
                .collect(Collectors.toMap(Function.identity(), label -> String.valueOf(responseValues.get(label)), (a, b) -> b));
    }

    /**
     * Queries the LLM with the {@code documentText} to extract the values for the given list of checkbox form field labels.
     *
     * @param ffCheckboxLabels      Set of checkbox form field labels
     * @param uploadedDocumentText  Text of the uploaded document
     * @param contextDocumentMdText MD-transformed text of the context document
     * @return A map of checkbox form field labels to values
     */
    @NotNull
    public Map<String, Boolean> extractCheckboxValues(@NotNull Set<String> ffCheckboxLabels, @NotNull String uploadedDocumentText, @Nullable String contextDocumentMdText) throws WorkflowException, SecSignException {
        Objects.requireNonNull(uploadedDocumentText, "Uploaded Document Text cannot be null.");
        Objects.requireNonNull(ffCheckboxLabels, "ffCheckboxLabels cannot be null.");

        if (ffCheckboxLabels.isEmpty()) {
            return new HashMap<>();
        }

        if (StringUtils.isEmpty(uploadedDocumentText)) {
            throw new WorkflowException("The provided uploadedDocumentText must not be null or empty", 400);
        }

        String systemPrompt = new CheckboxSystemPrompt(sessionContext.getHostName()).toString();

        String userPrompt = new DocumentTextPrompt(uploadedDocumentText, ffCheckboxLabels).toString();

        if (StringUtils.isNotEmpty(contextDocumentMdText)) {
            DocClassType docType = docClassService.findByTypeNameAndOrgId(contextDocumentMdText, sessionContext.getPort());
            List<DocTypePrompt> classFields = docTypePromptRepository.findByDocClassTypeIdAndOrgId(docType.getId(), sessionContext.getPort()).stream()
                    .filter(DocTypePrompt::isActive).collect(Collectors.toList());

            String context = new ContextPrompt(contextDocumentMdText, classFields).toString();

            userPrompt += context;
        }

        LlmRequest llmRequest = new LlmRequest(
                sessionContext.getLifetime(),
                systemPrompt,
                userPrompt,
                TEMPERATURE
        );

        String llmResponse = queryLlm(llmRequest);
        JsonObject llmResponseJson = parseLlmResponse(llmResponse);

        Map<String, Boolean> labelValuePairs = new HashMap<>();

        // Matching is by exact key: label "Agree" takes only the response key "Agree". A label
        // missing from the response or answered with null is left out.
        // Boolean.valueOf gives true only for "true" in any case; any other value, including "yes"
        // or 1, stores false.
        for (String ffLabel : ffCheckboxLabels) {
            llmResponseJson.toMap().entrySet().stream()
                    .filter(entry -> entry.getKey().equals(ffLabel) && entry.getValue() != null)
                    .findFirst()
                    .ifPresent(entry -> labelValuePairs.put(ffLabel, Boolean.valueOf(entry.getValue().toString())));
        }

        return labelValuePairs;
    }

    /**
     * Creates the response structure containing the given label-value pairs and the corresponding form field IDs.
     *
     * @param labelValuePairs        Map of text form field labels to values
     * @param checkboxLabelValues    Map of checkbox form field labels to values
     * @param formComponentsMap      Map of text form field labels to form components
     * @param formCheckboxComponents Map of checkbox form field labels to form components
     * @param formInstanceId         The ID of the relevant form instance
     * @return A structure containing the given label-value pairs and the corresponding form field IDs
     */
    @NotNull
    private Map<String, Object> buildFormResult(@NotNull Map<String, String> labelValuePairs, @NotNull Map<String, Boolean> checkboxLabelValues, @NotNull Map<String, FormComponent> formComponentsMap, @NotNull Map<String, FormComponent> formCheckboxComponents, @NotNull Long formInstanceId) throws SecSignException, WorkflowException, ServiceException {
        Objects.requireNonNull(formInstanceId, "The formInstanceId must not be null");
        Objects.requireNonNull(labelValuePairs, "The labelValues must not be null");
        Objects.requireNonNull(checkboxLabelValues, "The checkboxLabelValues must not be null");
        Objects.requireNonNull(formComponentsMap, "The formComponentsMap must not be null");
        Objects.requireNonNull(formCheckboxComponents, "The formCheckboxComponentsMap must not be null");

        List<FormFieldValue> formFieldValues = createFieldValues(labelValuePairs, formComponentsMap, checkboxLabelValues, formCheckboxComponents);

        // Cannot be empty when called from fillForm, which returns earlier if both maps are empty,
        // and one value is created per map entry.
        if (CollectionUtil.isEmpty(formFieldValues)) {
            throw new WorkflowException("Error during filling of formfields with values", 500);
        }

        // Values are saved before the instance is read back, so the returned map reflects the
        // values just written.
        formService.saveFieldValues(formFieldValues, formInstanceId);

        FormInstance formInstance = formService.getFormInstance(formInstanceId);

        if (formInstance == null) {
            throw new WorkflowException("Error getting form instance with form instance ID " + formInstanceId + " from database.", 500);
        }

        Map<String, Object> formInstanceValues = assignFieldIds(formInstance, formComponentsMap, formCheckboxComponents);

        if (MapUtil.isEmpty(formInstanceValues)) {
            throw new WorkflowException("Error during filling of formfields with field ids", 500);
        }

        return formInstanceValues;
    }

    /**
     * Creates a list of new form field values with given label-value pairs.
     *
     * @param labelValuePairs     Map of text form field labels to values
     * @param formComponentsMap   Map of text form field labels to form components
     * @param checkboxLabelValues Map of checkbox form field labels to values
     * @param formCheckboxMap     Map of checkbox form field labels to form components
     * @return List of new form field values
     */
    @NotNull
    private List<FormFieldValue> createFieldValues(@NotNull Map<String, String> labelValuePairs, @NotNull Map<String, FormComponent> formComponentsMap, @NotNull Map<String, Boolean> checkboxLabelValues, @NotNull Map<String, FormComponent> formCheckboxMap) throws SecSignException, WorkflowException {
        Objects.requireNonNull(labelValuePairs, "The labelValues must not be null");
        Objects.requireNonNull(checkboxLabelValues, "The checkboxLabelValues must not be null");
        Objects.requireNonNull(formComponentsMap, "The formComponentsMap must not be null");
        Objects.requireNonNull(formCheckboxMap, "The formCheckboxComponentsMap must not be null");

        List<FormFieldValue> formFieldValues = new ArrayList<>();

        for (Map.Entry<String, String> entry : labelValuePairs.entrySet()) {
            String label = entry.getKey();
            String value = entry.getValue();

            // Never null here, because both label maps are keyed only by labels taken from these
            // component maps.
            FormComponent formComponent = formComponentsMap.get(label);
            FormFieldValue formFieldValue = formService.createFieldValue(formComponent.getFormId(), formComponent.getComponentId());
            formFieldValue.setValue(value);
            formFieldValues.add(formFieldValue);
        }

        for (Map.Entry<String, Boolean> entry : checkboxLabelValues.entrySet()) {
            String label = entry.getKey();
            Boolean value = entry.getValue();

            FormComponent formComponent = formCheckboxMap.get(label);
            FormFieldValue formFieldValue = formService.createFieldValue(formComponent.getFormId(), formComponent.getComponentId());
            // Checkbox values are stored as the strings "true" or "false".
            formFieldValue.setValue(String.valueOf(value));
            formFieldValues.add(formFieldValue);
        }

        return formFieldValues;
    }

    /**
     * Adds the field IDs of the matching form components to the form field values of the given form instance.
     *
     * @param formInstance  The form instance
     * @param formComponent Map of text form field labels to form components
     * @param formCheckbox  Map of checkbox form field labels to form components
     * @return The values of the form instance including the field IDs
     */
    @Nullable
    private Map<String, Object> assignFieldIds(@NotNull FormInstance formInstance, @NotNull Map<String, FormComponent> formComponent, @NotNull Map<String, FormComponent> formCheckbox) throws ServiceException, SecSignException, WorkflowException {
        Objects.requireNonNull(formInstance, "The form instance must not be null");
        Objects.requireNonNull(formComponent, "The formComponentsMap must not be null");
        Objects.requireNonNull(formCheckbox, "The formCheckboxComponentsMap must not be null");

        // The maps inside this structure are changed in place, and the same structure is returned.
        Map<String, Object> ffValuesMap = formService.getFormInstanceValues(formInstance);

        List<Map<String, Object>> formfieldvalues = MapUtil.getList(ffValuesMap, "formfieldvalues");

        for (Map<String, Object> formfieldvalue : formfieldvalues) {
            String fieldName = (String) formfieldvalue.get("fieldName");
            // Text components are tried first, so a name found in both maps gets the text
            // component's field ID. Names found in neither are left without a "fieldid".
            FormComponent component = formComponent.get(fieldName);
            if (Objects.nonNull(component)) {
                formfieldvalue.put("fieldid", component.getComponentId());
            } else {
                component = formCheckbox.get(fieldName);
                if (Objects.nonNull(component)) {
                    formfieldvalue.put("fieldid", component.getComponentId());
                }
            }
        }

        return ffValuesMap;
    }

    /**
     * Queries the LLM with the {@code llmRequest}.
     *
     * @param llmRequest The LLM request
     * @return The LLM response
     */
    private String queryLlm(LlmRequest llmRequest) throws WorkflowException {
        Long sessionId = sessionContext.getLifetime();
        Long orgId = sessionContext.getPort();

        try {
            List<LlmProvider> llmProviders = llmProviderService.findByOrgId(orgId);

            if (CollectionUtil.isEmpty(llmProviders)) {
                throw new WorkflowException("No llmProvider could be found for orgId: " + orgId, 400);
            }

            // If the organization has several providers, only the first one is used.
            Long llmProviderId = llmProviders.get(0).getId();

            return llmClient.generateChat(orgId, sessionId, llmProviderId, llmRequest, Collections.emptyList(), Collections.emptyList()).getContent();
        } catch (ServiceException e) {
            throw new WorkflowException("Error during communication with LLM", 500, e);
        }
    }

    /**
     * Parses the LLM response as JSON.
     *
     * @param llmResponse The LLM response
     * @return The result as a JSON object
     */
    private JsonObject parseLlmResponse(String llmResponse) throws WorkflowException {
        // Greedy with DOTALL: this takes everything from the first '{' to the last '}' across
        // lines and drops surrounding prose or code fences. Example: a reply Result: {"Name": "A"}
        // Done yields {"Name": "A"}.
        Pattern pattern = Pattern.compile("\\{.*}", Pattern.DOTALL);
        Matcher matcher = pattern.matcher(llmResponse);

        if (matcher.find()) {
            String json = matcher.group();
            // All line breaks are removed, including any inside string values, so multi-line
            // values arrive joined without a separator.
            json = NEWLINE_PATTERN.matcher(json).replaceAll("");

            try {
                return JsonParser.parse(json);
            } catch (JsonParseException e) {
                throw new WorkflowException("Error during parsing of LLM response", 500, e);
            }
        } else {
            throw new WorkflowException("No valid response could be read from the LLM", 500);
        }
    }

    /**
     * Runs the provided callable on a different thread.
     *
     * @param callable A callable to run asynchronously
     * @param <T>      The type of the callable result
     * @return The callable result
     */
    private <T> T runAsync(Callable<T> callable) throws WorkflowException {
        try {
            // Runs on the common fork-join pool, but join() blocks the calling thread until the
            // result is ready.
            return CompletableFuture.supplyAsync(() -> {
                try {
                    return callable.call();
                } catch (Exception e) {
                    // Checked exceptions cannot leave a Supplier, so every failure is wrapped here
                    // and unwrapped below.
                    throw new CompletionException(e);
                }
            }).join();
        } catch (CompletionException e) {
            Throwable cause = e.getCause();
            // A WorkflowException is rethrown unchanged to keep its status code; anything else
            // becomes a 500.
            if (cause instanceof WorkflowException)
                throw (WorkflowException) cause;

            throw new WorkflowException("Error during asynchronous execution", 500, e);
        }
    }

    /**
     * Extracts the text of the uploaded file, falling back to the document service if the page extraction yields no text.
     *
     * @param uploadedFile The uploaded file
     * @return The text contained in the file as a string
     */
    @NotNull
    private String extractText(@NotNull UploadedFile uploadedFile) throws WorkflowException {
        Objects.requireNonNull(uploadedFile, "The file must not be null");

        String text = "";

        // For PDFs the page extractor is tried first. The document service is the fallback only
        // when the extractor yields no text at all.
        if (StringUtils.isPdf(uploadedFile.getContent())) {
            text = joinText(PdfTextExtractor.extractPages(uploadedFile.getContent()));
            if (text.isEmpty()) return documentService.extractText(uploadedFile);
        } else {
            text = documentService.extractText(uploadedFile);
        }

        return text;
    }


    private static String joinText(Iterable<PageTextIndex> pages) {
        StringBuilder sb = new StringBuilder();
        for (PageTextIndex page : pages) {
            for (TextWord text : page) {
                // Every chunk is followed by a space, so chunks "A" and "B" give "A B ". The
                // result is empty only when there are no chunks.
                sb.append(text.getText()).append(' ');
            }
        }
        return sb.toString();
    }

}
