/*
 * Immutable holder for one combined server response: the project, price info, per-locale delivery
 * dates, user, supported countries and optional version-update details. attachAlbum in
 * UploadPhotoService reads every field from it.
 */
package com.pellavan.mosaic.app.obj;

import java.util.ArrayList;
import java.util.Date;

public class AllInOneResponse {
    public final User mUser;
    public final PriceInfo mPriceInfo;
    public final ArrayList<String> mSupportedCountries;
    public final LocaleMap<Date> mIntlEstimatedDeliveryAt;
    public final Project mProject;
    /**
     * May be null; attachAlbum broadcasts it only when present.
     */
    public final VersionUpdateDetails versionUpdateDetails;

    public AllInOneResponse(Project projectToEdit,
            PriceInfo mosaicPriceInfo,
            LocaleMap<Date> intlEstimatedDeliveryAt,
            User userToGet,
            ArrayList<String> supportedCountries,
            VersionUpdateDetails details) {
        mProject = projectToEdit;
        mPriceInfo = mosaicPriceInfo;
        mIntlEstimatedDeliveryAt = intlEstimatedDeliveryAt;
        mUser = userToGet;
        mSupportedCountries = supportedCountries;
        versionUpdateDetails = details;
    }
}
