/*
 * Stores and reloads per-language translations of a webform template as a three-level tree:
 * translation, items, options. On save each level is inserted, its id is read back through an
 * update call, and the external ids used as DTO map keys are resolved to internal template item
 * and option ids. On load the mapping runs the other way, and rows without a resolvable external
 * id are dropped. Deletion runs bottom-up: options, then items, then translations.
 */
package welroren.secsignerext;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

import welroren.webforms.bo.WFormTempItem;
import welroren.webforms.bo.WFormTmplItemOpt;
import welroren.webforms.bo.WFormTransItem;
import welroren.webforms.bo.WFormTransOption;
import welroren.webforms.bo.WFormTranslation;

/**
 * WebForms implementation of TemplateTranslationService.
 */
@ScopedBinding(module = ModuleType.SIGNATURE_PORTAL, scope = ScopeType.REQUEST)
public class WFormTranslationService implements TemplateTranslationService {

	@Injected
	private WFormTranslationQueries translationDao;

	@Injected
	private WFormTransItemRepository transItemDao;

	@Injected
	private WFormTransOptionQueries transOptionDao;

	/**
	 * Template items supply the external-to-internal id mapping for translation items.
	 */
	@Injected
	private WFormTempItemRepository tempItemRepository;

	/**
	 * Template item options supply the same mapping one level lower, for translation options.
	 */
	@Injected
	private WFormTmplItemOptRepository tmplItemOptRepository;
	
	

	@Override
	public void saveTranslations(@NotNull Long internalTemplateId, @NotNull Map<String, WebformTranslationDto> translations, Long userId, Long organisationId) throws SecSignException {

		// Nothing is stored or logged for an empty map. Existing translations are not removed
		// here, so replacing them needs deleteTranslations first.
		if (MapUtil.isEmpty(translations)) return;

		Logger.info("Saving translations for template ID: " + internalTemplateId + ", languages: " + translations.keySet());
		for (Map.Entry<String, WebformTranslationDto> translationEntry : translations.entrySet()) {
			saveTranslation(internalTemplateId, translationEntry.getKey(), translationEntry.getValue(), userId, organisationId);
		}
	}

	private void saveTranslation(Long internalTemplateId, String language, WebformTranslationDto translation, Long userId, Long organisationId) throws SecSignException {

		// The map key is copied into the caller's DTO before conversion so the stored row carries
		// its language.
		translation.setLanguage(language);
		WFormTranslation dbTranslation = TransferObject.convertTOToBO(translation, new WFormTranslation());
		dbTranslation.setDateCreated(new Date());
		dbTranslation.setWFormTemplateID(internalTemplateId);
		dbTranslation.setCreatedBy(userId);
		dbTranslation.setOrgId(organisationId);
		translationDao.insert(dbTranslation);

		// Nur nötig damit wir die Übersetzungs-id bekommen
		WFormTranslation dummy = new WFormTranslation();
		// The dummy row is identified by template, language and organisation, plus the id when the
		// insert filled one. The id used for the item rows is taken from update's return value.
		Optional.ofNullable(dbTranslation.getId()).ifPresent(dummy::setId);
		dummy.setWFormTemplateID(internalTemplateId);
		dummy.setLanguage(language);
		dummy.setOrgId(organisationId);
		WFormTranslation translRowAfterUpdate = translationDao.update(dummy);
		Long generatedId = translRowAfterUpdate.getId();


		/* ITEMS **/
		Map<String, WebformTranslationItemDto> items = translation.getItems();
		if (MapUtil.isNotEmpty(items)) {
			// We need a map (external item id -> internal item id)
			List<WFormTempItem> tempItems = tempItemRepository.findByTemplateId(internalTemplateId);
			Map<String, Long> templateExternalToInternalIds = new HashMap<>();
			for (WFormTempItem dbItem : tempItems) {
				// Template items without an external id cannot be referenced from the DTO map and
				// are skipped.
				if (dbItem.getExternalId() == null) continue;
				// The first item with a given external id wins. Template items 5 and 9 both with
				// external id "a" map "a" to 5.
				if (!templateExternalToInternalIds.containsKey(dbItem.getExternalId().toString())) {
					templateExternalToInternalIds.put(dbItem.getExternalId().toString(), dbItem.getId());
				}
			}

			// Items are linked to the translation through the id returned by the update above, not
			// through dbTranslation.
			saveTransItems(generatedId, items, templateExternalToInternalIds, userId, organisationId);
		}
	}

