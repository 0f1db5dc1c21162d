package com.zenvatra.rdfmapping.definition;

/**
 * A value mapping that always gives an IRI.
 */
public class SimpleIRIValueMapping extends AbstractValueMapping {
}
