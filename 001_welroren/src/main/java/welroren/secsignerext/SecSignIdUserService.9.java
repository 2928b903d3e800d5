package welroren.secsignerext;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import welroren.bo.ContactType;
import welroren.mobile.bo.ActionType;
import welroren.mobile.bo.GrpLoginMethod;
import welroren.user.bo.IdProfileConf;
import welroren.user.bo.UserConfig;

/**
 * Renders the detail page of one SecSignID user. Each section can be switched off by the tenant's
 * profile config, and the enabled sections are ordered by its index map.
 */
public class SecSignIdUserService extends BasePatternPage {

    /**
     * These flags are written into the device and password patterns as "true" or "false".
     */
    private boolean blockMobileDevice;
    private boolean canUnblockDevices;
    private boolean adminPasswordChange;


    private IdProfileConf idProfileConf;
    private UserConfig userConfig;


    @Override
    protected StringBuilder render() {
        /**
         * load pattern
         */
        StringBuilder o = loadPattern("pattern/pattern_secsignid_details_functions.html").append(loadPattern("pattern/pattern_secsignid_details.html"));

        HashMap<String, String> replacements = new HashMap<>();
        // The delete flags are only collected here. They are merged into the account-state
        // replacements after the status and profile values.
        putSecSignIdDeleteFlags(replacements, userConfig);

        // ----------------
        // get user details
        // ----------------
        List<String> sids = new ArrayList(userDetails.keySet());
        // keySet() and values() are views of the same unmodified map, so they iterate in the same
        // order and index 0 of both lists belongs to the same entry. Only that first entry is
        // rendered; any further users in userDetails are ignored.
        List<Object> sidpersonvalues = new ArrayList(userDetails.values());

        if (sids.isEmpty()) {
            // With no user, the bare base patterns are returned and none of their placeholders are
            // replaced.
            return o;
        }

        String sid = sids.get(0);
        Object personobj = sidpersonvalues.get(0);

        // A non-map person value also returns the base patterns with their placeholders left as
        // they are.
        if (!(personobj instanceof Map)) {
            return o;
        }
        Map<String, Object> person = (Map<String, Object>) personobj;

        // --------------------------------------------
        // retrieve person attributes for account status
        // --------------------------------------------
        Map<String, Object> secsignid = (Map<String, Object>) person.get("secsignid");
        // A missing secsignid map leaves the shadow map null, and every check below that uses it
        // then yields false.
        Map<String, Object> secshadid = (Map<String, Object>) (secsignid != null ? secsignid.get("shadow") : null);
        Map<String, Object> status = (Map<String, Object>) person.get("status");
        Map<String, Object> idprofile = (Map<String, Object>) person.get("idprofile");
        Map<String, Object> shdwidprofie = (Map<String, Object>) (idprofile != null ? idprofile.get("shadow") : null);

        Map<String, Object> extendeddata = (Map<String, Object>) person.get("extdata");
        Map<String, Object> extguidmap = (Map<String, Object>) person.get("extguidmap");

        // Boolean.TRUE.equals treats a missing or non-Boolean value as false. The same applies to
        // the test-account flag below.
        boolean resetpassword = secshadid != null && Boolean.TRUE.equals(secshadid.get("resetpassword"));
        boolean shadowsecsignid = secshadid != null && Boolean.TRUE.equals(secshadid.get("istestaccount"));

        boolean shadowbboexport = shdwidprofie != null && ActionType.BBS_EXPORT.equals(shdwidprofie.get("shadowactiontype"));

        // ----------------------
        // retrieve person status
        // ----------------------
        Map<String, String> accountstatemap = toReplacements(status);
        // A shadow status is any non-null "shadow" entry, and its statustypeid is then read from
        // that nested map.
        boolean shadowstatus = status != null && status.get("shadow") != null;
        accountstatemap.put("%shadowuserstatus%", Boolean.toString(shadowstatus));
        if (shadowstatus) {
            Map<String, Object> shadow = (Map<String, Object>) status.get("shadow");
            accountstatemap.put("%shadowuserstatustypeid%", String.valueOf(shadow.get("statustypeid")));
        } else {
            // An empty string is put so the placeholder is still replaced when there is no shadow
            // status.
            accountstatemap.put("%shadowuserstatustypeid%", "");
        }

        // -------------------------
        // retrieve account settings
        // -------------------------
        accountstatemap.put("%shadowsecsignid%", Boolean.toString(shadowsecsignid));

        // ------------
        // shadow modus
        // ------------
        addReplacements(accountstatemap, idprofile);


        // This putAll runs after the status and idprofile values were added, so on a key clash the
        // delete flags from userConfig overwrite them.
        accountstatemap.putAll(replacements);

        // --------------------------------
        // check if account is from foreign
        // --------------------------------
        accountstatemap.put("%isFromExternalSource%", ((Boolean) person.get("isFromExternalSource")).toString());

        // The profile config is fetched once per instance for the current tenant. Later renders on
        // the same instance reuse it.
        if (idProfileConf == null) {
            idProfileConf = getBackend().fetchConfig(getTenant());
        }

        // ---------------
        // retrieve idprofile
        // ---------------
        StringBuilder pid = null;
        // Every disabled or absent section becomes an empty builder rather than null, so its key
        // in detailsMap still resolves and appends nothing.
        if (!idProfileConf.getShowProfileData()) {
            pid = new StringBuilder();
        } else {
            if (idprofile != null) {
                Map<String, String> p = toReplacements(idprofile);

                // emailverified
                Boolean emailverified = (Boolean) idprofile.get("emailverified");
                p.put("%emailverified%", Boolean.toString(Boolean.TRUE.equals(emailverified)));

                // ----------------------
                // check for shadowmodus
                // ----------------------
                boolean shadowmodus = idprofile.get("shadow") != null;
                p.put("%shadowprofile%", Boolean.toString(shadowmodus));

                // --------------------------------
                // create pattern visibility select
                // --------------------------------
                HashMap<String, String> pIdProfileVisibilityReplace = new HashMap<>();
                pIdProfileVisibilityReplace.put("%visibilitypattern%", loadPattern("pattern/pattern_visibility_select.html").toString());

                // Only extpersonid and extcustomerid are taken from the extended data for the
                // profile section.
                p.putAll(selectReplacements(extendeddata, new String[]{"extpersonid", "extcustomerid"}));

                pid = loadPattern("pattern/pattern_details_idprofile_dialog.html");
                pid.append(loadPattern("pattern/pattern_details_idprofile_item.html"));
                // Profile values go in first. The visibility select is inserted afterwards through
                // %visibilitypattern%.
                PatternUtil.replaceAll(pid, p, null, null, true);
                PatternUtil.replace(pid, pIdProfileVisibilityReplace, false);


            } else {
                pid = new StringBuilder();
            }
        }

        // ------------
        // retrieve person
        // ------------
        StringBuilder pp = null;
        if (!idProfileConf.getShowPersonData()) {
            pp = new StringBuilder();
        } else {
            // The personal data lies in a nested "person" map inside the user entry.
            Map<String, Object> person2 = (Map<String, Object>) person.get("person");
            if (person2 != null) {
                // pers. data
                pp = renderPerson(person2, true, ContactType.PERSON);

            } else {
                pp = new StringBuilder();
            }
        }

        // ------------
        // retrieve devices
        // ------------
        StringBuilder pd = null;
        if (!idProfileConf.getShowDevices()) {
            pd = new StringBuilder();
        } else {
            Map<String, Object> devices = (Map<String, Object>) person.get("devices");
            if (devices != null) {

                pd = renderDevices(devices);

                Map<String, String> deviceMap = new HashMap<>();
                deviceMap.put("%block-mob-device-value%", Boolean.toString(blockMobileDevice));
                deviceMap.put("%unblock-mob-device-value%", Boolean.toString(canUnblockDevices));
                // The device flags are rendered as "true" or "false" after the device rows were
                // built.
                PatternUtil.replaceValues(pd, deviceMap);


            } else {
                pd = new StringBuilder();
            }
        }

        // ------------
        // user contingent ?
        // ------------
        StringBuilder pc = null;
        // The user-contingent section depends on userConfig, not on the profile config.
        if (!userConfig.getEnableUserContngnt()) {
            pc = new StringBuilder();
        } else {
            Map<String, Object> usercontingent = (Map<String, Object>) person.get("usercontingent");
            if (usercontingent != null) {
                pc = renderUserContingent(usercontingent);
            } else {
                pc = new StringBuilder();
            }
        }

        // ------------
        // payment info
        // ------------
        StringBuilder ppay = null;
        Map<String, Object> paymentInf = (Map<String, Object>) person.get("paymentinf");
        // Payment info depends on the user-contingent switch as well as on paymentinf being
        // present. Disabling contingents therefore hides it too.
        if (!userConfig.getEnableUserContngnt() || paymentInf == null) {
            ppay = new StringBuilder();
        } else {
            ppay = loadPattern("pattern/pattern_details_paymentuserinfo.html");
            Map<String, String> paymentMap = new HashMap<>();

            String stripecustomerid = (String) paymentInf.get("stripecustomerid");
            paymentMap.put("%stripecustomerid%", stripecustomerid);

            Long cntngntusertypeid = (Long) paymentInf.get("cntngntusertypeid");
            Map<Long, String> usertypeidtotitlemap = (Map<Long, String>) paymentInf.get("usertypeidtotitlemap");
            // The leading empty option is preselected only when no contingent user type is stored.
            // For example, with id 2 and the map {1:"A", 2:"B"}, the output is an empty option,
            // then "A", then "B" marked selected. Options follow the map's iteration order, and
            // usertypeidtotitlemap must be present whenever paymentinf is.
            boolean selectedusertype = cntngntusertypeid == null;
            String ctermselect = "<option value=\"\" " + (selectedusertype ? "selected" : "") + "></option>";
            for (Long usertypeid : usertypeidtotitlemap.keySet()) {
                selectedusertype = usertypeid.equals(cntngntusertypeid);
                ctermselect += "<option value=\"" + usertypeid + "\" " + (selectedusertype ? "selected" : "") + ">" + usertypeidtotitlemap.get(usertypeid) + "</option>";
            }

            paymentMap.put("%cntngntusertypeid%", ctermselect);

            // The access-rights confirmation is shown only while the tenant is not in the tenant
            // cache.
            paymentMap.put("%showaccessrightsconfirmation%", Boolean.toString(!TenantCache.isTenantCached(getTenant())));

            PatternUtil.replace(ppay, paymentMap, false);
        }

        // -----------
        // account statistic
        // -----------
        StringBuilder acstats = null;
        if (!idProfileConf.getShowHistory()) {
            acstats = new StringBuilder();
        } else {
            Map<String, Object> statistics = (Map<String, Object>) person.get("statistics");
            if (statistics != null) {
                acstats = loadPattern("pattern/pattern_details_statistics_history.html");
                acstats.append(loadPattern("pattern/pattern_details_statistics_item.html"));
                // secsignid values are substituted first. Statistics values merged with status
                // values then fill the remaining placeholders.
                Map<String, String> ss = toReplacements(secsignid);

                PatternUtil.replaceAll(acstats, ss, null, null, true);
                // merge statuses
                Map<String, String> sss = toReplacements(statistics);
                addReplacements(sss, status);

                PatternUtil.replaceValues(acstats, sss);

            } else {
                acstats = new StringBuilder();
            }
        }

        // -----------
        // user restore
        // -----------
        StringBuilder userres = null;
        if (!idProfileConf.getShowRestoration()) {
            userres = new StringBuilder();
        } else {
            Map<String, Object> restoration = (Map<String, Object>) person.get("restoration");
            if (restoration != null) {
                userres = loadPattern("pattern/pattern_details_restoration_item.html");
                Map<String, String> sr = toReplacements(restoration);
                addReplacements(sr, secsignid);
                addReplacements(sr, idprofile);
                PatternUtil.replaceAll(userres, sr, null, null, true);
            } else {
                userres = new StringBuilder();
            }
        }

        // ---------------
        // password change
        // ---------------
        boolean admin = session.getAdminGroup() != null || session.isSystemAdmin();
        StringBuilder passwt = null;
        // The password section needs the config switch and the "password" feature. Beyond that, a
        // non-admin always gets it, while an admin (admin group or system admin) gets it only when
        // adminPasswordChange is set.
        if (idProfileConf.getShowPassword() && isFeatureEnabled("password") && (!admin || adminPasswordChange)) {
            passwt = loadPattern("pattern/pattern_details_password_item.html");
            Map<String, String> pw = new HashMap<>();

            pw.put("%shadowpassword%", Boolean.toString(resetpassword));
            pw.put("%shadowbbsexport%", Boolean.toString(shadowbboexport));

            // -----------
            // bbs
            // -----------
            Map<String, Object> bbs = (Map<String, Object>) person.get("bbs");
            addReplacements(pw, bbs);

            Map<String, Object> password = (Map<String, Object>) person.get("password");
            addReplacements(pw, password);

            Map<String, String> pwr = toReplacements(secsignid);
            addReplacements(pwr, idprofile);
            if (secsignid != null) {
                // useridid identifies the shown user and is compared against the logged-in user's
                // id.
                Long useridid = (Long) secsignid.get("useridid");
                Long loggedInUserId = session.getUser().getId();
                // The notice is true only when admin password change is enabled and the viewer is
                // not the shown user. A missing useridid never equals the viewer's id, so in that
                // case the notice is true. session.getUser().getId() must be non-null here.
                Map<String, Object> admpwdchange = Collections.singletonMap("admin-notice-for-pwdchange", adminPasswordChange && !loggedInUserId.equals(useridid));
                addReplacements(pw, admpwdchange);
            }


            PatternUtil.replaceAll(passwt, pwr, null, null, true);
            PatternUtil.replaceValues(passwt, pw);
        } else {
            passwt = new StringBuilder();
        }

        // ------------
        // totp
        // ------------
        StringBuilder totp = null;
        if (!idProfileConf.getShowTOTPInDetails()) {
            totp = new StringBuilder();
        } else {


            Map<String, Object> totpobj = (Map<String, Object>) person.get("totp");
            if (totpobj != null) {
                totp = loadPattern("pattern/pattern_details_totp_item.html");
                Map<String, String> totpmap = toReplacements(totpobj);
                PatternUtil.replaceValues(totp, totpmap);
                // addReplacements returns totpmap extended by the secsignid values. The second
                // pass uses that combined map after the plain TOTP values were already
                // substituted.
                Map<String, String> totpsid = addReplacements(totpmap, secsignid);
                PatternUtil.replaceAll(totp, totpsid, null, null, true);
            } else {
                totp = new StringBuilder();
            }
        }

        // ------------
        // fido
        // ------------
        StringBuilder fido = null;
        // FIDO, smartcard, signature images and timestamp quota each need both the profile-config
        // switch and the matching feature. Otherwise they render as empty.
        if (!idProfileConf.getShowFidoInDetails()) {
            fido = new StringBuilder();
        } else if (isFeatureEnabled("fido")) {
            fido = loadPattern("pattern/pattern_details_fido_item.html");
            // Only the user's id key is substituted into this item.
            Map<String, String> fidomap = Collections.singletonMap("%secsignid%", sid);

            PatternUtil.replaceAll(fido, fidomap, null, null, true);

        } else {
            fido = new StringBuilder();
        }

        // ------------
        // smartcard
        // ------------
        StringBuilder smartcard = null;
        if (!idProfileConf.getShowSmartcard()) {
            smartcard = new StringBuilder();
        } else if (isFeatureEnabled("smartcard")) {
            smartcard = loadPattern("pattern/pattern_details_smartcard_item.html");
            Map<String, String> scmap = Collections.singletonMap("%secsignid%", sid);

            PatternUtil.replaceAll(smartcard, scmap, null, null, true);

        } else {
            smartcard = new StringBuilder();
        }


        // ------------
        // imagenotations
        // ------------
        StringBuilder sigannotimages = null;
        if (!idProfileConf.getShowSigImages()) {
            sigannotimages = new StringBuilder();
        } else if (isFeatureEnabled("sigimages")) {
            sigannotimages = loadPattern("pattern/pattern_details_sig_annot_images_item.html");
        } else {
            sigannotimages = new StringBuilder();
        }


        // ------------
        // timestamp quota
        // ------------
        StringBuilder tspquota = null;
        if (!idProfileConf.getShowTSPQuota()) {
            tspquota = new StringBuilder();
        } else if (isFeatureEnabled("timestampquota")) {
            tspquota = loadPattern("pattern/pattern_details_timestampquota_item.html");
            Map<String, String> tspquotaparam = Collections.singletonMap("%secsignid%", sid);

            PatternUtil.replaceAll(tspquota, tspquotaparam, null, null, true);

        } else {
            tspquota = new StringBuilder();
        }


        // ------------
        // retrieve extended person data
        // ------------
        StringBuilder epd = null;
        if (!idProfileConf.getShowExtPersonData()) {
            epd = new StringBuilder();
        } else {
            if (extendeddata != null) {

                epd = loadPattern("pattern/pattern_details_externguid_item.html");
                // The fields taken from extended data are exactly the keys of extPersonDataFields.
                Map<String, String> epersondata = selectReplacements(extendeddata, (String[]) extPersonDataFields.keySet().toArray(new String[0]));

                PatternUtil.replaceValues(epd, epersondata);

                Map<String, String> extguids = selectReplacements(extguidmap, new String[]{"extguids"});

                PatternUtil.replace(epd, extguids, false);

            } else {
                epd = new StringBuilder();
            }
        }

        // ------------
        // retrieve extended global data
        // ------------
        StringBuilder egd = null;
        if (!idProfileConf.getShowExtendedData()) {
            egd = new StringBuilder();
        } else {
            if (extendeddata != null) {
                // Global extended data is the nested "extpersondata" map inside extdata, not
                // extdata itself.
                egd = renderExtendedData((Map<String, Object>) extendeddata.get("extpersondata"));
            } else {
                egd = new StringBuilder();
            }
        }

        // ------------
        // retrieve accounts, which have full access on this TF
        // ------------
        StringBuilder ral = null;
        if (!idProfileConf.getShowRemSigAccnts()) {
            ral = new StringBuilder();
        } else {
            Map<String, Object> remsigaccounts = (Map<String, Object>) person.get("remsigaccounts");
            if (remsigaccounts != null) {
                ral = renderRemSigAccounts(remsigaccounts);
                Map<String, String> secsignidmap = toReplacements(secsignid);
                PatternUtil.replaceAll(ral, secsignidmap, null, null, true);
            } else {
                ral = new StringBuilder();
            }

        }

        // ----------------
        // retrieve usergroups
        // ----------------
        StringBuilder pg = null;
        if (!idProfileConf.getShowUserGroups()) {
            pg = new StringBuilder();
        } else {

            Map<String, Object> groups = (Map<String, Object>) person.get("groups");
            if (groups != null) {
                // Group rendering is delegated entirely to the shared renderer.
                pg = PatternRenderer.renderGroups(this, groups);

            } else {
                pg = new StringBuilder();
            }
        }

        // ----------------
        // retrieve userstatusbar config
        // ----------------
        StringBuilder pstb = null;
        if (!idProfileConf.getShowUserStatusBar()) {
            pstb = new StringBuilder();
        } else {
            pstb = loadPattern("pattern/pattern_details_userstatusbar_item.html");
        }


        // ----------------
        // retrieve user status config
        // ----------------
        StringBuilder pst = null;
        if (!idProfileConf.getShowUserStatus()) {
            pst = new StringBuilder();
        } else {
            if (status != null) {
                // secsignid values are substituted into the rendered status after the status
                // itself is rendered.
                pst = renderUserStatus(status);
                Map<String, String> secsignidmap = toReplacements(secsignid);
                PatternUtil.replaceAll(pst, secsignidmap, null, null, true);
            } else {
                pst = new StringBuilder();
            }
        }

        // ----------------
        // retrieve user certificates
        // ----------------
        StringBuilder certs = null;
        if (!idProfileConf.getShowCertificates()) {
            certs = new StringBuilder();
        } else {

            // When enabled, certificates are rendered even if one or both certificate maps are
            // absent from person.
            certs = PatternRenderer.renderCertificates(this,
                    (Map<String, Object>) person.get("softkeycertificates"),
                    (Map<String, Object>) person.get("smartcardcertificates"));

        }

        // ------------
        // retrieve dltGracePeriod info
        // ------------
        StringBuilder dltinfo = null;
        if (!idProfileConf.getShowDltGracePerio()) {
            dltinfo = new StringBuilder();
        } else {
            Map<String, Object> dltGracePeriod = (Map<String, Object>) person.get("dltgraceperiod");
            if (dltGracePeriod != null) {
                dltinfo = loadPattern("pattern/pattern_details_dltgraceperiod_item.html");

                Map<String, String> dltInfoMap = toReplacements(dltGracePeriod);

                // A grace period is shown as shadowed whenever it carries a non-null "shadow"
                // entry.
                boolean shadow = dltGracePeriod.get("shadow") != null;
                dltInfoMap.put("%shadowdltgraceperiod%", Boolean.toString(shadow));

                PatternUtil.replaceValues(dltinfo, dltInfoMap);

                Map<String, String> secsignidmap = toReplacements(secsignid);
                PatternUtil.replaceAll(dltinfo, secsignidmap, null, null, true);

            } else {
                dltinfo = new StringBuilder();
            }
        }

        //put them in a map
        Map<String, StringBuilder> detailsMap = new HashMap<>();
        detailsMap.put("profiledata", pid);
        detailsMap.put("persondata", pp);
        detailsMap.put("devices", pd);
        detailsMap.put("usercontingent", pc);
        detailsMap.put("paymentinf", ppay);
        detailsMap.put("restoration", userres);
        detailsMap.put("password", passwt);
        detailsMap.put("totpindetails", totp);
        detailsMap.put("fidoindetails", fido);
        detailsMap.put("smartcard", smartcard);
        detailsMap.put("tspquota", tspquota);
        detailsMap.put("extpersondata", epd);
        detailsMap.put("extendeddata", egd);
        detailsMap.put("remsigaccnts", ral);
        detailsMap.put("history", acstats);
        detailsMap.put("userstatus", pst);
        detailsMap.put("userstatusbar", pstb);
        detailsMap.put("usergroups", pg);
        detailsMap.put("certificates", certs);
        detailsMap.put("sigimages", sigannotimages);
        detailsMap.put("dltgraceperio", dltinfo);
        //append them to the pattern page
        idProfileConf.getIndexMap()
                .entrySet()
                .stream()
                .sorted(Map.Entry.comparingByValue())
                .map(Map.Entry::getKey)
                .forEach(key -> {
                    if (detailsMap.get(key) != null) {
                        o.append(detailsMap.get(key));
                    } else {
                        ServerLog.debug("Did not find a rendered item for '" + key + "'.");
                    }
                });


        // ---------------
        // create the profile
        // ---------------

        PatternUtil.replaceAll(o, accountstatemap, null, null, true);

        // ---------------
        // get developer settings
        // ---------------
        RequestContext requestContext = RequestContext.getCurrent();
        // The null is cast to Map to select that overload. The result is then filled with the
        // developer placeholders.
        Map<String, String> developersettings = toReplacements((Map<String, Object>) null);
        ServerSettings serverSettings = requestContext.getServerSettings();
        if (serverSettings.getPmpUrl() != null) {
            developersettings.put("%pmpurl%", serverSettings.getPmpUrl());
        } else {
            // This fixed URL is used when the server settings define no PMP URL.
            developersettings.put("%pmpurl%", "http://pmp.example/");
        }

        // The external CAS system value is taken from the server settings as is.
        developersettings.put("%extcassystem%", requestContext.getServerSettings().getExtCasSystem());

        // A user counts as internal exactly when extdata carries an employee number.
        developersettings.put("%internuser%", Boolean.toString(extendeddata != null && extendeddata.get("extemployeeno") != null));

        PatternUtil.replace(o, developersettings, false);

        return o;
    }