	@Override
	public Map<String, WebformTranslationDto> getTranslations(@NotNull Long internalTemplateId, @NotNull Long organisationId) throws SecSignException {

		List<WFormTranslation> translations = translationDao.findByTemplateAndOrg(internalTemplateId, organisationId);

		Map<String, WebformTranslationDto> results = new HashMap<>();

		for (WFormTranslation dbTranslation : translations) {
			// Rows without a language have no map key and are left out.
			if (dbTranslation.getLanguage() == null) continue;

			WebformTranslationDto translation = TransferObject.copyBOToTO(dbTranslation, new WebformTranslationDto());

			// Jetzt noch Items
			translation.setItems(loadTransItems(dbTranslation.getId(), organisationId));

			// Where several rows share a language, only the first one returned by the query is
			// kept.
			results.putIfAbsent(dbTranslation.getLanguage(), translation);
		}

		return results;
	}

	@Override
	public void deleteTranslations(@NotNull Long internalTemplateId, @NotNull Long organisationId) throws SecSignException {

		List<WFormTranslation> oldTranslations = translationDao.findByTemplateAndOrg(internalTemplateId, organisationId);

		// Dependent elements in right order
		for (WFormTranslation oldTranslation : oldTranslations) {
			// Items and their options go first, so translation rows are never deleted while
			// dependents still exist.
			deleteTransItems(oldTranslation.getId(), organisationId);
		}

		// Then delete ourselves
		translationDao.deleteByTemplateAndOrg(internalTemplateId, organisationId);
	}



	private void saveTransItems(@NotNull Long internalTranslationId, @NotNull Map<String, WebformTranslationItemDto> translationItems, @NotNull Map<String, Long> templateExternalToInternalIds, Long userId, Long organisationId) throws SecSignException {

		for (Map.Entry<String, WebformTranslationItemDto> item : translationItems.entrySet()) {
			saveTransItem(internalTranslationId, item.getKey(), item.getValue(), templateExternalToInternalIds, userId, organisationId);
		}
	}

	private void saveTransItem(Long internalTranslationId, String externalItemId, WebformTranslationItemDto transItem, Map<String, Long> templateExternalToInternalIds, Long userId, Long organisationId) throws SecSignException {

		transItem.setExternalId(externalItemId);
		WFormTransItem dbTransItem = TransferObject.convertTOToBO(transItem, new WFormTransItem());
		dbTransItem.setDateCreated(new Date());
		dbTransItem.setWFormTranslationID(internalTranslationId);
		dbTransItem.setCreatedBy(userId);

		// An external id that is missing from the template leaves the template item id unset. The
		// row is still inserted, but loadTransItems cannot map it back and so never returns it.
		Optional.ofNullable(templateExternalToInternalIds.get(externalItemId)).ifPresent(dbTransItem::setWFormTempItemID);

		transItemDao.insert(dbTransItem);

		// Look up the stored item to get its generated id
		WFormTransItem dummyForGeneration = new WFormTransItem();
		// The lookup row is identified by translation id and template item id, plus the id when
		// the insert set it.
		Optional.ofNullable(dbTransItem.getId()).ifPresent(dummyForGeneration::setId);
		dummyForGeneration.setWFormTranslationID(internalTranslationId);
		dummyForGeneration.setWFormTempItemID(dbTransItem.getWFormTempItemID());


		WFormTransItem transItemAfterUpdate = transItemDao.update(dummyForGeneration);
		Long generatedId = transItemAfterUpdate.getId();


		Map<String, WebformTranslationOptionDto> options = transItem.getOptions();
		if (MapUtil.isNotEmpty(options)) {
			// Map (external option id -> internal option id)
			Map<String, Long> tmplOptExternalToInternalIds = new HashMap<>();

			// Options are mapped only when the item is linked to a template item. Otherwise all
			// options are saved without a template option id.
			Long internalItemId = dbTransItem.getWFormTempItemID();
			if (internalItemId != null) {
				List<WFormTmplItemOpt> dbOptions = tmplItemOptRepository.findByInternalItemId(internalItemId);
				for (WFormTmplItemOpt dbOpt : dbOptions) {
					if (dbOpt.getExternalId() == null) continue;
					if (!tmplOptExternalToInternalIds.containsKey(dbOpt.getExternalId().toString())) {
						tmplOptExternalToInternalIds.put(dbOpt.getExternalId().toString(), dbOpt.getId());
					}
				}
			}

			saveTransOptions(generatedId, options, tmplOptExternalToInternalIds, userId);
		}
	}

