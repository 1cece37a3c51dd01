package com.galmevan.android.utils;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Collection;

import org.junit.Test;

public class CountriesTest {

    @Test(expected = UnsupportedOperationException.class)
    public void countriesAreListedByIsoCodeAndCannotBeChanged() {
        Collection<String> countries = Countries.getCountriesListYeloNumbers();
        assertTrue(countries.contains("GB - Great Britain"));
        assertTrue(countries.contains("US - United States"));
        assertSame(countries, Countries.getCountriesListYeloNumbers());
        countries.add("XX - Nowhere");
    }
}
