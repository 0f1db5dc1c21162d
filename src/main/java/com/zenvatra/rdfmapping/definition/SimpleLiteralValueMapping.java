package com.zenvatra.rdfmapping.definition;

/**
 * A value mapping that always gives a plain literal.
 */
public class SimpleLiteralValueMapping extends AbstractValueMapping {
}
