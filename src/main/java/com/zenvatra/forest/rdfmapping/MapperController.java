/*
 * Exposes REST endpoints under /rest/rdf-mapper that take a mapping definition and a tabular data
 * source and return RDF, a mapping preview, a SPARQL query, column names or a GREL preview. Each
 * endpoint reads the provider ID from the request path after its matched pattern. It resolves the
 * ID through TabularDataResolver inside try-with-resources, so the provider is closed after use,
 * and hands it to a mapper or to the GREL service. The exception handlers turn resolver errors,
 * mapping-validation errors and client errors into HTTP error responses.
 */
package com.zenvatra.forest.rdfmapping;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.zenvatra.forest.core.error.GraphDBWorkbenchException;
import com.zenvatra.rdfmapping.definition.MappingDefinition;
import com.zenvatra.rdfmapping.mapper.rdf.RDFMapper;
import com.zenvatra.rdfmapping.mapper.sparql.SparqlMapper;
import com.zenvatra.rdfmapping.tabulardata.TabularDataProvider;
import com.zenvatra.rdfmapping.validator.MappingDefinitionViolationException;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.fileupload.FileItemIterator;
import org.apache.commons.fileupload.FileItemStream;
import org.apache.commons.fileupload.FileUploadException;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.eclipse.rdf4j.http.server.ClientHTTPException;
import org.eclipse.rdf4j.http.server.ProtocolUtil;
import org.eclipse.rdf4j.rio.RDFFormat;
import org.eclipse.rdf4j.rio.RDFWriter;
import org.eclipse.rdf4j.rio.RDFWriterFactory;
import org.eclipse.rdf4j.rio.RDFWriterRegistry;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.servlet.HandlerMapping;

import springfox.documentation.annotations.ApiIgnore;

@RequestMapping("/rest/rdf-mapper")
@RestController
@ApiIgnore
public class MapperController {
    @Autowired
    private TabularDataResolver tabularDataResolver;
    @Autowired
    private GrelPreviewService grelPreviewService;
    private final ObjectMapper objectMapper = new ObjectMapper();

    /**
     * Answers OPTIONS requests for every path under the controller with an empty response.
     */
    @RequestMapping(value = "/**", method = RequestMethod.OPTIONS)
    public void fakeMeSomeOptions() {
    }

    @RequestMapping(
            value = "rdf/**", method = RequestMethod.POST, consumes = {
            "application/json",
            "multipart/form-data"
    }
    )
    public void convertToRdf(
            HttpServletRequest request, HttpServletResponse response
    ) throws Exception {
        String tabularDataProviderId = getIdFromRequest(request);
        // The writer is chosen by matching the request's Accept header against the registered RDF
        // writers. ProtocolUtil can raise ClientHTTPException here, which the matching handler
        // below turns into an error status.
        RDFWriterFactory rdfFactory = ProtocolUtil.getAcceptableService(request, response, RDFWriterRegistry.getInstance());
        RDFFormat rdfFormat = rdfFactory.getRDFFormat();
        // The body is parsed before the provider is resolved because a stream: ID needs the
        // multipart data stream. For a JSON body that stream stays null, and the resolver rejects
        // stream: IDs.
        DefinitionAndData dd = new DefinitionAndData(request);
        try (TabularDataProvider td = tabularDataResolver.resolve(tabularDataProviderId, dd.dataStream)) {
            // Content type and charset are set before any writer exists, so they are in place
            // before anything reaches the output stream.
            response.setContentType(rdfFormat.getDefaultMIMEType());
            if (rdfFormat.hasCharset()) {
                response.setCharacterEncoding(rdfFormat.getCharset().name());
            }
            RDFWriter rdfWriter;
            // The writer receives the mapping's base IRI only when the mapping defines one.
            String baseIRI = dd.mappingDefinition.getBaseIRI();
            if (baseIRI != null) {
                rdfWriter = rdfFactory.getWriter(response.getOutputStream(), baseIRI);
            } else {
                rdfWriter = rdfFactory.getWriter(response.getOutputStream());
            }
            RDFMapper rdfMapper = new RDFMapper(dd.mappingDefinition, td, rdfWriter);
            // The mapper writes straight to the response while the provider is still open inside
            // the try block.
            rdfMapper.convert();
        }

    }

    @RequestMapping(value = "preview/**", method = RequestMethod.POST)
    public MappingDefinition getPreview(
            @RequestBody MappingDefinition md,
            @RequestParam(name = "limit", defaultValue = "1") long limit,
            HttpServletRequest request
    ) throws TabularDataResolverException, MappingDefinitionViolationException {
        // The limit defaults to 1. The same definition object that was passed in is converted and
        // then returned as the response body.
        String tabularDataProviderId = getIdFromRequest(request);
        try (TabularDataProvider td = tabularDataResolver.resolve(tabularDataProviderId)) {
            RDFMapper rdfMapper = new RDFMapper(md, td);
            rdfMapper.convert(limit);
            return md;
        }
    }


