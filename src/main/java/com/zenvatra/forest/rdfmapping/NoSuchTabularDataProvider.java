/*
 * Signals an ID that matches no provider or whose project cannot be loaded, naming the ID and
 * using status 404.
 */
package com.zenvatra.forest.rdfmapping;

import org.springframework.http.HttpStatus;

public class NoSuchTabularDataProvider extends TabularDataResolverException {
    public NoSuchTabularDataProvider(String tabularDataProviderId) {
        super("Tabular data provider not found: " + tabularDataProviderId, HttpStatus.NOT_FOUND);
    }
}