    /**
     * Wraps the extended-data rows between the list start and end patterns.
     */
    private final StringBuilder renderExtendedData(Map<String, Object> extendeddata) {
        StringBuilder sb = loadPattern("pattern/pattern_details_extdata_list.html");
        sb.append(renderRows(extendeddata, "extdata", false));
        sb.append(loadPattern("pattern/pattern_details_extdata_list_end.html"));
        return sb;
    }

    private final StringBuilder renderRemSigAccounts(Map<String, Object> remsigaccounts) {
        // The session user gets a tile list, or the "no accounts" text when the map is empty.
        // Everyone else gets a row list between the list start and end patterns.
        if (isSessionUser()) {
            StringBuilder sb = loadPattern("pattern/pattern_remsigaccounts_profile_tile_list.html");
            String renderedString = remsigaccounts != null && !remsigaccounts.isEmpty() ?
                    PatternRenderer.renderTiles(this, remsigaccounts, "pattern/pattern_remsigaccounts_profile_tile.html").toString()
                    :
                    getText("70004906");//no remsig accounts assigned

            return PatternUtil.replace(sb, Collections.singletonMap("%remote-sig-account-list%", renderedString), false);
        } else {
            StringBuilder sb = loadPattern("pattern/pattern_details_remsigaccounts_list.html");
            sb.append(renderRows(remsigaccounts, "remsigaccounts_profile", false));
            sb.append(loadPattern("pattern/pattern_details_remsigaccounts_list_end.html"));
            return sb;
        }
    }

