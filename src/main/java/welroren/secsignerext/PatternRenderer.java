/*
 * Renders list views as HTML by filling templates loaded through LoginStepBase with values taken
 * from maps. Each builder joins a start template, a pattern-specific head, one filled item per
 * usable entry and an end template, replacing %token% placeholders in place with
 * StringUtils.replaceTokens. Missing or empty data gets the shared empty-list template instead of
 * items. buildDetailsList holds most of the logic: it chooses the row order and, per pattern name,
 * a REST link and extra tokens for each row. The public build...List methods wrap it in section
 * templates, while buildTreeList nests items by parent id through appendTreeItems.
 */
package welroren.secsignerext;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

import welroren.mobile.bo.MobileDeviceType;

public final class PatternRenderer {

	/**
	 * Renders the rows in list order and writes the row count into %meta%. When add_list_tmpl is
	 * set, the pattern's own _list template comes before the listview start.
	 */
	static StringBuilder buildListView (LoginStepBase loginStep, List<Map<String, Object>>list, String listPattern, boolean add_list_tmpl) {

		StringBuilder processed_html = null;
		if (add_list_tmpl) processed_html = loginStep.loadPattern("pattern/pattern_" + listPattern + "_list.html"); // manual list
		// Reached when the manual template was not requested or loadPattern returned null, so the
		// start template becomes the builder that everything else is appended to.
		if (processed_html == null) processed_html = loginStep.loadPattern("pattern/pattern_listview_start.html"); // automatic list
		else processed_html.append(loginStep.loadPattern("pattern/pattern_listview_start.html")); // manual list

		// header for list
		processed_html.append(loginStep.loadPattern("pattern/pattern_"+listPattern+"_listhead.html"));
		Map<String, String> translationMap = loginStep.buildTranslationMap(new HashMap<>(), null);
		translationMap.put("%listpattern%", listPattern);
		// A null list counts as zero rows here and, further down, also gets the empty template.
		if (list == null) translationMap.put("%meta%", "0");
		// Set the number of results as meta counter
		else translationMap.put("%meta%", String.valueOf(list.size()));
		// This replacement runs before any rows are appended, so it only touches the start and
		// head templates, never the row tokens.
		StringUtils.replaceTokens(processed_html, translationMap);

		// A null list and an empty list both take this branch.
		if (!CollectionUtil.isNotEmpty(list)) processed_html.append(loginStep.loadPattern("pattern/pattern_listview_empty.html"));
		else {
			// rest of list
			StringBuilder baseitem = loginStep.loadPattern("pattern/pattern_"+listPattern+"_listitem.html");
			for (Map<String, Object> entry : list) {
				translationMap = loginStep.toPlaceholderMap(entry);
				// Each row works on a copy of the item template, because replaceTokens changes the
				// builder in place and the template must stay intact for the next row.
				StringBuilder replaced_html = new StringBuilder(baseitem);
				StringUtils.replaceTokens(replaced_html, translationMap);
				processed_html.append(replaced_html);
			}
		}

		processed_html.append(loginStep.loadPattern("pattern/pattern_listview_end.html"));
		return processed_html;
	}



