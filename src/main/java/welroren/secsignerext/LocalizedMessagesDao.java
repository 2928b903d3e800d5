/*
 * Holds a static two-level table of error texts, keyed first by language code ("en" or "de") and
 * then by message key. The static initializer fills both languages once, when the class loads,
 * with the same 22 keys, so a key present in one language is present in the other. Most texts
 * contain %s placeholders in the style of String.format, and a German text takes the same
 * arguments in the same order as its English counterpart. The class extends the raw AbstractDao
 * and binds no entity type.
 */
package welroren.secsignerext;

import java.util.HashMap;

@RestResource
public class LocalizedMessagesDao extends AbstractDao {

	/**
	 * Stub is a non-static inner class with no members, so creating one needs an enclosing
	 * LocalizedMessagesDao instance.
	 */
	class Stub {
		
	}

	/**
	 * The outer map goes from language code to an inner map, and each inner map goes from message
	 * key to text. The reference is final, but both levels are mutable HashMaps, and only the
	 * static block below writes to them.
	 */
	private static final HashMap<String, HashMap<String, String>> messages =
			new HashMap<String, HashMap<String, String>>();

	/**
	 * Runs once when the class is initialized, so both language tables are complete before any
	 * other code in the class can use them.
	 */
	static
	{
		// The map is registered under "en" before it is filled. This works because put stores the
		// reference, so the entries added afterwards land in the registered map.
		HashMap<String, String> map = new HashMap<String, String>();
		messages.put("en", map);
		map.put("email_error_cancel", "Error: Electronic archiving, document signature cancel");
		map.put("email_error_report", "Error: Electronic archiving, document signature report");
		// Ends with a colon and a space instead of a placeholder, so the text serves as a prefix
		// for whatever detail follows it.
		map.put("database_error", "SecPKI Server, Database error. Cannot start file signing: ");
		// Two %s slots, one for each of the two property names that may not both be set.
		map.put("config_error_duplicate", "SecPKI Server, configuration error. Either property '%s' or '%s' may be set. Both are set.");
		map.put("config_error_missing", "SecPKI Server, configuration error. Property '%s' is missing and not set.");
		// Three %s slots in order: the property name, then its first and second allowed values.
		map.put("config_error_wrongvalue", "SecPKI Server, configuration error. Property '%s' must have either the value '%s' or '%s'.");
		// Uses the same three slots as config_error_wrongvalue, in the same order, but names the
		// problem as an invalid directory mode.
		map.put("config_error_wrongvalue_mode", "SecPKI Server, configuration error: Invalid directory mode. Property '%s' must have either the value '%s' or '%s'.");
		// Takes no arguments, because the allowed values 0, 1 and 2 are written into the text
		// itself.
		map.put("config_error_wrongvalue_sigfilemode", "SecPKI Server, configuration error: Invalid signature file name mode. The signature file name mode must be 0, 1 or 2.");
		// One %s slot for the user ID that was looked up. group_notfound below follows the same
		// pattern for a group ID.
		map.put("user_notfound", "SecPKI Server, configuration error. User with ID '%s' was not found in the database.");
		map.put("group_notfound", "SecPKI Server, configuration error. User group with ID '%s' was not found in the database.");
		// The _name and _id variants differ only in whether their single %s slot receives a config
		// name or an ID. The same holds for the signconfig pair.
		map.put("config_error_sealconfig_name", "SecPKI Server, configuration error. Could not find seal config '%s'.");
		map.put("config_error_sealconfig_id", "SecPKI Server, configuration error. Could not find seal config with ID '%s'.");
		map.put("config_error_signconfig_name", "SecPKI Server, configuration error. Could not find sign config '%s'.");
		map.put("config_error_signconfig_id", "SecPKI Server, configuration error. Could not find sign config with ID '%s'.");
		//
		// General
		//
		map.put("file_error_source_dir_noaccess", "SecPKI Server, system environment error. Signature source directory '%s' does not exist or is not accessible (permissions). Please contact Server Admin.");
		// Each directory role (source, target, Defect and tmp) has a noaccess text and a notadir
		// text, each with a single %s for the directory path.
		map.put("file_error_source_dir_notadir", "SecPKI Server, system environment error. Signature  source directory '%s' is not a directory. Please contact Server Admin.");
		map.put("file_error_target_dir_noaccess", "SecPKI Server, system environment error. Signature target directory '%s' does not exist or is not accessible (permissions). Please contact Server Admin.");
		map.put("file_error_target_dir_notadir", "SecPKI Server, system environment error. Signature target directory '%s' is not a directory. Please contact Server Admin.");
		map.put("file_error_defect_dir_noaccess", "SecPKI Server, system environment error. Signature 'Defect' directory '%s' does not exist or is not accessible (permissions). Please contact Server Admin.");
		map.put("file_error_defect_dir_notadir", "SecPKI Server, system environment error. Signature 'Defect' directory '%s' is not a directory. Please contact Server Admin.");
		map.put("file_error_temp_dir_noaccess", "SecPKI Server, system environment error. Signature 'tmp' directory '%s' does not exist or is not accessible (permissions). Please contact Server Admin.");
		map.put("file_error_temp_dir_notadir", "SecPKI Server, system environment error. Signature 'tmp' directory '%s' is not a directory. Please contact Server Admin.");
		//
		// German
		//
		map = new HashMap<String, String>();
		// The variable points to a fresh map before this put, so the English map already stored
		// under "en" is left untouched while the German entries are added.
		messages.put("de", map);
		// The German entries mirror the English keys one for one, with the same placeholder count
		// and order, so the same arguments fit either language.
		map.put("email_error_cancel", "Fehler: Elektronische Archivierung, Dokument-Signatur Abbruch");
		map.put("email_error_report", "Fehler: Elektronische Archivierung, Dokument-Signatur Report");
		map.put("database_error", "SecPKI Server, Datenbankfehler. Dateisignatur kann nicht gestartet werden: ");
		map.put("config_error_duplicate", "SecPKI Server, Konfigurationsfehler. Entweder Property '%s' oder '%s' darf gesetzt werden. Es sind beide gesetzt.");
		map.put("config_error_missing", "SecPKI Server, Konfigurationsfehler. Property '%s' fehlt und ist nicht gesetzt.");
		map.put("config_error_wrongvalue", "SecPKI Server, Konfigurationsfehler. Property '%s' muss entweder den Wert '%s' oder '%s' haben.");
		map.put("config_error_wrongvalue_mode", "SecPKI Server, Konfigurationsfehler: Ungueltiger Verzeichnismodus. Property '%s' muss entweder den Wert '%s' oder '%s' haben.");
		map.put("config_error_wrongvalue_sigfilemode", "SecPKI Server, Konfigurationsfehler: Ungueltiger Dateinamensmodus. Der Dateimodus muss entweder den Werte 0, 1 oder 2 haben.");
		map.put("user_notfound", "SecPKI Server, Konfigurationsfehler. Nutzer mit ID '%s' wurde nicht in der Datenbank gefunden.");
		map.put("group_notfound", "SecPKI Server, Konfigurationsfehler. Nutzergruppe mit ID '%s' wurde nicht in der Datenbank gefunden.");
		map.put("config_error_sealconfig_name", "SecPKI Server, Konfigurationsfehler. Siegel-Konfiguration '%s' konnte nicht gefunden werden.");
		map.put("config_error_sealconfig_id", "SecPKI Server, Konfigurationsfehler. Siegel-Konfiguration mit ID '%s' konnte nicht gefunden werden.");
		map.put("config_error_signconfig_name", "SecPKI Server, Konfigurationsfehler. Signatur-Konfiguration '%s' konnte nicht gefunden werden.");
		map.put("config_error_signconfig_id", "SecPKI Server, Konfigurationsfehler. Signatur-Konfiguration mit ID '%s' konnte nicht gefunden werden.");
		//
		// General
		//
		map.put("file_error_source_dir_noaccess", "SecPKI Server, Systemumgebungsfehler. Signatur-Basis-Quellverzeichnis '%s' ist nicht vorhanden oder nicht zugreifbar (Rechte). Bitte Server-Admin verständigen.");
		map.put("file_error_source_dir_notadir", "SecPKI Server, Systemumgebungsfehler. Signatur-Basis-Quellverzeichnis '%s' ist kein Verzeichnis. Bitte Server-Admin verständigen.");
		map.put("file_error_target_dir_noaccess", "SecPKI Server, Systemumgebungsfehler. Signatur-Basis-Zielverzeichnis '%s' ist nicht vorhanden oder nicht zugreifbar (Rechte). Bitte Server-Admin verständigen.");
		map.put("file_error_target_dir_notadir", "SecPKI Server, Systemumgebungsfehler. Signatur-Basis-Zielverzeichnis '%s' ist kein Verzeichnis. Bitte Server-Admin verständigen.");
		map.put("file_error_defect_dir_noaccess", "SecPKI Server, Systemumgebungsfehler. Signatur-Basis-'Defect'-Verzeichnis '%s' ist nicht vorhanden oder nicht zugreifbar (Rechte). Bitte Server-Admin verständigen.");
		map.put("file_error_defect_dir_notadir", "SecPKI Server, Systemumgebungsfehler. Signatur-Basis-'Defect'-Verzeichnis '%s' ist kein Verzeichnis. Bitte Server-Admin verständigen.");
		map.put("file_error_temp_dir_noaccess", "SecPKI Server, Systemumgebungsfehler. Signatur-Basis-'tmp'-Verzeichnis '%s' ist nicht vorhanden oder nicht zugreifbar (Rechte). Bitte Server-Admin verständigen.");
		map.put("file_error_temp_dir_notadir", "SecPKI Server, Systemumgebungsfehler. Signatur-Basis-'tmp'-Verzeichnis '%s' ist kein Verzeichnis. Bitte Server-Admin verständigen.");
	}

	/**
	 * No entity type is bound, so there is nothing to instantiate and null is returned.
	 */
	@Override
	protected Entity newEntity() {
		return null;
	}

	
}
