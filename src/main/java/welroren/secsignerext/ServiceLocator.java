/*
 * Keeps services in two registries and hands them out by class: one application registry shared by
 * every thread that uses this locator, and one request registry per thread held in a ThreadLocal.
 * One process-wide locator is created lazily by getInstance, and its name goes into the
 * DependencyResolver built on every resolve call. Each registration method first makes sure the
 * calling thread has a request registry, then adds to that registry or to the application one;
 * registerRequestScopedAll and unregisterNested pair up to push a nested registry and later hand
 * it back. Every typed getter is a one-line call to resolve, which turns a null result or a
 * ResolutionException into a RuntimeException. A separate per-thread list holds commit hooks.
 */
package welroren.secsignerext;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;

/**
 * A service locator which resolves dependencies at runtime.
 * <p>
 * Two scopes are considered: the application scope, whose registry is shared by all threads, and
 * the request scope, whose registry is kept per thread. Call
 * {@link ServiceLocator#resetRequestScope()} to start with an empty request scope for the current
 * thread.
 */
public class ServiceLocator implements ServiceContainer {

    /**
     * Assigned only inside getInstance(String) while holding instanceLock. It is volatile so that
     * the unsynchronized first read there sees either null or a fully constructed locator, never a
     * partly initialized one.
     */
    private static volatile ServiceLocator instance;
    /**
     * Monitor for the slow path of getInstance, so at most one thread runs the constructor for the
     * singleton.
     */
    private static Object instanceLock = new Object();
    /**
     * Passed as the first argument to every DependencyResolver that resolve creates; only the
     * constructor sets it.
     */
    private String name;
    /**
     * Application scoped {@link DependencyRegistry} that we use. Default value is a new, empty DependencyRegistry.
     */
    private DependencyRegistry appScopedRegistry = new DependencyRegistry();

    /**
     * Registry for request-scoped dependencies. The registry is stored in a per-thread way.
     */
    private ThreadLocal<DependencyRegistry> requestScopedRegistry = new ThreadLocal<>();

    /**
     * Tasks of the current thread's transaction, run by {@link RequestContext#commit} once it has
     * committed and dropped by a rollback.
     */
    private final ThreadLocal<List<Runnable>> commitHooks = ThreadLocal.withInitial(ArrayList::new);

    /**
     * Creates a new Service Locator to register any classes to inject when requested.
     *
     * @param name name passed to the dependency resolver
     */
    ServiceLocator(String name) {
        // Both registries and the commit hook list come from their field initializers, so a new
        // locator starts with an empty application registry and no request scope on any thread.
        this.name = name;
    }

    /**
     * Double-checked lazy creation. The name only matters for the call that actually constructs
     * the locator: after getInstance() has run, a later getInstance("other") still returns the
     * locator carrying the first name.
     */
    static ServiceLocator getInstance(String name) {
        // Reading the volatile field once into a local keeps the common path, after creation, down
        // to one volatile read and no locking.
        ServiceLocator l = instance;
        if (l == null) {
            // Only threads that saw null get here, and they take turns on the lock.
            synchronized (instanceLock) {
                // Re-read under the lock, so a thread that waited while another thread created the
                // locator sees it now and skips construction; without this check two racing first
                // calls could each build a locator.
                l = instance;
                if (l == null) {
                    // Sets the field and the local in one expression, so the return below hands
                    // back the new locator without reading the volatile field again.
                    instance = l = new ServiceLocator(name);
                }
            }
        }
        // Returns the existing or the just-created locator; two racing first calls both receive
        // the same object.
        return l;
    }

    /**
     * Public entry point. The constructor is package-private, so code outside this package reaches
     * a locator only through here or getInstance(String).
     */
    public static ServiceLocator getInstance() {
        // Every DependencyResolver of the singleton receives this string, unless
        // getInstance(String) ran first with another name.
        return ServiceLocator.getInstance("welroren.secsignid.service");
    }

    /**
     * Resets the request scope within the per-thread dependency registry. This creates a new,
     * empty dependency container for the current thread.
     */
    public void resetRequestScope() {
        // Logs the thread name so that scope resets can be matched to threads in the debug output.
        Logger.debug(() -> "Initializing request scoped dependency registry for thread " + Thread.currentThread().getName());
        // Replaces whatever registry this thread held, so request-scoped registrations made
        // earlier on this thread are no longer seen by resolve here. Other threads keep their own
        // registries.
        this.requestScopedRegistry.set(new DependencyRegistry());
    }

    /**
     * Ensures that the current thread has a request scope. If it doesn't have one yet,
     * the request scope is reset.
     */
    public void ensureRequestScope() {
        // Idempotent: a thread that already has a registry keeps it together with its
        // registrations, and only a thread with none gets a new, empty one.
        if (!this.hasRequestScope()) this.resetRequestScope();
    }