	/**
	 * Renders one row for each entry of data_map whose value is a Map or an Entity, or for every
	 * entry when the pattern name contains "systemprops". The pattern name decides the row order,
	 * the details link and any extra tokens. An empty listPattern leaves out both the _list and
	 * the _listhead templates.
	 */
	static StringBuilder buildDetailsList(LoginStepBase loginStep, Map<String, Object> data_map, String listPattern, boolean add_list_tmpl) {

		StringBuilder processed_html = new StringBuilder();
		if (add_list_tmpl && StringUtils.isNotEmpty(listPattern)) processed_html.append(loginStep.loadPattern("pattern/pattern_" + listPattern + "_list.html"));

		// open listview
		processed_html.append(loginStep.loadPattern("pattern/pattern_listview_start.html"));
		if(StringUtils.isNotEmpty(listPattern)) processed_html.append(loginStep.loadPattern("pattern/pattern_" + listPattern + "_listhead.html"));

		Map<String, String> translationMap;

		boolean isfidodevice = "fidodevice".equals(listPattern);
		boolean issmartcard = "smartcard".equals(listPattern);
		boolean istimestampquota = "timestampquota".equals(listPattern);
		boolean isfidometadata = "fido_metadata".equals(listPattern);
		boolean isforms = "forms".equals(listPattern);
		boolean isSmsHistory = "sms_history".equals(listPattern);
		boolean isProfileHistory = "profile_history".equals(listPattern);
		boolean listPatternContainsSystemProps = StringUtils.contains(listPattern, "systemprops");
		boolean isshadow = StringUtils.endsWith(listPattern, "_shadow");
		// A LinkedHashMap keeps the order the caller inserted, so only other map types get their
		// keys sorted below.
		boolean sortmap = !(data_map instanceof LinkedHashMap);

		// content of table
		translationMap = loginStep.buildTranslationMap(new HashMap<>(), data_map);
		translationMap.put("%listpattern%", listPattern);

		// For these three patterns %secsignid% in the head becomes the request's first path
		// segment, and only when at least one segment exists. The fido_metadata, sms_history and
		// profile_history branches below remove their header value from data_map, which changes
		// the caller's map.
		if(isfidodevice || istimestampquota || issmartcard) {
			int secsignid_length = loginStep.getPathSegmentCount();
			if (secsignid_length > 0)
				StringUtils.replaceTokens(processed_html, Collections.singletonMap("%secsignid%", loginStep.getPathSegment(0)), true);
		}
		else if(isfidometadata) translationMap.put("%legalHeader%", (String) data_map.remove("legalheader"));
		else if(isshadow) {
			String classname;
			// Strips the text after the last underscore, so "idprofile_mobnum_shadow" gives
			// "idprofile_mobnum".
			if (listPattern.equals("idprofile_pwdletter_shadow") || listPattern.equals("idprofile_mobnum_shadow")) {
				classname = listPattern.substring(0, listPattern.lastIndexOf('_'));
			} else {
				classname = listPattern.substring(0, listPattern.lastIndexOf('_')); // remove '_shadow'
			}
			translationMap.put("%classname%", classname);
		}
		else if(isforms) translationMap.put("%classname%", "forms");
		else if (isSmsHistory) translationMap.put("%smshistoryuser%", (String) data_map.remove("smshistoryuser"));
		else if (isProfileHistory) translationMap.put("%profilehistoryuser%", (String) data_map.remove("profilehistoryuser"));

		// Applies the head tokens, including the per-pattern values set above, before any row is
		// appended.
		StringUtils.replaceTokens(processed_html, translationMap);

		// Runs after the header entries were removed from data_map above, so a map that held only
		// such an entry renders the empty template.
		if (!MapUtil.isNotEmpty(data_map))
			processed_html.append(loginStep.loadPattern("pattern/pattern_listview_empty.html"));
		else {
			boolean isremsigaccounts = "remsigaccounts".equals(listPattern);
			boolean issamlservprov = "saml_servprov".equals(listPattern);
			boolean isemailtemplate = "emailtemplate".equals(listPattern);
			boolean isgenusergroup = "genericusergroup".equals(listPattern);
			boolean isextusergroup = "extusergroup".equals(listPattern);
			boolean isusergroup = "usergroup".equals(listPattern);

			List<String> fields;

			// Group, provider, template, unit, account and external-user patterns sort by one
			// field of their entries through sortKeys. All other patterns sort by their key
			// strings.
			if(sortmap) {
				boolean isextuser = "externaluser".equals(listPattern);
				boolean issoftsignunit = "softsignunit".equals(listPattern);
				if (isusergroup || isgenusergroup || isextusergroup || issamlservprov)
					fields = LoginStepBase.sortKeys(data_map, "name");
				else if (isemailtemplate)
					fields = LoginStepBase.sortKeys(data_map, "emailpttrntypeid");
				else if (issoftsignunit)
					fields = LoginStepBase.sortKeys(data_map, "activationdate");
				else if (isremsigaccounts)
					fields = LoginStepBase.sortKeys(data_map, "secsignidusername");
				else if (isextuser)
					fields = LoginStepBase.sortKeys(data_map, "emailAddress");
				else {
					// Natural String order, so "10" comes before "9".
					fields = new ArrayList<>(data_map.keySet());
					Collections.sort(fields);
				}
			}
			else fields = new ArrayList<>(data_map.keySet());

			// Loaded once and copied for each row.
			StringBuilder listitem = loginStep.loadPattern("pattern/pattern_" + listPattern + "_listitem.html");

			// Only the systemprops branch uses this map as it stands: it rewrites %key% and
			// %value% on every pass. Map and Entity rows replace it with their own placeholder
			// map.
			translationMap = new HashMap<>();
			boolean isidpsetup = "identityprov".equals(listPattern);
			boolean isauthsession = "serverauthsession".equals(listPattern);
			boolean issamlattr = "saml_resp_attr".equals(listPattern);
			boolean isOidcIdTokenClaim = "oidc_idtoken_claim".equals(listPattern);
			boolean isDevices = "devices".equals(listPattern);
			boolean isDataItem = "dataitem".equals(listPattern);
			boolean isDataProcess = "dataprocess".equals(listPattern);
			boolean isMobileDevices = "mobiledevices".equals(listPattern);

			for (String entry : fields) {
				String entry_url = null;
				Object item = data_map.get(entry);

				// Systemprops rows take any value type through String.valueOf, so a null value
				// prints as "null".
				if(listPatternContainsSystemProps) {
					translationMap.put("%key%", entry);
					translationMap.put("%value%", String.valueOf(item));
					StringBuilder replaced_html = new StringBuilder(listitem);
					StringUtils.replaceTokens(replaced_html, translationMap);
					processed_html.append(replaced_html);
					continue;
				} else if((item instanceof Map) || (item instanceof Entity)) {
					Map<String, Object> inner_dat;
					if(item instanceof Entity) inner_dat = AbstractDao.toMap((Entity) item);
					else inner_dat = (Map<String, Object>) item;
					translationMap = loginStep.toPlaceholderMap(inner_dat);
					if(isusergroup) {
						entry_url = "/rest/v1/UserGroup/" + inner_dat.get("id");
					}
					else if(isextusergroup) {
						entry_url = "/rest/v1/ExtUserGroup/" + inner_dat.get("id");
					}
					else if(isremsigaccounts) {
						// An account with a user name links to that SecSignId's page at the
						// remsigaccounts anchor. Without a user name it links to the external-user
						// page.
						if (StringUtils.isNotEmpty((String)inner_dat.get("secsignidusername"))) {
							entry_url = "/rest/v1/SecSignId/" + inner_dat.get("secsignidusername") + "#anchor-remsigaccounts-list";
						} else {
							entry_url = "/rest/signatureportal/v1/SPExternalUser";
						}
					} else if(isgenusergroup) {
						// A details id links straight to the generic group. Otherwise the type id
						// picks the target: 1 gives a user group and 2 an external user group,
						// both by referenceid, and any other value gives the generic group by its
						// own id. For example, type 2 with referenceid 7 gives
						// "/rest/v1/ExtUserGroup/7".
						Integer genusergroupdetailsid = MapUtil.getInteger(inner_dat, "genusergroupdetailsid");
						if (genusergroupdetailsid != null) {
							entry_url = "/rest/v1/GenericUserGroup/" + genusergroupdetailsid;
						} else {
							Integer type = MapUtil.getInteger(inner_dat, "genusergrouptypeid");
							if (type == 1) {
								entry_url = "/rest/v1/UserGroup/" + inner_dat.get("referenceid");
							} else if (type == 2) {
								entry_url = "/rest/v1/ExtUserGroup/" + inner_dat.get("referenceid");
							} else {
								entry_url = "/rest/v1/GenericUserGroup/" + inner_dat.get("id");
							}
						}
					}
					else if(isDataProcess) {
						entry_url = "/rest/v1/UserGroupDataProcess/" + inner_dat.get("id");
					}
					else if(isDataItem) {
						entry_url = "/rest/v1/UserGroupDataItem/" + inner_dat.get("id");
					}
					else if(isDevices) {
						entry_url = "/rest/v1/Device/" + inner_dat.get("id");
						// Gives "true" whenever a shadow value is present at all, whatever that
						// value is.
						translationMap.put("%shadowdevice%", Boolean.toString(inner_dat.get("shadow")!=null));
					}
					else if(isemailtemplate) {
						entry_url = "/rest/v1/EMailTemplate/EMailPatternType/" + inner_dat.get("emailpttrntypeid") + "/EMailGroup/" + inner_dat.get("emailgroupid");
					}
					else if(isMobileDevices) {
						// The stored type id must be a Long. It is narrowed to an int and shown by
						// its MobileDeviceType name. No link is set for this pattern.
						translationMap.put("%mobiledevicetypeid%", MobileDeviceType.nameOf(((Long)inner_dat.get("mobiledevicetypeid")).intValue()));
					}
					else if(isauthsession) {
						entry_url = "/rest/v1/ServerSession/AuthSession/" + inner_dat.get("authsessionid");
					}
					else if(isshadow) {
						translationMap.put("%changedby%", String.valueOf(inner_dat.get("secsignid")));
					}
					else if(issamlservprov) {
						entry_url = "/rest/v1/SAMLServiceProvider/" + inner_dat.get("id");
					}
					else if(issamlattr) {
						entry_url = "/rest/v1/SAMLResponseAttribute/" + inner_dat.get("id");
						Boolean isMultiValue = (Boolean) inner_dat.get("multivalue");
						// A fixed value takes precedence and is shown in quotes: fixedattrvalue
						// abc becomes "abc" and the source name stays empty. Otherwise the source
						// name is shown and the fixed value stays empty, so the item template gets
						// both tokens either way.
						if (inner_dat.get("fixedattrvalue") != null) {
							translationMap.put("%fixedattrvalue%", "\"" + inner_dat.get("fixedattrvalue") + "\"");
							translationMap.put("%srcattrname%", "");
						} else {
							translationMap.put("%srcattrname%", String.valueOf(inner_dat.get("srcattrname")));
							translationMap.put("%fixedattrvalue%", "");
						}
						// Boolean.TRUE.equals treats a missing or null flag as unchecked.
						if(Boolean.TRUE.equals(isMultiValue))
							translationMap.put("%multivalueactive%", "checked");
						else translationMap.put("%multivalueactive%", "");
					}
					else if(isOidcIdTokenClaim) {
						entry_url = "/rest/v1/OidcIDTokenClaim/" + inner_dat.get("id");
						if (inner_dat.get("fixedattrvalue") != null) {
							translationMap.put("%fixedattrvalue%", "\"" + inner_dat.get("fixedattrvalue") + "\"");
							translationMap.put("%srcattrname%", "");
						} else {
							translationMap.put("%srcattrname%", String.valueOf(inner_dat.get("srcattrname")));
							translationMap.put("%fixedattrvalue%", "");
						}
					}
					else if(isforms) {
						entry_url = "/rest/signatureportal/v1/ui/FormEditor/" + inner_dat.get("id");
					}
					else if(issmartcard) {
						// The link joins the request's first path segment with the card id.
						entry_url = "/rest/v2/Smartcard/" + loginStep.getPathSegment(0) + "/" + inner_dat.get("id");
					}
					else if (isidpsetup) {
						// An idptype of "SAML" links to the SAML provider, and any other idptype
						// links to the OIDC provider.
						if (inner_dat.get("idptype").equals("SAML")) {
							entry_url = "/rest/v1/SAMLIdentityProvider/" + inner_dat.get("id");
						} else {
							entry_url = "/rest/v1/OIDCIdentityProvider/" + inner_dat.get("id");
						}
					}

				} else {
					// Entries that are neither a Map nor an Entity produce no row.
					continue;
				}

				// Both tokens get the same link, and they are set only when one of the branches
				// above chose a URL.
				if (entry_url != null) {
					translationMap.put("%details_url%", entry_url);
					translationMap.put("%itemresturl%", entry_url);
				}

				StringBuilder replaced_html = new StringBuilder(listitem);
				StringUtils.replaceTokens(replaced_html, translationMap, true);
				processed_html.append(replaced_html);
			}
		}

		// end the list
		processed_html.append(loginStep.loadPattern("pattern/pattern_listview_end.html"));

		return processed_html;
	}





