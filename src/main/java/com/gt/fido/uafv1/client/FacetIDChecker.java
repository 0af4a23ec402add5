/*
 * Decides whether a caller's facet ID may act for the app ID in a message header, returning
 * ACCEPTED or NOT_TRUSTED. An empty app ID is replaced by the facet ID, and an app ID equal to the
 * facet ID is accepted at once. Otherwise, unless the DEBUG flags turn the checks off, a non-https
 * app ID is rejected. The trusted facets are then loaded for the app ID, and their version 1.0
 * entry is asked to match the facet ID. Every failure along the way gives NOT_TRUSTED.
 */
package com.gt.fido.uafv1.client;

import android.content.Context;
import android.util.Log;

import com.gt.fido.uafv1.core.OperationHeader;
import com.gt.fido.uafv1.core.TrustedFacet;
import com.gt.fido.uafv1.core.TrustedFacets;

/**
 * FacetID checker checks if a FacetID is in the trusted facets of a specific AppID.
 */
public class FacetIDChecker {

    public static final int ACCEPTED = 1;
    public static final int NOT_TRUSTED = -1;

    private String TAG = FacetIDChecker.class.getSimpleName();

    // Context
    private Context mContext;

    public FacetIDChecker(Context c) {
        mContext = c;
    }

    /**
     * Checks if a FacetID is in the trusted facets of a specific AppID in background thread.
     *
     * @return ACCEPTED or NOT_TRUSTED
     */
    public int check_bg(OperationHeader header, String facetID) {
        // Loads the trusted facets synchronously and waits for the result, so callers should keep
        // this off the main thread, as the method's own doc says.
        String appID = header.getAppID();
        // If appID is not valid, return not trusted
        if (appID == null) {
            Log.w(TAG, "appID null and not equals to facetID, NOT_TRUSTED!");
            return NOT_TRUSTED;
        }
        // An empty app ID becomes the facet ID, so the equality test below always accepts it.
        if (appID.isEmpty()) {
            Log.i(TAG, "Spec: AppID and Facet 3.1.2.2: AppID is null, set AppID to FacetID: " + facetID);
            appID = facetID;
        }
        // The comparison is exact and case-sensitive, and it runs before both the debug switch and
        // the https requirement.
        if (appID != null && appID.equals(facetID)) {
            Log.i(TAG, "Spec: AppID and Facet 3.1.2.1: AppID is not https and equals to FacetID, return ACCEPTED. " + facetID);
            return ACCEPTED;
        }
        // With facet checking off, any facet is accepted once the app ID differs from it.
        if (!DEBUG.ENABLE_FACETID_CHECK) {
            return ACCEPTED;
        }

        // The https rule, whose prefix test ignores case, applies only while conformity checks are
        // on; otherwise a non-https app ID goes straight to the load.
        if (DEBUG.ENABLE_CONFORMITY_CHECK && !appID.toLowerCase().startsWith("https://")) {
            Log.w(TAG, "AppID is not https, not trusted: " + appID);
            return NOT_TRUSTED;
        }

        try {
            TrustedFacets trustedFacets = TrustedFacets.loadTrustedFromServer_bg(mContext, appID);
            // A failed load, or a list with no version 1.0 entry, counts as not trusted.
            if (trustedFacets == null) return NOT_TRUSTED;

            TrustedFacet trustedFacet = trustedFacets.getVer10Facet();
            if (trustedFacet == null) return NOT_TRUSTED;

            if (DEBUG.DEBUG) Log.d(TAG, "trustedFacets=" + trustedFacet);
            if (DEBUG.DEBUG) Log.d(TAG, "facetID to check=" + facetID);

            boolean check = trustedFacet.simpleAssert(facetID);
            if (DEBUG.DEBUG) Log.d(TAG, "facetID assertion=" + check);
            if (check) {
                return ACCEPTED;
            } else {
                return NOT_TRUSTED;
            }

        } catch (Exception e) {
            // An exception is only printed and falls through to NOT_TRUSTED.
            e.printStackTrace();
        }

        return NOT_TRUSTED;
    }
}