    /**
     * Checks if a request scope exists for the current thread.
     *
     * @return {@code true} if the request scope exists for the {@link Thread} that called this method.
     */
    public boolean hasRequestScope() {
        // This ThreadLocal has no initial value, unlike commitHooks, so get() returns null on any
        // thread that has not yet called resetRequestScope.
        return this.requestScopedRegistry.get() != null;
    }

    /**
     * Registers a dependency with request scope, that means it's only registered for the current {@link Thread}.
     *
     * @param serviceType Class of the dependency to register
     * @param instance    Instance of this dependency
     * @param <T>         Type of the dependency
     */
    public <T> void registerRequestScoped(@NotNull Class<T> serviceType, @NotNull T instance) {
        // Creating the scope first guarantees that the get() below is not null.
        this.ensureRequestScope();
        Logger.debug(() -> "Registering request scoped dependency for " + serviceType + " instance " + instance + " for thread " + Thread.currentThread().getName());
        // Delegates to registerInstance on this thread's registry; replaceRequestScoped differs
        // only in calling registerOrReplaceInstance.
        this.requestScopedRegistry.get().registerInstance(serviceType, instance);
    }

    /**
     * Re-registers a dependency for the current {@link Thread}.
     *
     * @param serviceType Class of the dependency
     * @param newInstance New instance to register for this class
     * @param <T>         Type of the dependency
     */
    public <T> void replaceRequestScoped(@NotNull Class<T> serviceType, @NotNull T newInstance) {
        // Same order as registerRequestScoped: the scope is made sure first, so the registry
        // fetched below exists.
        this.ensureRequestScope();
        Logger.debug(() -> "Registering request scoped dependency (with replacement) for class " + serviceType + " instance " + newInstance + " for thread " + Thread.currentThread().getName());
        this.requestScopedRegistry.get().registerOrReplaceInstance(serviceType, newInstance);
    }

    /**
     * Registers all registrations given as java varargs in a nested registry of the current
     * per-thread registry.
     *
     * @param registrations An array of {@link DependencyRegistration} to register, not null.
     * @return the nested {@link DependencyRegistry} created for the registrations.
     */
    public DependencyRegistry registerRequestScopedAll(DependencyRegistration<?>... registrations) {
        // A null array, for example an explicit cast of null to DependencyRegistration<?>[], fails
        // here with a NullPointerException carrying this message. An empty call passes this check
        // and still reaches createNestedRegistry.
        Objects.requireNonNull(registrations, "Dependency registrations must not be null");

        this.ensureRequestScope();

        // Only logs each registration. The registrations themselves are handed to the registry
        // together in the single call below.
        Arrays.asList(registrations).forEach(r -> {
            Logger.debug(() -> "Registering request scoped dependencies for class " + r + " for thread " + Thread.currentThread().getName());
        });

        // The nested registry is returned so that the caller can later pass the same object to
        // unregisterNested. That method works on the calling thread's registry, so the call
        // belongs on the thread that created the nested registry.
        return this.requestScopedRegistry.get().createNestedRegistry(registrations);
    }

    /**
     * Removes the given nested registry from the current thread's request scoped registry.
     * Does nothing if the given registry is null.
     *
     * @param nestedRegistry Registry to be removed.
     */
    public void unregisterNested(DependencyRegistry nestedRegistry) {
        // A null argument is ignored, so a caller can pass on the result of
        // registerRequestScopedAll without a null check.
        if (nestedRegistry == null) return;
        try {
            // Unlike the register methods, this does not call ensureRequestScope, so the current
            // thread must already have a request registry; otherwise get() is null here. The
            // nested registry goes back through mergeNestedRegistry.
            this.requestScopedRegistry.get().mergeNestedRegistry(nestedRegistry);
        } catch (QbeException e) {
            // The checked QbeException is wrapped in an unchecked exception that keeps it as the
            // cause, so callers of unregisterNested need no throws clause for it.
            throw new RuntimeException("Error while trying to unregister a nested dependency registry", e);
        }
    }

    /**
     * Registers a dependency with application scope.
     * <code>requestedClass</code> is the class which is passed when resolving the dependency.
     * This may be a base class or an interface.
     *
     * @param <T>            The class to be returned
     * @param requestedClass the class to return when requested the dependency.
     * @param givenInstance  an object of the requested class to return.
     */
    public <T> void registerAppScoped(Class<T> requestedClass, T givenInstance) {
        // Also creates a request registry for the calling thread if it has none, even though the
        // dependency itself goes into the shared application registry below.
        this.ensureRequestScope();
        Logger.debug(() -> "Registering app scoped dependency for " + requestedClass + " instance " + givenInstance + " for thread " + Thread.currentThread().getName());
        // The application registry is one object for all threads, so a registration made here is
        // passed to every later resolve, whichever thread calls it.
        this.appScopedRegistry.registerInstance(requestedClass, givenInstance);
    }