	/**
	 * Wraps the details list in the history frame. Passing false leaves out the pattern's own
	 * _list template.
	 */
	public static StringBuilder buildSoftsignUnitHistoryList(LoginStepBase loginStep, Map<String, Object> data_map) {

		// define where to take the html from
		StringBuilder processed_html = loginStep.loadPattern("pattern/pattern_details_softsignunithistory_list.html");
		processed_html.append(buildDetailsList(loginStep, data_map, "softsignunithistory", false));

		processed_html.append(loginStep.loadPattern("pattern/pattern_details_softsignunithistory_list_end.html"));
		return processed_html;
	}



	/**
	 * Nests the entries of data_map by their parentid, then renders them as nested blocks. A row
	 * is checked when its key is in dat. The filter template goes after the optional _list
	 * template and before the listview.
	 */
	public static StringBuilder buildTreeList(LoginStepBase loginStep, Map<String, Object> data_map,
											  Map<String, Object> dat, String listPattern,
											  boolean add_list_html, boolean add_filter_html) {

		Map<String, Object> tree = new HashMap<>();
		try {
			// iterate over the map to create a tree
			Set<String> keys = new HashSet<>(data_map.keySet());
			// An entry whose parentid is null, or names no non-empty entry, becomes a root. Every
			// other entry goes into its parent's "children" map, which is created when the first
			// child arrives.
			for (String key : keys) {
				Map<String, Object> item = MapUtil.getMap(data_map, key);
				Map<String, Object> parentItem = null;
				if (item.get("parentid") != null) {
					parentItem = MapUtil.getMap(data_map, item.get("parentid").toString());
				}

				if (MapUtil.isEmpty(parentItem)) {
					tree.put(key, item);
				}
				else {
					((Map<String, Object>) parentItem.computeIfAbsent("children", k -> new HashMap<String, Object>())).put(key, item);
				}
			}
		} catch (Exception e) {
			// An exception stops the tree building, is logged, and whatever tree was built so far
			// is still rendered.
			Logger.error(e);
		}

		// define where to take the html from
		StringBuilder processed_html = new StringBuilder();

		if(add_list_html) processed_html.append(loginStep.loadPattern("pattern/pattern_" + listPattern + "_list.html"));
		if (add_filter_html) processed_html.append(loginStep.loadPattern("pattern/pattern_dataprocess_filter.html"));

		processed_html.append(loginStep.loadPattern("pattern/pattern_listview_start.html"));
		processed_html.append(loginStep.loadPattern("pattern/pattern_" + listPattern + "_listhead.html"));
		if (tree.isEmpty()) {
			processed_html.append(loginStep.loadPattern("pattern/pattern_listview_empty.html"));
		} else {
			// A null dat means no row is checked.
			if (dat == null) {
				dat = new HashMap<>();
			}
			appendTreeItems(tree, dat, processed_html, loginStep.loadPattern("pattern/pattern_" + listPattern + "_listitem.html"), loginStep);
		}
		processed_html.append(loginStep.loadPattern("pattern/pattern_listview_end.html"));

		// %patternname% is replaced after the rows are appended, so it is filled in the frame and
		// in every row.
		Map<String, String> translationMap = new HashMap<>();
		translationMap.put("%patternname%", listPattern);

		StringUtils.replaceTokens(processed_html, translationMap);

		return processed_html;
	}