    /**
     * Wraps the device rows between the list start and end patterns.
     */
    private final StringBuilder renderDevices(Map<String, Object> md) {
        StringBuilder sb = loadPattern("pattern/pattern_details_devices_list.html");
        sb.append(renderRows(md, "devices", false));
        sb.append(loadPattern("pattern/pattern_details_devices_list_end.html"));
        return sb;
    }

    /**
     * Fills two placeholders. %adminofcontingent% comes from owncontingent. %userofcontingent%
     * comes from othercontingent, else invitationpending, else nocontingentassigned, checked in
     * that order. Each placeholder is set to an empty string when its source is absent, so it
     * never stays in the output.
     */
    private final StringBuilder renderUserContingent(Map<String, Object> md) {
        final StringBuilder usercontingentBuilder = loadPattern("pattern/pattern_details_usercontingent_item.html");
        HashMap<String, String> usercontingentReplacements = new HashMap<>();
        if (md.containsKey("owncontingent")) {
            final StringBuilder adminContingent = loadPattern("pattern/pattern_details_usercontingent_admin.html");
            Map<String, Object> ocmap = (Map<String, Object>) md.get("owncontingent");
            StringBuilder packagesbuilder = renderContingentPackages((List<Map<String, Object>>) ocmap.get("packages"));
            HashMap<String, String> replacement = new HashMap<>();

            replacement.put("%usercontingentpath%", (String) ocmap.get("path"));
            replacement.put("%usercontingentmanager%", (String) ocmap.get("usercontingentmanager"));
            replacement.put("%user-contingent-packages%", packagesbuilder.toString());

            PatternUtil.replace(adminContingent, replacement, false);

            usercontingentReplacements.put("%adminofcontingent%", adminContingent.toString());
        } else {
            usercontingentReplacements.put("%adminofcontingent%", "");
        }

        if (md.containsKey("othercontingent")) {
            final StringBuilder userContingentBuilder = loadPattern("pattern/pattern_details_usercontingent_invited.html");
            Map<String, Object> ocmap = (Map<String, Object>) md.get("othercontingent");
            StringBuilder packagesbuilder = renderContingentPackages((List<Map<String, Object>>) ocmap.get("packages"));
            HashMap<String, String> replacement = new HashMap<>();

            replacement.put("%usercontingentpath%", (String) ocmap.get("path"));
            replacement.put("%usercontingentmanager%", (String) ocmap.get("usercontingentmanager"));
            replacement.put("%user-contingent-packages%", packagesbuilder.toString());

            PatternUtil.replace(userContingentBuilder, replacement, false);

            usercontingentReplacements.put("%userofcontingent%", userContingentBuilder.toString());
        } else {
            // A pending invitation is only considered when the user belongs to no other
            // contingent.
            if (md.containsKey("invitationpending")) {
                final StringBuilder userOfContingentBuilder = loadPattern("pattern/pattern_details_usercontingent_notconfirmed_item.html");
                Map<String, Object> ocmap = (Map<String, Object>) md.get("invitationpending");

                HashMap<String, String> replacement = new HashMap<>();

                replacement.put("%usercontingentpath%", (String) ocmap.get("path"));
                // The manager name is inserted at the format specifier of the localized text.
                replacement.put("%usercontingentmanager%", String.format(getText("71000431") , (String) ocmap.get("usercontingentmanager")));

                PatternUtil.replace(userOfContingentBuilder, replacement, true);

                usercontingentReplacements.put("%userofcontingent%", userOfContingentBuilder.toString());
            } else if (md.containsKey("nocontingentassigned"))  {
                final StringBuilder userOfContingentBuilder = loadPattern("pattern/pattern_details_usercontingent_notassigned_item.html");
                Map<String, Object> ocmap = (Map<String, Object>) md.get("nocontingentassigned");

                HashMap<String, String> replacement = new HashMap<>();

                replacement.put("%usercontingentpath%", (String) ocmap.get("path"));
                replacement.put("%usercontingentmanager%", String.format(getText("71000432") , (String) ocmap.get("usercontingentmanager")));
                // The visibility placeholder is only filled for the not-assigned case.
                replacement.put("%visibility%", (String) ocmap.get("visibility"));

                PatternUtil.replace(userOfContingentBuilder, replacement, true);

                usercontingentReplacements.put("%userofcontingent%", userOfContingentBuilder.toString());
            } else {
                usercontingentReplacements.put("%userofcontingent%", "");
            }
        }

        PatternUtil.replace(usercontingentBuilder, usercontingentReplacements, false);

        return usercontingentBuilder;
    }