    /**
     * Resolves a class via the application scoped and the current thread's request scoped registry.
     *
     * @param requestedClass Type of the dependency
     * @param <T>            Type of the dependency
     * @return requested class as response
     */
    public <T> T resolve(@NotNull Class<T> requestedClass) throws RestException {
        // A new resolver is built for every call from the locator name and a two-element list: the
        // shared registry first, then the calling thread's request registry as it is at this
        // moment. resolve does not create a request scope, so on a thread that has none the second
        // element is null.
        DependencyResolver reg = new DependencyResolver(this.name, Arrays.asList(this.appScopedRegistry, this.requestScopedRegistry.get()));
        try {
            // The resolver takes the Class and returns a plain Object, which is why the cast below
            // is needed.
            Object o = reg.resolve(requestedClass);
            // A null result becomes an exception here, naming the class and the thread id. This is
            // why the typed getters below can be marked @NotNull.
            if (o == null) {
                throw new RuntimeException(
                    "Could not resolve request scoped dependency instance for class " + requestedClass.getSimpleName() + " for thread " + Thread.currentThread().getId()
                );
            }
            // Generics erase T, so this cast is not checked at runtime. An object of another type
            // would fail only where the caller uses the result as T.
            return (T) o;

        } catch (ResolutionException e) {
            // Configuration errors from the resolver are rethrown unchecked with the class's
            // simple name and the thread id, keeping the ResolutionException as the cause.
            throw new RuntimeException("Error in service configuration found while trying to resolve service " + requestedClass.getSimpleName() + " for thread " + Thread.currentThread().getId(), e);
        }
    }

    /**
     * @return the tasks to run once the current thread's transaction commits
     */
    @NotNull
    public List<Runnable> getCommitHooks() {
        // withInitial gives each thread its own empty list the first time it is read, so this
        // never returns null. The returned list is the thread's live list: adding to it registers
        // a hook for this thread only, and repeated calls on one thread return the same list.
        return this.commitHooks.get();
    }

    /**
     * Each getter from here to the end of the class is a single call to resolve with its own class
     * literal. They all share resolve's behaviour: they return what the resolver finds, or throw a
     * RuntimeException when nothing is found or the configuration fails.
     */
    public PostProcessingCallbacks getPostProcessingCallbacks() throws RestException {
        return this.resolve(PostProcessingCallbacks.class);
    }

    @NotNull
    public SignUpConfigRepository getSignUpConfigRepository() throws RestException {
        return this.resolve(SignUpConfigRepository.class);
    }

    @NotNull
    public IdProfileConfigService getIdProfileConfigService() throws RestException {
        return this.resolve(IdProfileConfigService.class);
    }

    @NotNull
    public ContactDirectoryChecker getContactDirectoryChecker() throws RestException {
        return this.resolve(ContactDirectoryChecker.class);
    }

    @NotNull
    public SamlServiceProvDao getSamlServiceProvDao() throws RestException {
        return this.resolve(SamlServiceProvDao.class);
    }

    @NotNull
    public OidcClientService getOidcClientService() throws RestException {
        return this.resolve(OidcClientService.class);
    }

    @NotNull
    public OidcIdentityProvService getOidcIdentityProvService() throws RestException {
        return this.resolve(OidcIdentityProvService.class);
    }

    @NotNull
    public ConfigLoader getConfigLoader() throws RestException {
        return this.resolve(ConfigLoader.class);
    }

    @NotNull
    public SignatureSettingsService getSignatureSettingsService() throws RestException {
        return this.resolve(SignatureSettingsService.class);
    }

    @NotNull
    public SignerOptionsService getSignerOptionsService() throws RestException {
        return this.resolve(SignerOptionsService.class);
    }

    @NotNull
    public WorkflowStatusService getWorkflowStatusService() throws RestException {
        return this.resolve(WorkflowStatusService.class);
    }

    public WorkflowPortfolioSettingsService getWorkflowPortfolioSettingsService() throws RestException {
        return this.resolve(WorkflowPortfolioSettingsService.class);
    }

    @NotNull
    public WflMetaDataTypeService getWflMetaDataTypeService() throws RestException {
        return this.resolve(WflMetaDataTypeService.class);
    }

    /**
     * The lookup key and the declared return type are both WorkflowConfigService2.
     */
    @NotNull
    public WorkflowConfigService2 getWorkflowConfigService() throws RestException {
        return this.resolve(WorkflowConfigService2.class);
    }

    @NotNull
    public SignatureConfigService getSignatureConfigService() throws RestException {
        return this.resolve(SignatureConfigService.class);
    }

    @NotNull
    public DefaultBoFactory getDefaultBoFactory() throws RestException {
        return this.resolve(DefaultBoFactory.class);
    }

    @NotNull
    public SmsProviderConfigService getSmsProviderConfigService() throws RestException {
        return this.resolve(SmsProviderConfigService.class);
    }

    public ConfigService getConfigService() throws RestException {
        return this.resolve(ConfigService.class);
    }

    /**
     * Uses UserLookupService.class as its key, the same key as getUserLookupServiceAlt further
     * down.
     */
    public UserLookupService getUserLookupService() throws RestException {
        return this.resolve(UserLookupService.class);
    }