    @RequestMapping(value = "sparql/**", method = RequestMethod.POST)
    public String convertToSparql(
            @RequestBody MappingDefinition md,
            HttpServletRequest request
    ) throws TabularDataResolverException, MappingDefinitionViolationException {
        String tabularDataProviderId = getIdFromRequest(request);
        try (TabularDataProvider td = tabularDataResolver.resolve(tabularDataProviderId)) {
            SparqlMapper sparqlMapper = new SparqlMapper(md, td);
            return sparqlMapper.toSparql(4, true);
        }
    }

    /**
     * No method is given in this mapping, so any HTTP method returns the provider's column names.
     */
    @RequestMapping("columns/**")
    public List<String> getColumnNames(HttpServletRequest request) throws TabularDataResolverException {
        String tabularDataProviderId = getIdFromRequest(request);
        try (TabularDataProvider td = tabularDataResolver.resolve(tabularDataProviderId)) {
            return td.getColumnNames();
        }
    }

    @RequestMapping(value = "grel/**", method = RequestMethod.POST)
    public List<Object> getRawPreview(
            @RequestParam(name = "limit", defaultValue = "10") int limit,
            @RequestBody GrelPreviewRequest previewRequest, HttpServletRequest request
    ) throws TabularDataResolverException {
        // The limit defaults to 10 rows. A limit of zero or less previews every row, because that
        // is how GrelPreviewService treats it.
        String tabularDataProviderId = getIdFromRequest(request);
        try (TabularDataProvider td = tabularDataResolver.resolve(tabularDataProviderId)) {
            return grelPreviewService.getPreview(td, previewRequest, limit);
        }
    }

    @ExceptionHandler
    public void exceptionHandler(TabularDataResolverException e, HttpServletResponse response) throws IOException {
        // Resolver errors carry their own status, for example 404 from NoSuchTabularDataProvider.
        response.sendError(e.getStatus(), e.getMessage());
    }

    @ExceptionHandler
    public void exceptionHandler(MappingDefinitionViolationException e, HttpServletResponse response) throws IOException {
        response.sendError(HttpStatus.BAD_REQUEST.value(), e.getMessage());
    }

    @ExceptionHandler
    public void exceptionHandler(ClientHTTPException e, HttpServletResponse response) throws IOException {
        response.sendError(e.getStatusCode(), e.getMessage());
    }

    private String getIdFromRequest(HttpServletRequest request) {
        String requestURI;
        try {
            // Decoding first lets a percent-encoded ID such as "file%3Acsv" arrive as "file:csv".
            // The prefix being cut contains no encoded characters, so its length still lines up.
            requestURI = URLDecoder.decode(request.getRequestURI(), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new GraphDBWorkbenchException(e.getMessage(), e);
        }
        String bestPattern = (String) request.getAttribute(HandlerMapping.BEST_MATCHING_PATTERN_ATTRIBUTE);
        // The ID is whatever follows the matched pattern without its trailing "**"
        return requestURI.substring(bestPattern.length() - 2);
    }

    /**
     * Holds the mapping definition parsed from an RDF conversion request. It also holds the data
     * stream, which is set only when the request is multipart and includes a data entry.
     */
    private class DefinitionAndData {
        MappingDefinition mappingDefinition;
        InputStream dataStream;

        DefinitionAndData(HttpServletRequest request) throws ClientHTTPException, IOException, FileUploadException {
            // The upload iterator streams the body forward only, so entries are checked in order:
            // "mapping" must come first and "data" may follow. Any entry after the second is never
            // read.
            if (ServletFileUpload.isMultipartContent(request)) {
                FileItemIterator iter = new ServletFileUpload().getItemIterator(request);
                if (!iter.hasNext()) {
                    throw new ClientHTTPException(HttpStatus.BAD_REQUEST.value(), "No data was submitted");
                }
                FileItemStream mapping = iter.next();
                if (!"mapping".equals(mapping.getFieldName())) {
                    throw new ClientHTTPException(HttpStatus.BAD_REQUEST.value(), "Mapping must be provided as the first multipart entity");
                }
                // The mapping entry is read in full here, before the iterator is advanced to the
                // next entry.
                mappingDefinition = objectMapper.readValue(mapping.openStream(), MappingDefinition.class);
                if (iter.hasNext()) {
                    FileItemStream data = iter.next();
                    if (!"data".equals(data.getFieldName())) {
                        throw new ClientHTTPException(HttpStatus.BAD_REQUEST.value(), "Data must be provided as the second multipart entity");
                    }
                    // The stream stays open and the provider reads it later while RDF is written.
                    // If no second entry is sent, it stays null.
                    dataStream = data.openStream();
                }
            } else {
                // Without multipart, the whole body is the mapping JSON and there is no data
                // stream.
                mappingDefinition = objectMapper.readValue(request.getReader(), MappingDefinition.class);
            }
        }
    }
}