    @NotNull
    private final StringBuilder renderContingentPackages(@NotNull List<Map<String, Object>> cpackages) {
        StringBuilder stringBuilder = new StringBuilder();
        for (Map<String, Object> cpackage : cpackages) {
            final StringBuilder packageBuilder = loadPattern("pattern/pattern_user_contingent_package_details.html");
            Map<String, String> replacementMap = new HashMap<>();
            replacementMap.put("%simpleSig%", (String) cpackage.get("simpleSig"));
            replacementMap.put("%advancedSig%", (String) cpackage.get("advancedSig"));
            replacementMap.put("%advancedSealUi%", (String) cpackage.get("advancedSealUi"));
            replacementMap.put("%advancedSealApi%", (String) cpackage.get("advancedSealApi"));
            replacementMap.put("%qualifiedSealIdUi%", (String) cpackage.get("qualifiedSealIdUi"));
            replacementMap.put("%qualifiedSealIdApi%", (String) cpackage.get("qualifiedSealIdApi"));
            replacementMap.put("%qualifiedSig%", (String) cpackage.get("qualifiedSig"));
            replacementMap.put("%qualifiedSealUi%", (String) cpackage.get("qualifiedSealUi"));
            replacementMap.put("%qualifiedSealApi%", (String) cpackage.get("qualifiedSealApi"));
            // Remote-signature counts are copied like the local ones, as strings.
            replacementMap.put("%simpleRmtSig%", (String) cpackage.get("simpleRmtSig"));
            replacementMap.put("%advancedRmtSig%", (String) cpackage.get("advancedRmtSig"));
            replacementMap.put("%qualifiedRmtSig%", (String) cpackage.get("qualifiedRmtSig"));
            replacementMap.put("%qualifiedRmtSeal%", (String) cpackage.get("qualifiedRmtSeal"));
            replacementMap.put("%identification%", (String) cpackage.get("identification"));
            replacementMap.put("%sms%", (String) cpackage.get("sms"));
            replacementMap.put("%name%", (String) cpackage.get("name"));
            replacementMap.put("%notValidAfter%", (String) cpackage.get("notValidAfter"));
            replacementMap.put("%notValidBefore%", (String) cpackage.get("notValidBefore"));
            replacementMap.put("%type%", (String) cpackage.get("type"));
            replacementMap.put("%deactivated%", (String) cpackage.get("deactivated"));
            PatternUtil.replace(packageBuilder, replacementMap, true);
            stringBuilder.append(packageBuilder);
        }
        return stringBuilder;
    }

