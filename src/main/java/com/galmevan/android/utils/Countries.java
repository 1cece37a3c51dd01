/*
 * Supplies a fixed list of countries as "CODE - Name" strings, with a two-letter code and some
 * names in their own language. The list is built on the first call, cached in a static field and
 * handed out read-only from then on.
 */
package com.galmevan.android.utils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

public class Countries {
    /**
     * Null until the first call; afterwards it holds the unmodifiable wrapper, so every later call
     * returns the same instance without rebuilding it.
     */
    private static List<String> countries;

    public static Collection<String> getCountriesListYeloNumbers() {
        if (countries == null) {
            countries = new ArrayList<>();
            // Each entry starts with the two-letter code and " - ", so callers can take the code
            // as the text before the first " - " and the display name as the rest.
            countries.add("AU - Australia");
            countries.add("AT - Austria");
            countries.add("BE - Belgie");
            countries.add("BR - Brasil");
            countries.add("BG - Bulgaria");
            countries.add("CA - Canada");
            countries.add("CL - Chile");
            countries.add("CY - Cyprus");
            countries.add("DK - Denmark");
            countries.add("DE - Deutschland");
            countries.add("ES - España");
            countries.add("EE - Estonia");
            countries.add("FI - Finland");
            countries.add("FR - France");
            countries.add("GB - Great Britain");
            countries.add("GR - Greece");
            countries.add("HU - Hungary");
            countries.add("IS - Iceland");
            countries.add("IE - Ireland");
            countries.add("IL - Israel");
            countries.add("JP - Japan");
            countries.add("LV - Latvia");
            countries.add("LT - Lithuania");
            countries.add("LU - Luxembourg");
            countries.add("MT - Malta");
            countries.add("NL - Nederland");
            countries.add("NZ - New Zealand");
            countries.add("NO - Norway");
            countries.add("PE - Peru");
            countries.add("PL - Polska");
            countries.add("PT - Portugal");
            countries.add("PR - Puerto-Rico");
            countries.add("RO - Romania");
            countries.add("SK - Slovakia");
            countries.add("ZA - South Africa");
            countries.add("KR - South Korea");
            countries.add("CH - Switzerland");
            countries.add("SE - Sweden");
            countries.add("TW - Taiwan");
            countries.add("US - United States");
            // Replacing the field with the wrapper makes add or remove by any caller throw
            // UnsupportedOperationException, and no code keeps a reference to the mutable list.
            countries = Collections.unmodifiableList(countries);
        }
        return countries;
    }
}