	/**
	 * Each level is wrapped in a "ul" div and each item in a "bl" div. Children render inside
	 * their parent's "bl" div through recursion, so the HTML nesting matches the tree depth.
	 */
	private static void appendTreeItems(Map<String, Object> tree, Map<String, Object> data_map,
										StringBuilder processed_html, StringBuilder listitem, LoginStepBase loginStep) {

		processed_html.append("<div class='ul'>\n");
		// Siblings are ordered by their "name" field through sortKeys.
		final List<String> fields = LoginStepBase.sortKeys(tree, "name");
		for (String entry : fields) {
			Map<String, Object> item = MapUtil.getMap(tree, entry);

			Map<String, String> translationMap = loginStep.toPlaceholderMap(item);
			// Keys present in data_map get "checked", and all others get an empty string, so the
			// token is always replaced.
			if (data_map.containsKey(entry)) {
				translationMap.put("%dp-di-checked%", "checked");
			} else {
				translationMap.put("%dp-di-checked%", "");
			}

			StringBuilder replaced_html = new StringBuilder(listitem);
			StringUtils.replaceTokens(replaced_html, translationMap);

			processed_html.append("<div class='bl'>\n");
			processed_html.append(replaced_html);

			if (item.get("children") != null) {
				appendTreeItems(MapUtil.getMap(item, "children"), data_map, processed_html, listitem, loginStep);
			}
			processed_html.append("</div>\n");
		}
		processed_html.append("</div>\n");
	}



