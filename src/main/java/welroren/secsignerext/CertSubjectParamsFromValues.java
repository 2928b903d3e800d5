/*
 * Builds subject parameters for an organisation rather than a person: only organisation and
 * address values come from the caller, either directly or from an OrgData.
 */
package welroren.secsignerext;

import java.text.ParseException;

import org.jetbrains.annotations.NotNull;

import welroren.ca.certmanage.bo.CertProfile;

public class CertSubjectParamsFromValues extends CertSubjectParams {

    public CertSubjectParamsFromValues(@NotNull CertProfile certProfile,
                                       String pOrgName, String pOrgUnit,
                                       String pCountry, String pStateOrProv, String pCity, String pZipCode,
                                       String pStreetAddress) throws ParseException {
        // Given name, surname, title, e-mail and user principal name are passed as null, so each
        // can come only from the profile; if the profile marks one mandatory without a value,
        // construction throws.
        super(
                certProfile,
                null, null, null,
                pOrgName, pOrgUnit,
                pCountry, pStateOrProv, pCity, pZipCode,
                pStreetAddress,
                null, null
        );
    }


    public CertSubjectParamsFromValues(@NotNull CertProfile certProfile,
                                       @NotNull OrgData orgData) throws ParseException {
        this(
                certProfile,
                orgData.getOrgName(), orgData.getOrgUnit(),
                orgData.getCountry(), orgData.getStateOrProvince(), orgData.getCity(), orgData.getZipCode(),
                orgData.getStreetAddress()
        );
    }
}