    public UserSearchService getUserSearchService() throws RestException {
        return this.resolve(UserSearchService.class);
    }

    public PortfolioService getPortfolioService() throws RestException {
        return this.resolve(PortfolioService.class);
    }

    @NotNull
    public ExpirationCalculator getExpirationCalculator() throws RestException {
        return this.resolve(ExpirationCalculator.class);
    }

    @NotNull
    public ExpirationWarningSender getExpirationWarningSender() throws RestException {
        return this.resolve(ExpirationWarningSender.class);
    }

    @NotNull
    public PortfolioReminderFilter getPortfolioReminderFilter() throws RestException {
        return this.resolve(PortfolioReminderFilter.class);
    }

    @NotNull
    public PortfolioExpiryChecker getPortfolioExpiryChecker() throws RestException {
        return this.resolve(PortfolioExpiryChecker.class);
    }

    /**
     * Uses PortfolioMetadataHelper.class, the same key as getPortfolioMetadataHelperAlt further
     * down.
     */
    @NotNull
    public PortfolioMetadataHelper getPortfolioMetadataHelper() throws RestException {
        return this.resolve(PortfolioMetadataHelper.class);
    }


    @NotNull
    public SignatureHistoryService2 getSignatureHistoryService2() throws RestException {
        return this.resolve(SignatureHistoryService2.class);
    }

    @NotNull
    public SignatureHistoryService getSignatureHistoryService() throws RestException {
        return this.resolve(SignatureHistoryService.class);
    }

    @NotNull
    public IdentVerifyHistoryService getIdentVerifyHistoryService() throws RestException {
        return this.resolve(IdentVerifyHistoryService.class);
    }

    @NotNull
    public SmsHistoryService getSmsHistoryService() throws RestException {
        return this.resolve(SmsHistoryService.class);
    }

    @NotNull
    public PortfolioWorkflowHandler getPortfolioWorkflowHandler() throws RestException {
        return this.resolve(PortfolioWorkflowHandler.class);
    }

    @NotNull
    public WorkflowFilterBuilder getWorkflowFilterBuilder() throws RestException {
        return this.resolve(WorkflowFilterBuilder.class);
    }

    @NotNull
    public PortfolioCloner getPortfolioCloner() throws RestException {
        return this.resolve(PortfolioCloner.class);
    }

    @NotNull
    public ChatbotConfigService getChatbotConfigService() throws RestException {
        return this.resolve(ChatbotConfigService.class);
    }

    @NotNull
    public WorkflowClosureDispatcher getWorkflowClosureDispatcher() throws RestException {
        return this.resolve(WorkflowClosureDispatcher.class);
    }

    public DocumentHasher getDocumentHasher() throws RestException {
        return this.resolve(DocumentHasher.class);
    }

    public WorkflowDocumentAccess getWorkflowDocumentAccess() throws RestException {
        return this.resolve(WorkflowDocumentAccess.class);
    }

    public WorkflowMailer getWorkflowMailer() throws RestException {
        return this.resolve(WorkflowMailer.class);
    }

    public WebhookDispatcher getWebhookDispatcher() throws RestException {
        return this.resolve(WebhookDispatcher.class);
    }

    public WorkflowHistoryUpdater getWorkflowHistoryUpdater() throws RestException {
        return this.resolve(WorkflowHistoryUpdater.class);
    }

    public WorkflowProtConfService getWorkflowProtConfService() throws RestException {
        return this.resolve(WorkflowProtConfService.class);
    }

    public PortfolioMetadataService getPortfolioMetadataService() throws RestException {
        return this.resolve(PortfolioMetadataService.class);
    }

    public UploadDocService getUploadDocService() throws RestException {
        return this.resolve(UploadDocService.class);
    }

    @NotNull
    public SealSignConfigService getSealSignConfigService() throws RestException {
        return this.resolve(SealSignConfigService.class);
    }

    public PermissionChecker getPermissionChecker() throws RestException {
        return this.resolve(PermissionChecker.class);
    }

    public WorkflowAccessChecker getWorkflowAccessChecker() throws RestException {
        return this.resolve(WorkflowAccessChecker.class);
    }

    public PresetService getPresetService() throws RestException {
        return this.resolve(PresetService.class);
    }

    public ActionCreditService getActionCreditService() throws RestException {
        return this.resolve(ActionCreditService.class);
    }

    public DocumentInfoService getDocumentInfoService() throws RestException {
        return this.resolve(DocumentInfoService.class);
    }

    public EMailGroupService getEMailGroupService() throws RestException {
        return this.resolve(EMailGroupService.class);
    }

    public AuthIdService getAuthIdService() throws RestException {
        return this.resolve(AuthIdService.class);
    }

    public GenericUserGroupDetails getGenericUserGroupDetails() throws RestException {
        return this.resolve(GenericUserGroupDetails.class);
    }