	/**
	 * Uses the usergroup pattern, so the rows are sorted by name and link to their UserGroup
	 * pages.
	 */
	public static StringBuilder buildUserGroupsList(LoginStepBase loginStep, Map<String, Object> data_map) {

		StringBuilder processed_html = loginStep.loadPattern("pattern/pattern_details_groups_list.html");
		processed_html.append(buildDetailsList(loginStep, data_map, "usergroup", false));

		processed_html.append(loginStep.loadPattern("pattern/pattern_details_groups_list_end.html"));

		return processed_html;
	}


	public static StringBuilder buildExtUserGroupsList(LoginStepBase loginStep, Map<String, Object> data_map) {

		// define where to take the html from
		StringBuilder processed_html = loginStep.loadPattern("pattern/pattern_details_extgroups_list.html");
		processed_html.append(buildDetailsList(loginStep, data_map, "extusergroup", false));

		processed_html.append(loginStep.loadPattern("pattern/pattern_details_extgroups_list_end.html"));
		return processed_html;
	}


	/**
	 * Unlike the other wrappers, this one appends no closing template after the list.
	 */
	public static StringBuilder buildGenericGroupsList(LoginStepBase loginStep, Map<String, Object> data_map) {

		StringBuilder processed_html = loginStep.loadPattern("pattern/pattern_details_genericgroups_list.html");
		processed_html.append(buildDetailsList(loginStep, data_map, "genericusergroup", false));
		return processed_html;
	}



