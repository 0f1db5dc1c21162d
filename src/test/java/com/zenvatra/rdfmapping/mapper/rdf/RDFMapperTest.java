package com.zenvatra.rdfmapping.mapper.rdf;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.zenvatra.forest.rdfmapping.TabularDataResolver;
import com.zenvatra.rdfmapping.definition.MappingDefinition;
import com.zenvatra.rdfmapping.tabulardata.TabularDataProvider;
import com.zenvatra.rdfmapping.validator.MappingDefinitionViolationException;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Set;
import java.util.TreeSet;

import org.eclipse.rdf4j.model.BNode;
import org.eclipse.rdf4j.model.Model;
import org.eclipse.rdf4j.model.Statement;
import org.eclipse.rdf4j.model.Value;
import org.eclipse.rdf4j.model.impl.LinkedHashModel;
import org.eclipse.rdf4j.model.util.Values;
import org.eclipse.rdf4j.rio.helpers.StatementCollector;
import org.junit.jupiter.api.Test;

public class RDFMapperTest {
    /**
     * The first row has a space in the name and braces in the url, both of which IRI rules must
     * encode. The empty column is blank in every row.
     */
    public static final String CSV = "name,url,empty\nA b,http://x.org/{a},\nC,rel/x,\n";

    public static MappingDefinition mapping(String subjectMappings) throws Exception {
        // Every apostrophe becomes a double quote after concatenation, so a fragment cannot hold a
        // literal apostrophe. A quote inside a JSON string is written \\\" in Java source, which
        // is \" in the text.
        return new ObjectMapper().readValue(("{'baseIRI':'http://b/','namespaces':{'ex':'http://e/',"
                + "'xsd':'http://www.w3.org/2001/XMLSchema#'},'subjectMappings':[" + subjectMappings + "]}")
                .replace('\'', '"'), MappingDefinition.class);
    }

    public static TabularDataProvider data(String csv) throws Exception {
        return new TabularDataResolver().resolve("stream:csv", new ByteArrayInputStream(csv.getBytes(StandardCharsets.UTF_8)));
    }

    /** A subject from the "name" column with one property ex:p of the given value mapping. */
    public static String property(String value) {
        return "{'subject':{'valueSource':{'source':'column','columnName':'name'},'transformation':{'language':'prefix','expression':'ex:s/'},'valueType':{'type':'iri'}},"
                + "'propertyMappings':[{'property':{'valueSource':{'source':'constant','constant':'p'},'transformation':{'language':'prefix','expression':'ex'}},'values':[" + value + "]}]}";
    }

    static Model convert(String value) throws Exception {
        Model model = new LinkedHashModel();
        new RDFMapper(mapping(property(value)), data(CSV), new StatementCollector(model)).convert();
        return model;
    }

    /** The objects of the first row's subject, as text. */
    static Set<String> objects(String value) throws Exception {
        Set<String> objects = new TreeSet<>();
        for (Statement st : convert(value).filter(Values.iri("http://e/s/A%20b"), null, null)) {
            objects.add(st.getObject().toString());
        }
        return objects;
    }

    /**
     * The transformation is spliced in just before valueType, so it must be empty or a fragment
     * that ends with a comma.
     */
    static String column(String column, String transformation, String type) {
        return "{'valueSource':{'source':'column','columnName':'" + column + "'}," + transformation + "'valueType':{'type':'" + type + "'}}";
    }

    @Test
    void iriRules() throws Exception {
        // no transformation: encoded, resolved against the base IRI
        assertEquals(Set.of("http://b/A%20b"), objects(column("name", "", "iri")));
        // The braces in the url are percent-encoded as %7B and %7D, and the IRI is already
        // absolute, so the base is not applied.
        assertEquals(Set.of("http://x.org/%7Ba%7D"), objects(column("url", "", "iri")));
        // a GREL result that looks like a full IRI stays as it is; another is encoded
        assertEquals(Set.of("http://x.org/{a}"), objects(column("url", "'transformation':{'language':'grel','expression':'value'},", "iri")));
        assertEquals(Set.of("http://b/A%20b!"), objects(column("name", "'transformation':{'language':'grel','expression':'value + \\\"!\\\"'},", "iri")));
        // raw: resolved as it is; prefix: the namespace, the expression's local part, the encoded value
        assertEquals(Set.of("http://b/rel/x"), objects("{'valueSource':{'source':'constant','constant':'rel/x'},'transformation':{'language':'raw'},'valueType':{'type':'iri'}}"));
        assertEquals(Set.of("http://e/item/A%20b"), objects(column("name", "'transformation':{'language':'prefix','expression':'ex:item/'},", "iri")));
        // an empty cell gives no value
        assertEquals(Set.of(), objects(column("empty", "", "iri")));
    }