    public AuthIdService2 getAuthIdService2() throws RestException {
        return this.resolve(AuthIdService2.class);
    }

    public PortfolioStepService getPortfolioStepService() throws RestException {
        return this.resolve(PortfolioStepService.class);
    }

    public ContactLookup getContactLookup() throws RestException {
        return this.resolve(ContactLookup.class);
    }

    public ExternalUserService getExternalUserService() throws RestException {
        return this.resolve(ExternalUserService.class);
    }

    public SignaturePortalImageDataBuilder getSignaturePortalImageDataBuilder() throws RestException {
        return this.resolve(SignaturePortalImageDataBuilder.class);
    }

    @NotNull
    public IdProfileService2 getIdProfileService2() throws RestException {
        return this.resolve(IdProfileService2.class);
    }

    @NotNull
    public IdProfileService getIdProfileService() throws RestException {
        return this.resolve(IdProfileService.class);
    }

    public WorkflowTemplateService getWorkflowTemplateService() throws RestException {
        return this.resolve(WorkflowTemplateService.class);
    }

    public DocVecSigInfoStore getDocVecSigInfoStore() throws RestException {
        return this.resolve(DocVecSigInfoStore.class);
    }

    @NotNull
    public LocalizerFactory getLocalizerFactory() throws RestException {
        return this.resolve(LocalizerFactory.class);
    }

    @NotNull
    public ThemeDao getThemeDao() throws RestException {
        return this.resolve(ThemeDao.class);
    }

    @NotNull
    public OrgThemeService getOrgThemeService() throws RestException {
        return this.resolve(OrgThemeService.class);
    }

    @NotNull
    public UploadValidator getUploadValidator() throws RestException {
        return this.resolve(UploadValidator.class);
    }

    public PermalinkService getPermalinkService() throws RestException {
        return this.resolve(PermalinkService.class);
    }

    public SmtpConfigService getSmtpConfigService() throws RestException {
        return this.resolve(SmtpConfigService.class);
    }

    @NotNull
    public RemoteSignatureService getRemoteSignatureService() throws RestException {
        return this.resolve(RemoteSignatureService.class);
    }

    @NotNull
    public RemoteSigProvService2 getRemoteSigProvService2() throws RestException {
        return this.resolve(RemoteSigProvService2.class);
    }

    public CertificateService getCertificateService() throws RestException {
        return this.resolve(CertificateService.class);
    }

    @NotNull
    public SoftSignUnitService2 getSoftSignUnitService2() throws RestException {
        return this.resolve(SoftSignUnitService2.class);
    }

    @NotNull
    public SignatureCertificateService getSignatureCertificateService() throws RestException {
        return this.resolve(SignatureCertificateService.class);
    }

    @NotNull
    public SignatureConfigUtil getSignatureConfigUtil() throws RestException {
        return this.resolve(SignatureConfigUtil.class);
    }

    @NotNull
    public SignerDataSource getSignerDataSource() throws RestException {
        return this.resolve(SignerDataSource.class);
    }

    public SoftSignUnitService getSoftSignUnitService() throws RestException {
        return this.resolve(SoftSignUnitService.class);
    }

    /**
     * Same class literal as getUserLookupService, so both methods run an identical lookup over the
     * same two registries.
     */
    public UserLookupService getUserLookupServiceAlt() throws RestException {
        return this.resolve(UserLookupService.class);
    }

    public FormGenerator getFormGenerator() throws RestException {
        return this.resolve(FormGenerator.class);
    }

    @NotNull
    public ContactRepository getContactRepository() throws RestException {
        return this.resolve(ContactRepository.class);
    }

    @NotNull
    public ContactFilter getContactFilter() throws RestException {
        return this.resolve(ContactFilter.class);
    }

    public PortfolioMetadataHelper getPortfolioMetadataHelperAlt() throws RestException {
        return this.resolve(PortfolioMetadataHelper.class);
    }

    public FormFieldUpdater getFormFieldUpdater() throws RestException {
        return this.resolve(FormFieldUpdater.class);
    }

    public ExternalSignerService getExternalSignerService() throws RestException {
        return this.resolve(ExternalSignerService.class);
    }

    public WflPfStepSignerQueries getWflPfStepSignerQueries() throws RestException {
        return this.resolve(WflPfStepSignerQueries.class);
    }

    public BulkSignService getBulkSignService() throws RestException {
        return this.resolve(BulkSignService.class);
    }

    public WorkflowReminderService getWorkflowReminderService() throws RestException {
        return this.resolve(WorkflowReminderService.class);
    }

    @NotNull
    public WorkflowPortfolioService getWorkflowPortfolioService() throws RestException {
        return this.resolve(WorkflowPortfolioService.class);
    }

    public UserAccountRepository getUserAccountRepository() throws RestException {
        return this.resolve(UserAccountRepository.class);
    }

    public PortfolioStateUpdater getPortfolioStateUpdater() throws RestException {
        return this.resolve(PortfolioStateUpdater.class);
    }