	public static StringBuilder buildExtLdapDirsList(LoginStepBase loginStep, Map<String, Object> data_map) {

		StringBuilder processed_html = loginStep.loadPattern("pattern/pattern_details_extldapdirs_list.html");
		processed_html.append(buildDetailsList(loginStep, data_map, "extldapdir-short", false));

		processed_html.append(loginStep.loadPattern("pattern/pattern_details_extldapdirs_list_end.html"));
		return processed_html;
	}


	public static StringBuilder buildIpRangesList(LoginStepBase loginStep, Map<String, Object> data_map) {

		// define where to take the html from
		StringBuilder processed_html = loginStep.loadPattern("pattern/pattern_details_grp_ipranges_list.html");
		processed_html.append(buildDetailsList(loginStep, data_map, "iprange", false));
		processed_html.append(loginStep.loadPattern("pattern/pattern_details_grp_ipranges_list_end.html"));
		return processed_html;
	}

	public static StringBuilder buildCertExpiryWarnList(LoginStepBase loginStep, Map<String, Object> data_map) {

		// define where to take the html from
		StringBuilder processed_html = loginStep.loadPattern("pattern/pattern_details_certprofile_expirywarn_list.html");
		processed_html.append(buildDetailsList(loginStep, data_map, "certexpirywarn", false));
		processed_html.append(loginStep.loadPattern("pattern/pattern_details_certprofile_expirywarn_list_end.html"));
		return processed_html;
	}

	public static StringBuilder buildCertDnsDomainsList(LoginStepBase loginStep, Map<String, Object> data_map) {

		// define where to take the html from
		StringBuilder processed_html = loginStep.loadPattern("pattern/pattern_details_certprofile_dnsdomains_list.html");
		processed_html.append(buildDetailsList(loginStep, data_map, "certdnsdomains", false));
		processed_html.append(loginStep.loadPattern("pattern/pattern_details_certprofile_dnsdomains_list_end.html"));
		return processed_html;
	}

	public static StringBuilder buildCertProfilesList(LoginStepBase loginStep, Map<String, Object> data_map) {

		// define where to take the html from
		StringBuilder processed_html = loginStep.loadPattern("pattern/pattern_details_certprofiles_list.html");
		processed_html.append(buildDetailsList(loginStep, data_map, "certprofile-short", false));
		processed_html.append(loginStep.loadPattern("pattern/pattern_details_certprofiles_list_end.html"));
		return processed_html;
	}

	/**
	 * Each of the two certificate maps gets its own localized heading and a cert list, and only
	 * when that map is non-null and non-empty. If both are empty, only the frame templates are
	 * returned.
	 */
	public static StringBuilder buildCertList(LoginStepBase loginStep, Map<String, Object> dataMapSoftSign, Map<String, Object> dataMapQualifiedSoftSign) {

		// define where to take the html from
		StringBuilder processed_html = loginStep.loadPattern("pattern/pattern_details_cert_list.html");
		if (dataMapSoftSign != null && !dataMapSoftSign.isEmpty()) {
			processed_html.append("<h4>" + loginStep.localize("10000351") + "</h4>");
			processed_html.append(buildDetailsList(loginStep, dataMapSoftSign, "cert", false));
		}
		if (dataMapQualifiedSoftSign != null && !dataMapQualifiedSoftSign.isEmpty()) {
			processed_html.append("<h4>" + loginStep.localize("10000352") + "</h4>");
			processed_html.append(buildDetailsList(loginStep, dataMapQualifiedSoftSign, "cert", false));
		}
		processed_html.append(loginStep.loadPattern("pattern/pattern_details_cert_list_end.html"));
		return processed_html;
	}