	private Map<String, WebformTranslationItemDto> loadTransItems(@NotNull Long internalTranslationId, @NotNull Long organisationId) throws SecSignException {

		List<WFormTransItem> dbTransItems = transItemDao.findByInternalTranslationId(internalTranslationId);
		// Returning early skips the translation and template lookups when there is nothing to map.
		if (dbTransItems.isEmpty()) return new HashMap<>();

		Long internalTmplId = translationDao.findById(internalTranslationId).getWFormTemplateID();
		List<WFormTempItem> dbTmplItems = tempItemRepository.findByTemplateId(internalTmplId);
		// Maps internal template item id to external id, so each stored item can be keyed by the
		// id the client knows.
		Map<Long, String> tmplExternalIds = dbTmplItems.stream().filter(e -> e.getExternalId() != null)
				.collect(Collectors.toMap(Entity::getId, WFormTempItem::getExternalId));


		Map<String, WebformTranslationItemDto> results = new HashMap<>();

		for (WFormTransItem dbItem : dbTransItems) {

			String externalItemId = tmplExternalIds.get(dbItem.getWFormTempItemID());
			// Items whose template item is unknown or has no external id are skipped.
			if (externalItemId == null) continue; // Wir ignorieren den Fall ohne external-ID

			WebformTranslationItemDto transItem = TransferObject.copyBOToTO(dbItem, new WebformTranslationItemDto());
			transItem.setExternalId(externalItemId);

			// Options are resolved against the same template item the translation item points to.
			transItem.setOptions(loadTransOptions(dbItem.getId(), dbItem.getWFormTempItemID(), organisationId));

			// When two stored items resolve to the same external id, the first one is kept.
			results.putIfAbsent(externalItemId, transItem);
		}

		return results;
	}

	private void deleteTransItems(@NotNull Long internalTranslationId, @NotNull Long organisationId) throws SecSignException {

		List<WFormTransItem> oldTransItems = transItemDao.findByInternalTranslationId(internalTranslationId);

		// Delete dependencies
		for (WFormTransItem oldItem : oldTransItems) {
			// Each item's options are removed before the items themselves.
			deleteTransOptions(oldItem.getId());
		}

		transItemDao.deleteByInternalTranslationId(internalTranslationId);
	}


	private void saveTransOptions(@NotNull Long internalTransItemId, @NotNull Map<String, WebformTranslationOptionDto> transOptions, @NotNull Map<String, Long> tmplOptExternalToInternalIds, Long userId) throws SecSignException {

		for (Map.Entry<String, WebformTranslationOptionDto> option : transOptions.entrySet()) {
			String optionExternalId = option.getKey();
			WebformTranslationOptionDto transOption = option.getValue();
			transOption.setExternalId(optionExternalId);

			WFormTransOption dbTransOption = TransferObject.convertTOToBO(transOption, new WFormTransOption());
			dbTransOption.setDateCreated(new Date());
			// New options start with no change date, and the null is cast to pick the Date
			// overload.
			dbTransOption.setDateChanged((Date) null);
			dbTransOption.setWFormTransItemID(internalTransItemId);
			dbTransOption.setCreatedBy(userId);

			// Options without a matching template option are inserted unlinked, and
			// loadTransOptions therefore never returns them.
			Optional.ofNullable(tmplOptExternalToInternalIds.get(optionExternalId)).ifPresent(dbTransOption::setWFormTmplItemOptID);

			transOptionDao.insert(dbTransOption);
		}
	}

	private Map<String, WebformTranslationOptionDto> loadTransOptions(@NotNull Long internalTranslationItemId, Long internalItemId, @NotNull Long organisationId) throws SecSignException {

		List<WFormTransOption> dbTransOptions = transOptionDao.findByTranslationItemId(internalTranslationItemId);
		// An item with no template item gives an empty map even when option rows exist, because no
		// external ids can be resolved.
		if (dbTransOptions.isEmpty() || internalItemId == null) return new HashMap<>();

		List<WFormTmplItemOpt> dbTmplItemOptions = tmplItemOptRepository.findByInternalItemId(internalItemId);
		Map<Long, String> tmplOptExternalIds = dbTmplItemOptions.stream().filter(e -> e.getExternalId() != null)
				.collect(Collectors.toMap(Entity::getId, WFormTmplItemOpt::getExternalId));


		Map<String, WebformTranslationOptionDto> results = new HashMap<>();

		for (WFormTransOption dbOption : dbTransOptions) {

			String externalOptionId = tmplOptExternalIds.get(dbOption.getWFormTmplItemOptID());
			if (externalOptionId == null) continue;

			WebformTranslationOptionDto transOption = TransferObject.copyBOToTO(dbOption, new WebformTranslationOptionDto());
			transOption.setExternalId(externalOptionId);

			// As with items, the first option resolving to a given external id is kept.
			results.putIfAbsent(externalOptionId, transOption);
		}

		return results;
	}

	private void deleteTransOptions(@NotNull Long internalTranslationItemId) throws SecSignException {

		// Removes every option row of the given translation item in one call.
		transOptionDao.deleteByTranslationItemId(internalTranslationItemId);
	}


}
