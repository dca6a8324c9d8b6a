/*
 * Defines cached search requests and results, each tied to a search name that also names its cache
 * file in a given directory. Requests wrap a Search or Summarize value and persist it as name.json
 * through a Jackson ObjectMapper. Results wrap a Result and persist it as name.pb through Result's
 * own writeTo and readFrom. Each concrete class has a static read that loads its file and returns
 * null when the file is absent, so a search type's request and result sit side by side under one
 * name. Writing a value replaces the file previously stored under that name.
 */
package com.evvitra.android.airshop.service;

import com.google.android.apps.onthefly.boombox.Result;
import com.google.android.apps.onthefly.boombox.input.Parameters;
import com.google.android.apps.onthefly.boombox.input.Search;
import com.google.android.apps.onthefly.boombox.input.Summarize;
import com.evvitra.android.airshop.Logging;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.codehaus.jackson.map.ObjectMapper;

public class SearchTypes {
    
    private static final String TAG = Logging.createTag("SearchTypes");
    
    private static final boolean DEBUG = false;
    
    /** The name of a standard flight search */
    public static final String SOLUTION_LIST = "solution_list";
    /**
     * Each name doubles as the base of its cache file names, name.json and name.pb, so renaming
     * one leaves files written under the old name unread.
     */
    public static final String SOLUTION_DETAILS = "solution_details";
    public static final String CALENDAR = "calendar";
    /** The name of a schedule search */
    public static final String SCHEDULE = "schedule";
    /** The name of a lowest fare search */
    public static final String LOWEST_FARE = "lowest_fare";
    /** The name of a weekend search */
    public static final String WEEKEND = "weekend";
    public static final String REPRICE = "reprice";
    
    /**
     * The methods declare no checked exceptions, so each implementation must handle its own I/O
     * failures.
     */
    interface PersistedValue {
        void writeToCache();
        void deleteFromCache();
    }
    