	public static StringBuilder buildSmartcardHistoryList(LoginStepBase loginStep, Map<String, Object> data_map) {

		StringBuilder processed_html = loginStep.loadPattern("pattern/pattern_details_smartcardhistory_list.html");
		processed_html.append(buildDetailsList(loginStep, data_map, "smartcardhistory", false));
		processed_html.append(loginStep.loadPattern("pattern/pattern_details_smartcardhistory_list_end.html"));

		return processed_html;
	}


	public static StringBuilder buildAcmeEabList(LoginStepBase loginStep, Map<String, Object> data_map) {
		StringBuilder processed_html = loginStep.loadPattern("pattern/pattern_details_acme_eab_list.html");
		processed_html.append(buildDetailsList(loginStep, data_map, "acme_eab", false));
		processed_html.append(loginStep.loadPattern("pattern/pattern_details_acme_eab_list_end.html"));

		return processed_html;
	}

	/**
	 * Rows follow the iteration order of data_map without sorting. Each value must be a map
	 * holding the seal's "id", which goes into the details link.
	 */
	public static StringBuilder buildSealsList(LoginStepBase loginStep, Map<String, Object> data_map) {
		Objects.requireNonNull(data_map, "Given list must not be null.");
		StringBuilder processed_html = new StringBuilder(loginStep.loadPattern("pattern/pattern_listview_start.html"));
		processed_html.append(loginStep.loadPattern("pattern/pattern_usergroup_details_seals_listhead.html"));
		StringBuilder listitem = loginStep.loadPattern("pattern/pattern_usergroup_details_seals_listitem.html");
		// Each seal works on a copy of its data, so the link and default tokens added below never
		// reach the caller's maps.
		for (String uid : data_map.keySet()) {
			Map<String, Object> sealData = MapUtil.getMap(data_map, uid);

			// Copy seal data into a new map
			Map<String,Object> eachConfig = MapUtil.copyMap(sealData);

			// add details_url key to map to create link
			eachConfig.put("%details_url%", "/rest/v1/SealConfig/" + sealData.get("id"));

			// Default values for keys that may be missing
			eachConfig.putIfAbsent("%subject%", "");
			// These defaults make sure the three date and subject tokens are replaced with empty
			// text when the data has no value for them.
			eachConfig.putIfAbsent("%validnotbefore%", "");
			eachConfig.putIfAbsent("%validnotafter%", "");

			StringBuilder replaced_listitem = new StringBuilder(listitem);
			// The copied map serves directly as the token map, so its keys must match the
			// placeholders in the item template.
			StringUtils.replaceTokens(replaced_listitem, eachConfig);
			processed_html.append(replaced_listitem);
		}

		processed_html.append(loginStep.loadPattern("pattern/pattern_listview_end.html"));
		return processed_html;
	}

	/**
	 * Builds HTML listitems from the given data map using the given template. Replaces values in template the inner data map
	 * @param data_map up to two levels of data, level one contains sorted entries for each to be created item.
	 * @param pattern the html pattern from which each item is created
	 */
	@NotNull
	public static StringBuilder buildItemsFromTemplate(LoginStepBase loginStep, Map<String, Object> data_map, String pattern) {
		StringBuilder stringBuilder = new StringBuilder();
		// Returns early for an empty map without loading the template. A null map is not handled.
		if(data_map.isEmpty()) return stringBuilder;
		// Passing no field name leaves the ordering choice to sortKeys.
		List<String> fields = LoginStepBase.sortKeys(data_map, (String) null);
		StringBuilder listitem = loginStep.loadPattern(pattern);
		for(String key : fields) {
			// Each value must be a map. Its placeholder map fills one copy of the template.
			Map<String, String> translationMap = loginStep.toPlaceholderMap((Map<String, Object>) data_map.get(key));
			StringBuilder replaced_listitem = new StringBuilder(listitem);
			StringUtils.replaceTokens(replaced_listitem, translationMap);
			stringBuilder.append(replaced_listitem);
		}
		return stringBuilder;
	}


}
