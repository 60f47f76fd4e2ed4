/*
 * A parsed facet list; ClientHelper.isTrustedFacet reads only entries that have version major 1
 * and an ids list.
 */
package com.skplanet.fido.uaf.tidclient.combolib.client.protocol;

import java.util.List;

/** The facets an app id trusts, as its server lists them. */
public class TrustedFacetsList {
    public List<TrustedFacets> trustedFacets;

    public static class TrustedFacets {
        public Version version;
        public List<String> ids;
    }
}