    @NotNull
    public SignerConfigSupplier getSignerConfigSupplier() throws RestException {
        return this.resolve(SignerConfigSupplier.class);
    }

    @NotNull
    public EmailEncrConService getEmailEncrConService() throws RestException {
        return this.resolve(EmailEncrConService.class);
    }

    @NotNull
    public EmailEncrConHistService getEmailEncrConHistService() throws RestException {
        return this.resolve(EmailEncrConHistService.class);
    }

    @NotNull
    public EmailSignConService getEmailSignConService() throws RestException {
        return this.resolve(EmailSignConService.class);
    }

    @NotNull
    public EmailSignConHistService getEmailSignConHistService() throws RestException {
        return this.resolve(EmailSignConHistService.class);
    }

    /**
     * The key passed to resolve is EmailSignConRepository, the same type that the method returns.
     */
    @NotNull
    public EmailSignConRepository getEmailSignConDao2() throws RestException {
        return this.resolve(EmailSignConRepository.class);
    }

    @NotNull
    public AutoSigPosStore getAutoSigPosStore() throws RestException {
        return this.resolve(AutoSigPosStore.class);
    }

    @NotNull
    public SignatureRuleService getSignatureRuleService() throws RestException {
        return this.resolve(SignatureRuleService.class);
    }

    @NotNull
    public DocClassTemplateService getDocClassTemplateService() throws RestException {
        return this.resolve(DocClassTemplateService.class);
    }

    @NotNull
    public ContactDirectoryService getContactDirectoryService() throws RestException {
        return this.resolve(ContactDirectoryService.class);
    }

    @NotNull
    public ContactDirectorySessionlessService getContactDirectorySessionlessService() throws RestException {
        return this.resolve(ContactDirectorySessionlessService.class);
    }

    @NotNull
    public SettingsService getSettingsService() throws RestException {
        return this.resolve(SettingsService.class);
    }

    @NotNull
    public CsvImportMapper getCsvImportMapper() throws RestException {
        return this.resolve(CsvImportMapper.class);
    }

    @NotNull
    public OrgSettingService getOrgSettingService() throws RestException {
        return this.resolve(OrgSettingService.class);
    }

    @NotNull
    public ContactDirectoryShareService getContactDirectoryShareService() throws RestException {
        return this.resolve(ContactDirectoryShareService.class);
    }

    @NotNull
    public ContactDirectoryShareSessionlessService getContactDirectoryShareSessionlessService() throws RestException {
        return this.resolve(ContactDirectoryShareSessionlessService.class);
    }

    @NotNull
    public SmtpInboxConfigService getSmtpInboxConfigService() throws RestException {
        return this.resolve(SmtpInboxConfigService.class);
    }

    @NotNull
    public SignerLookupService getSignerLookupService() throws RestException {
        return this.resolve(SignerLookupService.class);
    }

    @NotNull
    public ContactDirectoryGroupService getContactDirectoryGroupService() throws RestException {
        return this.resolve(ContactDirectoryGroupService.class);
    }

    @NotNull
    public UserGroupVisibilityService getUserGroupVisibilityService() throws RestException {
        return this.resolve(UserGroupVisibilityService.class);
    }

    @NotNull
    public OrgInheritConfigService getOrgInheritConfigService() throws RestException {
        return this.resolve(OrgInheritConfigService.class);
    }

    @NotNull
    public OrgContactService getOrgContactService() throws RestException {
        return this.resolve(OrgContactService.class);
    }

    @NotNull
    public ContactRequestService getContactRequestService() throws RestException {
        return this.resolve(ContactRequestService.class);
    }

    @NotNull
    public PinAccountService getPinAccountService() throws RestException {
        return this.resolve(PinAccountService.class);
    }

    @NotNull
    public WorkflowStepDelegator getWorkflowStepDelegator() throws RestException {
        return this.resolve(WorkflowStepDelegator.class);
    }

    @NotNull
    public PortfolioStatusChecker getPortfolioStatusChecker() throws RestException {
        return this.resolve(PortfolioStatusChecker.class);
    }

    @NotNull
    public SameSignerChecker getSameSignerChecker() throws RestException {
        return this.resolve(SameSignerChecker.class);
    }

    @NotNull
    public WorkflowStepSignerManager getWorkflowStepSignerManager() throws RestException {
        return this.resolve(WorkflowStepSignerManager.class);
    }

    @NotNull
    public SignerStepDispatcher getSignerStepDispatcher() throws RestException {
        return this.resolve(SignerStepDispatcher.class);
    }

    @NotNull
    public SignerCompletionService getSignerCompletionService() throws RestException {
        return this.resolve(SignerCompletionService.class);
    }

    @NotNull
    public SignaturePortalAutomaticDelegationService getSignaturePortalAutomaticDelegationService() throws RestException {
        return this.resolve(SignaturePortalAutomaticDelegationService.class);
    }

