/*
 * Turns a provider ID string into a TabularDataProvider. The ID's prefix picks the source: a
 * bundled test project, an OpenRefine project by numeric ID, CSV from a stream sent with the
 * request, or a CSV file inside the configured data folder. CSV IDs may carry semicolon-separated
 * options after "csv:", which the nested CsvOptions parses and createCsvReader applies. IDs that
 * match no branch, or whose project is not found, end in NoSuchTabularDataProvider. Option and
 * file errors become TabularDataResolverException.
 */
package com.zenvatra.forest.rdfmapping;

import com.google.common.annotations.VisibleForTesting;
import com.google.refine.ProjectManager;
import com.google.refine.io.ProjectUtilities;
import com.google.refine.model.Project;
import com.zenvatra.rdfmapping.tabulardata.TabularDataProvider;
import com.zenvatra.rdfmapping.tabulardata.openrefine.TabularDataOpenRefine;
import com.zenvatra.rdfmapping.tabulardata.streaming.csv.TabularDataCsvStreaming;
import com.opencsv.CSVParserBuilder;
import com.opencsv.CSVReader;
import com.opencsv.CSVReaderBuilder;
import com.opencsv.enums.CSVReaderNullFieldIndicator;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.charset.UnsupportedCharsetException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

@Service
public class TabularDataResolver {
    /**
     * Prefixes are matched case-sensitively with startsWith, so "File:csv" is not recognised.
     */
    private static final String REFINE_PREFIX = "ontorefine:";
    private static final String STREAM_PREFIX = "stream:";
    private static final String FILE_PREFIX = "file:";
    /**
     * An ID ending in exactly "csv" uses every default, while "csv:" introduces options. "csvx"
     * matches neither and falls through to not found.
     */
    private static final String CSV_TYPE_PREFIX = "csv";
    private static final String CSV_TYPE_PREFIX_WITH_OPTIONS = "csv:";

    /**
     * The folder that "file:csv:filename=..." reads from, the setting {@code rdf-mapper.data-folder}:
     * a relative filename is taken inside it, and a file outside it is refused.
     */
    @Value("${rdf-mapper.data-folder}")
    private String dataFolder = System.getProperty("rdf-mapper.data-folder", ".");

    /**
     * Resolves with no data stream, so any stream: ID fails through this overload.
     */
    public TabularDataProvider resolve(String tabularDataProviderId) throws TabularDataResolverException {
        return resolve(tabularDataProviderId, null);
    }