    /**
     * Returns the ids of the dashboard login methods allowed for the login. A null login gives an
     * empty array. A lookup failure is logged and also yields an empty array rather than
     * propagating.
     */
    private final Integer[] allowedLoginMethods(String login, RequestContext rc, Connection con) {
        ServerLog.debug("Login: looking up the allowed login methods for: " + login);
        List<Integer> allowedLoginMethods = new ArrayList<>();
        try {
            if (login != null) {
                List<GrpLoginMethod> loginMethods = LoginMethodService.getLoginMethods("DASHBOARD", login, null, session, getTenant(), con);
                for (GrpLoginMethod loginMethod : loginMethods) {
                    allowedLoginMethods.add(loginMethod.getMethodId().intValue());
                }
            }
        } catch (ServiceException | SQLException e) {
            ServerLog.error(e, "Failed to get login methods for the user '" + login + "'");
        }

        // The list holds only successfully read method ids, in the order returned by the lookup.
        return allowedLoginMethods.toArray(new Integer[0]);
    }

    /**
     * Does nothing when either argument is null. Otherwise every userConfig getter used here must
     * return a non-null value, since toString is called on each.
     */
    private static void putSecSignIdDeleteFlags(Map<String, String> hashMap, UserConfig userConfig) {
        if (userConfig == null || hashMap == null) {
            return;
        }
        hashMap.put("%secsigniddeltype%", userConfig.getSecSignIdDelTypeId().toString());
        hashMap.put("%secsigniddelcerts%", userConfig.getDelBlckSecSCerts().toString());
        hashMap.put("%secsigniddeldelpass%", userConfig.getDelBlckSecSDelPass().toString());
        hashMap.put("%secsigniddeldisrest%", userConfig.getDelBlckSecSDisRest().toString());
        hashMap.put("%secsigniddelfidocrd%", userConfig.getDelBlckSecSFidoCrd().toString());
        hashMap.put("%secsigniddelsmartcard%", userConfig.getDelBlckSecSSmartCd().toString());
        hashMap.put("%secsigniddelhistory%", userConfig.getDelBlckSecSHistory().toString());
        hashMap.put("%secsigniddelmobdevs%", userConfig.getDelBlckSecSMobDevs().toString());
        hashMap.put("%secsigniddelplugreg%", userConfig.getDelBlckSecSPlugReg().toString());
        hashMap.put("%secsigniddelprofile%", userConfig.getDelBlckSecSProfile().toString());
        hashMap.put("%secsigniddelremsiga%", userConfig.getDelBlckSecSRemSigA().toString());
        hashMap.put("%secsigniddelremusgr%", userConfig.getDelBlckSecSRemUsGr().toString());
        hashMap.put("%secsigniddelrestotp%", userConfig.getDelBlckSecSResTOTP().toString());
        hashMap.put("%secsigniddelsoftkey%", userConfig.getDelBlckSecSSoftkey().toString());
        hashMap.put("%secsigniddelwrkflow%", userConfig.getDelBlckSecSWrkflow().toString());
    }

}