    @NotNull
    public UserTypeGroupService getUserTypeGroupService() throws RestException {
        return this.resolve(UserTypeGroupService.class);
    }

    @NotNull
    public StripeSubRepository getStripeSubRepository() throws RestException {
        return this.resolve(StripeSubRepository.class);
    }

    @NotNull
    public StripeTaDao getStripeTaDao() throws RestException {
        return this.resolve(StripeTaDao.class);
    }

    @NotNull
    public PaymentUserInfoService getPaymentUserInfoService() throws RestException {
        return this.resolve(PaymentUserInfoService.class);
    }

    @NotNull
    public ContingentTemplateService getContingentTemplateService() throws RestException {
        return this.resolve(ContingentTemplateService.class);
    }

    @NotNull
    public StripeSubUsrTypeRepository getStripeSubUsrTypeRepository() throws RestException {
        return this.resolve(StripeSubUsrTypeRepository.class);
    }

    @NotNull
    public TenantUserRestrictionService getTenantUserRestrictionService() throws RestException {
        return this.resolve(TenantUserRestrictionService.class);
    }

    @NotNull
    public ProductNames getProductNames() throws RestException {
        return this.resolve(ProductNames.class);
    }

    @NotNull
    public UserTypeService getUserTypeService() throws RestException {
        return this.resolve(UserTypeService.class);
    }

    @NotNull
    public ApiPackageService getApiPackageService() throws RestException {
        return this.resolve(ApiPackageService.class);
    }

    @NotNull
    public ApiSpecResolver getApiSpecResolver() throws RestException {
        return this.resolve(ApiSpecResolver.class);
    }

    @NotNull
    public PortfolioSearchService getPortfolioSearchService() throws RestException {
        return this.resolve(PortfolioSearchService.class);
    }

    @NotNull
    public ContactSourceProvider getContactSourceProvider() throws RestException {
        return this.resolve(ContactSourceProvider.class);
    }

    /**
     * Resolves SecSignIdUserLookupService.class, which is also the declared return type.
     */
    @NotNull
    public SecSignIdUserLookupService getAuthIdUserLookupService() throws RestException {
        return this.resolve(SecSignIdUserLookupService.class);
    }

    @NotNull
    public DocumentService getDocumentService() throws RestException {
        return this.resolve(DocumentService.class);
    }

    @NotNull
    public PortfolioDocumentService getPortfolioDocumentService() throws RestException {
        return this.resolve(PortfolioDocumentService.class);
    }

    @NotNull
    public IdentifiedUserService getIdentifiedUserService() throws RestException {
        return this.resolve(IdentifiedUserService.class);
    }

    @NotNull
    public LlmProviderService getLlmProviderService() throws RestException {
        return this.resolve(LlmProviderService.class);
    }

    @NotNull
    public ChatbotService getChatbotService() throws RestException {
        return this.resolve(ChatbotService.class);
    }

    @NotNull
    public NotificationService getNotificationService() throws RestException {
        return this.resolve(NotificationService.class);
    }

    @NotNull
    public OrgService getOrgService() throws RestException {
        return this.resolve(OrgService.class);
    }

    @NotNull
    public TenantMigration getTenantMigration() throws RestException {
        return this.resolve(TenantMigration.class);
    }

    @NotNull
    public ArchiveDocumentService getArchiveDocumentService() throws RestException {
        return this.resolve(ArchiveDocumentService.class);
    }

    @NotNull
    public DocumentFormFiller getDocumentFormFiller() throws RestException {
        return this.resolve(DocumentFormFiller.class);
    }

    @NotNull
    public DocumentRevocationService getDocumentRevocationService() throws RestException {
        return this.resolve(DocumentRevocationService.class);
    }

    @NotNull
    public PortfolioArchiver getPortfolioArchiver() throws RestException {
        return this.resolve(PortfolioArchiver.class);
    }

    @NotNull
    public ArchPortfolioRepository getArchPortfolioRepository() throws RestException {
        return this.resolve(ArchPortfolioRepository.class);
    }

    @NotNull
    public ArchiveFilterBuilder getArchiveFilterBuilder() throws RestException {
        return this.resolve(ArchiveFilterBuilder.class);
    }

    @NotNull
    public PortfolioDataLoader getPortfolioDataLoader() throws RestException {
        return this.resolve(PortfolioDataLoader.class);
    }

    @NotNull
    public DocumentCheckService getDocumentCheckService() throws RestException {
        return this.resolve(DocumentCheckService.class);
    }

    @NotNull
    public DocumentKeywordSearch getDocumentKeywordSearch() throws RestException {
        return this.resolve(DocumentKeywordSearch.class);
    }

    @NotNull
    public SignatureVerificationService getSignatureVerificationService() throws RestException {
        return this.resolve(SignatureVerificationService.class);
    }

    @NotNull
    public WebformTemplateService getWebformTemplateService() throws RestException {
        return this.resolve(WebformTemplateService.class);
    }