    @Test
    void literalAndBlankNodeRules() throws Exception {
        assertEquals(Set.of("\"A b\""), objects(column("name", "", "literal")));
        // The split gives an array, and each element becomes its own literal.
        assertEquals(Set.of("\"A\"", "\"b\""), objects(column("name", "'transformation':{'language':'grel','expression':'value.split(\\\" \\\")'},", "literal")));
        assertEquals(Set.of("\"A b\"@en"), objects("{'valueSource':{'source':'column','columnName':'name'},'valueType':{'type':'language_literal',"
                + "'language':{'valueSource':{'source':'constant','constant':'en'}}}}"));
        // The first row's index is 0, typed with xsd:int, which the prefix transformation builds
        // from the constant int.
        assertEquals(Set.of("\"0\"^^<http://www.w3.org/2001/XMLSchema#int>"), objects("{'valueSource':{'source':'row_index'},'valueType':{'type':'datatype_literal',"
                + "'datatype':{'valueSource':{'source':'constant','constant':'int'},'transformation':{'language':'prefix','expression':'xsd'}}}}"));
        assertEquals(Set.of("\"0\""), objects("{'valueSource':{'source':'record_id'},'valueType':{'type':'literal'}}"));

        // one blank node per distinct value, a new one for each unique blank node
        Model model = convert("{'valueSource':{'source':'constant','constant':'k'},'valueType':{'type':'bnode_by_value'}}");
        // Both rows map the same constant k, so they share one blank node, and the model holds a
        // single distinct object.
        assertEquals(1, model.objects().size());
        assertTrue(model.objects().iterator().next() instanceof BNode);
        model = convert("{'valueSource':{'source':'constant','constant':'k'},'valueType':{'type':'unique_bnode'}}");
        // unique_bnode makes a new node for each row, so the two rows give two distinct objects.
        assertEquals(2, model.objects().size());
        Value[] bnodes = model.objects().toArray(new Value[0]);
        assertNotEquals(bnodes[0], bnodes[1]);
    }

    @Test
    void reportsEveryViolation() throws Exception {
        // Packs the faults into few mappings. They are an unknown column nope with empty
        // typeMappings and no properties, and a constant with no value under a language literal
        // with no language. They also include a property mapping with neither property nor values,
        // the prefix zz missing from the namespaces, a prefix transformation on a literal, the
        // unknown language xquery, and value mappings with no value type.
        MappingDefinition md = mapping("{'subject':{'valueSource':{'source':'column','columnName':'nope'}},'typeMappings':[]},"
                + "{'subject':{'valueSource':{'source':'constant'},'valueType':{'type':'language_literal'}},'propertyMappings':[{'values':[]},"
                + "{'property':{'valueSource':{'source':'constant','constant':'p'},'transformation':{'language':'prefix','expression':'zz:p'}},"
                + "'values':[" + column("name", "'transformation':{'language':'prefix','expression':'ex'},", "literal") + ","
                + column("name", "'transformation':{'language':'xquery','expression':'x'},", "literal") + ","
                // no value type, then a prefix transformation
                + "{'valueSource':{'source':'column','columnName':'name'},'transformation':{'language':'prefix','expression':'ex'}}]}]}");
        // A relative base IRI is set after parsing to add one more violation.
        md.setBaseIRI("relative");
        // convert() must throw a single exception whose message names all eleven violations below,
        // rather than stopping at the first.
        String message = assertThrows(MappingDefinitionViolationException.class,
                () -> new RDFMapper(md, data(CSV), new StatementCollector()).convert()).getMessage();
        for (String violation : new String[]{"Base IRI must be an absolute IRI", "Value mapping must have a value type",
                "Unknown column used as value source: nope", "Subject mapping must define at least one type or property",
                "Value source constant must be non-null", "Language literal must have a language",
                "Property mapping must have a property", "Property mapping must define at least one value",
                "Prefix transformation uses unknown prefix: zz", "Prefix transformation may be applied only to IRIs",
                "Unknown transformation language: xquery"}) {
            assertTrue(message.contains(violation), violation + " in " + message);
        }
    }
}