    /**
     * Example: prefix /cache and filename schedule read /cache/schedule.pb. A missing file gives
     * null; read errors propagate as IOException, while a failure to close is ignored.
     */
    static Result readResult(File prefix, String filename) throws IOException {
        File f = new File(prefix, filename+".pb");
        if (!f.exists())
            return null;
        Result result = null;
        InputStream inputStream = null;
        try {
            inputStream = new FileInputStream(f);
            result = Result.readFrom(inputStream);
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {}
            }
        }
        return result;
    }
    
    public abstract static class SearchResult implements PersistedValue {

        /**
         * The file path is fixed at construction as cacheDir/name.pb, the same path readResult
         * checks.
         */
        private final Result result;
        private final File file;
        private final String name;
        
        protected SearchResult(final File cacheDir, final String name, final Result result) {
            this.result = result;
            this.name = name;
            this.file = new File(cacheDir, name+".pb");
        }
        
        /**
         * Final, so subclasses cannot change where writeToCache writes or deleteFromCache deletes.
         */
        public final File getFile() {
            return file;
        }
        
        public Result getResult() {
            return result;
        }
        
        @Override
        public void deleteFromCache() {
            // The boolean from delete is ignored, so deleting a value that was never cached does
            // nothing.
            file.delete();
        }
        
        /**
         * Serializes the wrapped result in memory; the cache file is neither read nor written.
         */
        public byte[] toByteArray() {
            return result.getProto().toByteArray();
        }
        
        public String getName() {
            return name;
        }
        
        @Override
        public void writeToCache() {
            // The inner catch deletes a partly written file so a later read does not parse
            // truncated data; the outer finally closes the stream either way, ignoring close
            // errors.
            OutputStream outputStream = null;
            try {
                try {
                    outputStream = new FileOutputStream(getFile());
                    result.writeTo(outputStream);
                } catch (IOException e) {
                    file.delete();
                }
            } finally {
                if (outputStream != null) {
                    try {
                        outputStream.close();
                    } catch (IOException e) { }
                }
            }
        }
    }
    
    /**
     * Requests whose value is a Search; getParameters reads straight from that value.
     */
    public static abstract class SearchRequest extends Request {
        
        private final Search search;

        protected SearchRequest(ObjectMapper jsonMapper, File cacheDir, String name, Search search) {
            super(jsonMapper, cacheDir, name);
            this.search = search;
        }
        
        @Override
        protected Search getValue() {
            return search;
        }
        
        public Parameters getParameters() {
            return search.getParameters();
        }
    }
    
    /**
     * getValue is widened to public and returns Summarize, so callers get the typed value without
     * a cast.
     */
    public abstract static class SummarizeRequest extends Request {
        
        private final Summarize summarize;

        public SummarizeRequest(ObjectMapper jsonMapper, File cacheDir, String name, Summarize summarize) {
            super(jsonMapper, cacheDir, name);
            this.summarize = summarize;
        }
        
        @Override
        public Summarize getValue() {
            return summarize;
        }
        
    }
    
    /**
     * Base for cached requests: whatever getValue returns is written as JSON to
     * cacheDir/name.json, the same path readJson reads.
     */
    public abstract static class Request implements PersistedValue {

        private final ObjectMapper jsonMapper;
        private final String name;
        private final File file;

        public Request(ObjectMapper jsonMapper, File cacheDir, String name) {
            this.jsonMapper = jsonMapper;
            this.name = name;
            this.file = new File(cacheDir, name+".json");
        }
        
        @Override
        public void deleteFromCache() {
            file.delete();
        }

        public String getName() {
            return name;
        }

        protected abstract Object getValue();

        /**
         * Returns an empty string instead of throwing when serialization fails.
         */
        public String toJson() {
            String json = "";
            try {
                json = jsonMapper.writeValueAsString(getValue());
            } catch (IOException e) { }
            return json;
        }
        
        @Override
        public void writeToCache() {
            try {
                jsonMapper.writeValue(file, getValue());
            } catch (IOException e) {
                // Deleting on failure keeps readJson from later finding a partial document.
                file.delete();
            }
        }
    }
    
    /**
     * Null when the file is missing; a malformed or mismatched document surfaces as an IOException
     * from the mapper.
     */
    static <T> T readJson(ObjectMapper jsonMapper, File prefix, String filename, Class<T> type) throws IOException {
        File f = new File(prefix, filename+".json");
        if (!f.exists())
            return null;
        return jsonMapper.readValue(f, type);
    }
    
    /**
     * Each result class fixes its name and loads through readResult, so read returns null when
     * nothing is cached under that name.
     */
    public static class ScheduleResult extends SearchResult {
        protected ScheduleResult(File prefix, Result result) {
            super(prefix, SCHEDULE, result);
        }

        public static ScheduleResult read(File prefix) throws IOException {
            Result result = readResult(prefix, SearchTypes.SCHEDULE);
            return (result != null ? new ScheduleResult(prefix, result) : null);
        }
    }
    
    public static class ScheduleSearch extends SearchRequest {
        /**
         * Parameters come as prefix, mapper, search, while CalendarSearch and the later classes
         * take the mapper first; all pass the mapper first to SearchRequest.
         */
        public ScheduleSearch(File prefix, ObjectMapper jsonMapper, Search search) {
            super(jsonMapper, prefix, SCHEDULE, search);
        }
        
        public static ScheduleSearch read(ObjectMapper jsonMapper, File prefix) throws IOException {
            Search search = readJson(jsonMapper, prefix, SearchTypes.SCHEDULE, Search.class);
            return (search != null ? new ScheduleSearch(prefix, jsonMapper, search) : null);
        }
    }
    
    public static class LowestFareResult extends SearchResult {
        protected LowestFareResult(File prefix, Result result) {
            super(prefix, LOWEST_FARE, result);
        }

        public static LowestFareResult read(File prefix) throws IOException {
            Result result = readResult(prefix, SearchTypes.LOWEST_FARE);
            return (result != null ? new LowestFareResult(prefix, result) : null);
        }
    }
    
    public static class LowestFareSearch extends SearchRequest {
        /**
         * Protected, unlike ScheduleSearch's public constructor; read is the public way to obtain
         * one.
         */
        protected LowestFareSearch(File prefix, ObjectMapper jsonMapper, Search search) {
            super(jsonMapper, prefix, LOWEST_FARE, search);
        }
        
        public static LowestFareSearch read(ObjectMapper jsonMapper, File prefix) throws IOException {
            Search search = readJson(jsonMapper, prefix, SearchTypes.LOWEST_FARE, Search.class);
            return (search != null ? new LowestFareSearch(prefix, jsonMapper, search) : null);
        }
    }
    
    /**
     * The only request here that wraps a Summarize rather than a Search; it is stored as
     * solution_list.json.
     */
    public static class SolutionListRequest extends SummarizeRequest {
        public SolutionListRequest(File prefix, ObjectMapper jsonMapper, Summarize summarize) {
            super(jsonMapper, prefix, SearchTypes.SOLUTION_LIST, summarize);
        }
        
        public static SolutionListRequest read(ObjectMapper jsonMapper, File prefix) throws IOException {
            Summarize summarize = readJson(jsonMapper, prefix, SearchTypes.SOLUTION_LIST, Summarize.class);
            return (summarize != null ? new SolutionListRequest(prefix, jsonMapper, summarize) : null);
        }
    }
    
    public static class SolutionListResult extends SearchResult {
        protected SolutionListResult(File prefix, Result result) {
            super(prefix, SearchTypes.SOLUTION_LIST, result);
        }

        public static SolutionListResult read(File prefix) throws IOException {
            Result result = readResult(prefix, SearchTypes.SOLUTION_LIST);
            return (result != null ? new SolutionListResult(prefix, result) : null);
        }
    }
    
    public static class CalendarSearch extends SearchRequest {
        protected CalendarSearch(ObjectMapper jsonMapper, File cacheDir, Search search) {
            super(jsonMapper, cacheDir, SearchTypes.CALENDAR, search);
        }
        
        public static CalendarSearch read(ObjectMapper jsonMapper, File cacheDir) throws IOException {
            Search search = readJson(jsonMapper, cacheDir, SearchTypes.CALENDAR, Search.class);
            return (search != null ? new CalendarSearch(jsonMapper, cacheDir, search) : null);
        }
    }
    
    public static class CalendarResult extends SearchResult {
        protected CalendarResult(File prefix, Result result) {
            super(prefix, SearchTypes.CALENDAR, result);
        }
        
        public static CalendarResult read(File prefix) throws IOException {
            Result result = readResult(prefix, SearchTypes.CALENDAR);
            return (result != null ? new CalendarResult(prefix, result) : null);
        }
    }
    
    /**
     * Named a request but, like the search classes, it wraps a Search and is stored as
     * solution_details.json.
     */
    public static class SolutionDetailsRequest extends SearchRequest {
        
        protected SolutionDetailsRequest(ObjectMapper jsonMapper, File cacheDir, Search search) {
            super(jsonMapper, cacheDir, SearchTypes.SOLUTION_DETAILS, search);
        }
        
        public static SolutionDetailsRequest read(ObjectMapper jsonMapper, File cacheDir) throws IOException {
            Search search = readJson(jsonMapper, cacheDir, SOLUTION_DETAILS, Search.class);
            return (search != null ? new SolutionDetailsRequest(jsonMapper, cacheDir, search) : null);
        }
    }
    
    public static class SolutionDetailsResult extends SearchResult {
        protected SolutionDetailsResult(File cacheDir, Result result) {
            super(cacheDir, SearchTypes.SOLUTION_DETAILS, result);
        }
        
        public static SolutionDetailsResult read(File cacheDir) throws IOException {
            Result result = readResult(cacheDir, SOLUTION_DETAILS);
            return (result != null ? new SolutionDetailsResult(cacheDir, result) : null);
        }
    }
    
    public static class WeekendSearch extends SearchRequest {
        protected WeekendSearch(ObjectMapper jsonMapper, File cacheDir, Search search) {
            super(jsonMapper, cacheDir, SearchTypes.WEEKEND, search);
        }
        
        public static WeekendSearch read(ObjectMapper jsonMapper, File cacheDir) throws IOException {
            Search search = readJson(jsonMapper, cacheDir, SearchTypes.WEEKEND, Search.class);
            return (search != null ? new WeekendSearch(jsonMapper, cacheDir, search) : null);
        }
    }
    
    public static class WeekendResult extends SearchResult {
        protected WeekendResult(File cacheDir, Result result) {
            super(cacheDir, SearchTypes.WEEKEND, result);
        }
        
        public static WeekendResult read(File cacheDir) throws IOException {
            Result result = readResult(cacheDir, SearchTypes.WEEKEND);
            return (result != null ? new WeekendResult(cacheDir, result) : null);
        }
    }
    
    /**
     * Read and write use reprice.json for the request and reprice.pb for the matching
     * RepriceResult.
     */
    public static class RepriceSearch extends SearchRequest {
        protected RepriceSearch(ObjectMapper jsonMapper, File cacheDir, Search search) {
            super(jsonMapper, cacheDir, SearchTypes.REPRICE, search);
        }
        
        public static RepriceSearch read(ObjectMapper jsonMapper, File cacheDir) throws IOException {
            Search search = readJson(jsonMapper, cacheDir, SearchTypes.REPRICE, Search.class);
            return (search != null ? new RepriceSearch(jsonMapper, cacheDir, search) : null);
        }
    }
    
    public static class RepriceResult extends SearchResult {
        protected RepriceResult(File cacheDir, Result result) {
            super(cacheDir, SearchTypes.REPRICE, result);
        }
        
        public static RepriceResult read(File cacheDir) throws IOException {
            Result result = readResult(cacheDir, SearchTypes.REPRICE);
            return (result != null ? new RepriceResult(cacheDir, result) : null);
        }
    }
}