    public TabularDataProvider resolve(String tabularDataProviderId, InputStream inputStream) throws TabularDataResolverException {
        // This exact ID loads the bundled project. Any failure while loading is printed and
        // reported as not found.
        if ("ontorefine:test".equals(tabularDataProviderId)) {
            try {
                return new TabularDataOpenRefine(getStaticProject(), "ontorefine:test");
            } catch (Exception e) {
                e.printStackTrace();
                throw new NoSuchTabularDataProvider(tabularDataProviderId);
            }
        } else if (tabularDataProviderId.startsWith(REFINE_PREFIX)) {
            try {
                // A non-numeric suffix or an unknown project ID leaves this branch without
                // returning, so the method ends with the not-found error.
                long openrefineProjectId = Long.parseLong(tabularDataProviderId.substring(REFINE_PREFIX.length()));
                Project project = ProjectManager.singleton.getProject(openrefineProjectId);
                if (project != null) {
                    return new TabularDataOpenRefine(project);
                }
            } catch (NumberFormatException e) {
                // Fall out of the if and report that the provider ID is invalid
            }
        } else if (tabularDataProviderId.startsWith(STREAM_PREFIX)) {
            // This check comes before the CSV type check, so "stream:anything" without data
            // reports the missing stream rather than an unknown ID.
            if (inputStream == null) {
                throw new TabularDataResolverException("Streaming requested but data not provided in request");
            }
            String subId = tabularDataProviderId.substring(STREAM_PREFIX.length());
            if (subId.startsWith(CSV_TYPE_PREFIX_WITH_OPTIONS) || subId.equals(CSV_TYPE_PREFIX)) {
                try {
                    String optionsString = "";
                    if (subId.startsWith(CSV_TYPE_PREFIX_WITH_OPTIONS)) {
                        optionsString = subId.substring(CSV_TYPE_PREFIX_WITH_OPTIONS.length());
                    }
                    // Passing false means filename= is not allowed, so a stream ID that carries it
                    // is rejected as an invalid options string.
                    CsvOptions csvOptions = new CsvOptions(optionsString, false);
                    return new TabularDataCsvStreaming(tabularDataProviderId, createCsvReader(inputStream, csvOptions),
                            csvOptions.withColumns, csvOptions.skip);
                } catch (Exception e) {
                    // Option and reader errors, including the exceptions CsvOptions throws, are
                    // rewrapped here with only their message.
                    throw new TabularDataResolverException(e.getMessage());
                }
            }
        } else if (tabularDataProviderId.startsWith(FILE_PREFIX)) {
            String subId = tabularDataProviderId.substring(FILE_PREFIX.length());
            if (subId.startsWith(CSV_TYPE_PREFIX_WITH_OPTIONS) || subId.equals(CSV_TYPE_PREFIX)) {
                try {
                    String optionsString = "";
                    if (subId.startsWith(CSV_TYPE_PREFIX_WITH_OPTIONS)) {
                        optionsString = subId.substring(CSV_TYPE_PREFIX_WITH_OPTIONS.length());
                    }
                    CsvOptions csvOptions = new CsvOptions(optionsString, true);
                    if (csvOptions.filename == null) {
                        throw new TabularDataResolverException("Filename must be specified with filename=xxx");
                    }
                    // Both paths are made absolute and normalised before the comparison. With
                    // folder /data, "filename=../x.csv" becomes /x.csv and is refused. An absolute
                    // filename is accepted only inside the folder. Path.startsWith compares whole
                    // components, so /data2/x does not count as inside /data.
                    Path folder = Paths.get(dataFolder).toAbsolutePath().normalize();
                    Path file = folder.resolve(csvOptions.filename).normalize();
                    if (!file.startsWith(folder)) {
                        throw new TabularDataResolverException("File is outside the data folder: " + csvOptions.filename);
                    }
                    // If the file is missing, the FileInputStream constructor throws, and the
                    // catch below reports its message.
                    return new TabularDataCsvStreaming(tabularDataProviderId,
                            createCsvReader(new FileInputStream(file.toFile()), csvOptions),
                            csvOptions.withColumns, csvOptions.skip);
                } catch (Exception e) {
                    throw new TabularDataResolverException(e.getMessage());
                }
            }
        }
        // Reached by IDs with no known prefix, by stream: or file: IDs whose type is not csv, and
        // by OpenRefine IDs that returned no project.
        throw new NoSuchTabularDataProvider(tabularDataProviderId);
    }

    /**
     * Builds the reader with the parsed separator, quote, escape and charset. BOTH makes OpenCSV
     * return null for empty fields, whether or not they are quoted.
     */
    private CSVReader createCsvReader(InputStream inputStream, CsvOptions options) {
        return new CSVReaderBuilder(
                new BufferedReader(new InputStreamReader(inputStream, options.encoding)))
                .withCSVParser(new CSVParserBuilder()
                        .withSeparator(options.separator)
                        .withQuoteChar(options.quoteChar)
                        .withEscapeChar(options.escapeChar)
                        .withFieldAsNull(CSVReaderNullFieldIndicator.BOTH)
                        .build()
                )
                .build();
    }

    /**
     * Each call copies the bundled zip into a new temp directory and loads it as project 1. The
     * directory is deleted afterwards, even when loading fails.
     */
    @VisibleForTesting
    public static Project getStaticProject() throws Exception {
        Path tmpPath = Files.createTempDirectory("graphdb-refine-static-test-project");
        try (OutputStream outputStream = new FileOutputStream(tmpPath.resolve("data.zip").toFile());
             InputStream inputStream = TabularDataResolver.class.getResourceAsStream("/static-test-project.zip")) {
            IOUtils.copy(inputStream, outputStream);
        }
        try {
            return ProjectUtilities.load(tmpPath.toFile(), 1L);
        } finally {
            FileUtils.deleteDirectory(tmpPath.toFile());
        }
    }