    @NotNull
    public MailAdminConfigService getMailAdminConfigService() throws RestException {
        return this.resolve(MailAdminConfigService.class);
    }

    @NotNull
    public EmailDecryptionService getEmailDecryptionService() throws RestException {
        return this.resolve(EmailDecryptionService.class);
    }

    @NotNull
    public MailEncryptionService getMailEncryptionService() throws RestException {
        return this.resolve(MailEncryptionService.class);
    }

    @NotNull
    public CollectedCertStore getCollectedCertStore() throws RestException {
        return this.resolve(CollectedCertStore.class);
    }

    @NotNull
    public IpBlockConfigStore getIpBlockConfigStore() throws RestException {
        return this.resolve(IpBlockConfigStore.class);
    }

    @NotNull
    public ToolService getToolService() throws RestException {
        return this.resolve(ToolService.class);
    }

    @NotNull
    public PortfolioSender getPortfolioSender() throws RestException {
        return this.resolve(PortfolioSender.class);
    }

    @NotNull
    public SignatureMailStore getSignatureMailStore() throws RestException {
        return this.resolve(SignatureMailStore.class);
    }

    @NotNull
    public WebformService getWebformService() throws RestException {
        return this.resolve(WebformService.class);
    }

    @NotNull
    public DocTypePromptService getDocTypePromptService() throws RestException {
        return this.resolve(DocTypePromptService.class);
    }

    @NotNull
    public QrCodeSignerChecker getQrCodeSignerChecker() throws RestException {
        return this.resolve(QrCodeSignerChecker.class);
    }

    @NotNull
    public EmailKnowledgeService getEmailKnowledgeService() throws RestException {
        return this.resolve(EmailKnowledgeService.class);
    }

    @NotNull
    public ManualSearchService getManualSearchService() throws RestException {
        return this.resolve(ManualSearchService.class);
    }

    /**
     * The only getter without a get prefix; it resolves StorageService in the same way as the
     * others.
     */
    @NotNull
    public StorageService storageService() throws RestException {
        return this.resolve(StorageService.class);
    }

    @NotNull
    public WflTmplSettingService getWflTmplSettingService() throws RestException {
        return this.resolve(WflTmplSettingService.class);
    }

    @NotNull
    public LlmService getLlmService() throws RestException {
        return this.resolve(LlmService.class);
    }

    @NotNull
    public CertServiceMgrFacade getCertServiceMgrFacade() throws RestException {
        return this.resolve(CertServiceMgrFacade.class);
    }

    /**
     * The key passed to resolve is CertProfileFactory, the declared return type.
     */
    @NotNull
    public CertProfileFactory getCertProfileDao() throws RestException {
        return this.resolve(CertProfileFactory.class);
    }

    @NotNull
    public TenantConfigService getTenantConfigService() throws RestException {
        return this.resolve(TenantConfigService.class);
    }

    @NotNull
    public UserContingentManager getUserContingentManager() throws RestException {
        return this.resolve(UserContingentManager.class);
    }

    @NotNull
    public UserDetailsService getUserDetailsService() throws RestException {
        return this.resolve(UserDetailsService.class);
    }

    @NotNull
    public SecSignIdService getSecSignIdService() throws RestException {
        return this.resolve(SecSignIdService.class);
    }

    @NotNull
    public SecSignIdService2 getSecSignIdService2() throws RestException {
        return this.resolve(SecSignIdService2.class);
    }

    @NotNull
    public CertProfileService getCertProfileService() throws RestException {
        return this.resolve(CertProfileService.class);
    }

    @NotNull
    public TenantUserRestrictionDao getTenantUserRestrictionDao() throws RestException {
        return this.resolve(TenantUserRestrictionDao.class);
    }

    @NotNull
    public SealConfigService getSealConfigService() throws RestException {
        return this.resolve(SealConfigService.class);
    }

    @NotNull
    public StripeConfigService getStripeConfigService() throws RestException {
        return this.resolve(StripeConfigService.class);
    }

    @NotNull
    public OrgConfigService getOrgConfigService() throws RestException {
        return this.resolve(OrgConfigService.class);
    }

    @NotNull
    public UserConfigDao getUserConfigDao() throws RestException {
        return this.resolve(UserConfigDao.class);
    }

    @NotNull
    public SoftSignUnitDao getSoftSignUnitDao() throws RestException {
        return this.resolve(SoftSignUnitDao.class);
    }

    public SignatureAnnotationService getSignatureAnnotationService() throws RestException {
        return this.resolve(SignatureAnnotationService.class);
    }

    @NotNull
    public ArchivedMailService getArchivedMailService() throws RestException {
        return this.resolve(ArchivedMailService.class);
    }

    @NotNull
    public ConfigExchangeFacade getConfigExchangeFacade() throws RestException {
        // Like every getter here, this builds a new DependencyResolver for this one call, so the
        // locator itself caches nothing between lookups.
        return this.resolve(ConfigExchangeFacade.class);
    }
}