    /**
     * Parses an options string such as "separator=;;skip=2;columns=false" into reader settings.
     * Here the separator becomes ';', two rows are skipped and column names are off. Options that
     * are not given keep the defaults below, an empty string leaves every default, and a repeated
     * option overwrites the earlier one.
     */
    static class CsvOptions {
        static String SEPARATOR = "separator=";
        static String QUOTECHAR = "quotechar=";
        static String ESCAPECHAR = "escapechar=";
        static String ENCODING = "encoding=";
        static String COLUMNS = "columns=";
        static String SKIP = "skip=";
        static String FILENAME = "filename=";
        /**
         * Each match is one option ended by ";" or by the end of input. A separator, quote or
         * escape value is exactly one character and may itself be ";". The closing ".+?" catches
         * any other text up to the next ";", so the constructor can reject it or parse it.
         */
        static Pattern OPTIONS_PATTERN = Pattern.compile("(?:(" +
                SEPARATOR + ".|" +
                QUOTECHAR + ".|" +
                ESCAPECHAR + ".|" +
                ENCODING + "[^;]+|" +
                SKIP + "\\d+|" +
                COLUMNS + "(?:true|false|0|1)|" +
                FILENAME + "[^;]+|" +
                ".+?)(?:;|$))", Pattern.CASE_INSENSITIVE);

        char separator = ',';
        char quoteChar = '"';
        char escapeChar = '\\';
        Charset encoding = StandardCharsets.UTF_8;
        int skip = 0;
        boolean withColumns = true;
        String filename;

        CsvOptions(String optionsString, boolean withFilename) throws TabularDataResolverException {
            Matcher matcher = OPTIONS_PATTERN.matcher(optionsString);
            while (matcher.find()) {
                String group = matcher.group(1);
                // Names are compared in lower case, so "Separator=|" works. For the
                // single-character options the value is the last character of the match.
                if (group.toLowerCase().startsWith(SEPARATOR)) {
                    separator = group.charAt(group.length() - 1);
                } else if (group.toLowerCase().startsWith(QUOTECHAR)) {
                    quoteChar = group.charAt(group.length() - 1);
                } else if (group.toLowerCase().startsWith(ESCAPECHAR)) {
                    escapeChar = group.charAt(group.length() - 1);
                } else if (group.toLowerCase().startsWith(ENCODING)) {
                    String encodingStr = group.substring(ENCODING.length());
                    try {
                        // An unknown charset name is reported by name. An illegal name throws a
                        // different exception, which the catch in resolve reports instead.
                        encoding = Charset.forName(encodingStr);
                    } catch (UnsupportedCharsetException e) {
                        throw new TabularDataResolverException("Unknown encoding: " + encodingStr);
                    }
                } else if (group.toLowerCase().startsWith(SKIP)) {
                    // A value that is non-numeric or too large reaches here through the catch-all,
                    // and parseInt then throws NumberFormatException, which resolve reports with
                    // its message.
                    skip = Integer.parseInt(group.substring(SKIP.length()));
                } else if (group.toLowerCase().startsWith(COLUMNS)) {
                    String columns = group.substring(COLUMNS.length());
                    // Only "true" in any case, or "1", turns column names on. "false", "0" and any
                    // other value, such as "yes" reaching here through the catch-all, turn them
                    // off.
                    withColumns = Boolean.parseBoolean(columns) || "1".equals(columns);
                } else if (!withFilename || !group.toLowerCase().startsWith(FILENAME)) {
                    throw new TabularDataResolverException("Invalid parsing options string: " + optionsString);
                } else {
                    // The filename keeps its original case, because it is cut from the match and
                    // not from the lowered copy.
                    filename = group.substring(FILENAME.length());
                }
            }
        }
    }
}
