// The example start: plays the host platform's part for this module, which can't be had. It builds
// the Spring context from SemanticSearchSpringConfig (on the stand-ins in stubs/), loads a JSON data
// file into the stand-in host services, and runs commands read from standard input, one a line.
package com.torneno.example;

import com.torneno.content.ContentServiceEventObserver;
import com.torneno.content.ContentServiceEventType;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.fn.Function;
import com.torneno.core.expr.fn.FunctionSupplier;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.core.expr.portable.cdt.RecordFieldSubtype;
import com.torneno.common.monitoring.ProductMetricsAggregatedDataCollector;
import com.torneno.documentChat.api.RecordsSemanticSearchRestClient;
import com.torneno.documentChat.models.knowledgeBase.GetDocumentsListSuccessResponse;
import com.torneno.documentChat.models.knowledgeBase.GetDocumentsTableKeySuccessResponse;
import com.torneno.eventobservers.ObserverRegistration;
import com.torneno.record.domain.ReadOnlyRecordTypeWithDefaultFilters;
import com.torneno.record.domain.RecordTypeEnabledFeatures;
import com.torneno.record.domain.SupportsReadOnlyReplicatedRecordType;
import com.torneno.record.recordindexevent.RecordIndexEvent;
import com.torneno.record.recordindexevent.service.RecordIndexEventService;
import com.torneno.record.replicaloadevent.ReplicaLoadEvent;
import com.torneno.record.replicaloadevent.service.ReplicaLoadEventService;
import com.torneno.record.service.RecordTypeService;
import com.torneno.record.service.ReplicaLoadCause;
import com.torneno.record.service.events.RecordSyncEventType;
import com.torneno.record.service.events.RecordSyncObserver;
import com.torneno.record.service.events.SyncEventInfo;
import com.torneno.record.sources.ReadOnlyRecordSourceField;
import com.torneno.recorddocuments.RecordDocumentUtil;
import com.torneno.semanticsearch.RecordsSemanticSearchCleanupJob;
import com.torneno.semanticsearch.SemanticSearchSpringConfig;
import com.torneno.suiteapi.content.Content;
import com.torneno.suiteapi.content.ContentService;
import com.torneno.suiteapi.knowledge.Document;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.quartz.JobBuilder;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.Scheduler;
import org.quartz.TriggerBuilder;
import org.quartz.impl.StdSchedulerFactory;
import org.quartz.listeners.JobListenerSupport;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

/**
 * Owns one Spring context for its whole life: the constructor builds it and fills the host
 * services from the data, each public method reaches the module only through the context's beans,
 * and close releases it, so an instance is not meant for use after close.
 */
public class ExampleHost implements AutoCloseable {
    /**
     * Maps the "type" names allowed in the data file to expression types; a name not in this map
     * gives null, and load then fails with a NullPointerException when it asks that type for its
     * name.
     */
    private static final Map<String, Type> FIELD_TYPES = Map.of("string", Type.STRING, "integer", Type.INTEGER,
        "boolean", Type.BOOLEAN, "double", Type.DOUBLE, "document", Type.DOCUMENT);

    private final AnnotationConfigApplicationContext context;

    /**
     * The context is built before load runs because load takes the RecordTypeService bean from it;
     * the data must be a JSON object.
     */
    public ExampleHost(String jsonData) {
        context = new AnnotationConfigApplicationContext(SemanticSearchSpringConfig.class);
        load(JsonParser.parseString(jsonData).getAsJsonObject());
    }

    public static void main(String[] args) throws Exception {
        // Lowers Quartz logging to warnings; it is set first, before the host or any scheduler is
        // created, so it is in place when the logger is first configured.
        System.setProperty("org.slf4j.simpleLogger.log.org.quartz", "warn");
        // The only argument is the path of the data file; try-with-resources closes the context
        // when standard input ends.
        try (ExampleHost host = new ExampleHost(Files.readString(Path.of(args[0])))) {
            BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
            // Reads until end of input; each line is trimmed because a leading space would
            // otherwise make the first word empty.
            for (String line = in.readLine(); line != null; line = in.readLine()) {
                try {
                    host.execute(line.trim(), System.out);
                } catch (Exception e) {
                    // A failing command only prints its exception, so one bad line does not end
                    // the session.
                    System.out.println("error: " + e);
                }
            }
        }
        // System.exit ends the JVM even if some non-daemon thread is still running after the
        // context is closed.
        System.exit(0);
    }

    public AnnotationConfigApplicationContext getContext() {
        return context;
    }

    /**
     * Splits on runs of whitespace, so "sync  case manual" has the same words as with single
     * spaces; a blank line gives one empty word and does nothing, and too few words give
     * ArrayIndexOutOfBoundsException. For "sync case manual 1 3" the type is case, the cause
     * manual and the identifiers 1 and 3.
     */
    public void execute(String line, PrintStream out) throws Exception {
        String[] words = line.split("\\s+");
        switch (words[0]) {
            case "" -> { }
            case "sync" -> out.println("sync " + sync(words[1], words[2], List.of(words).subList(3, words.length))
                + " of " + words[1] + " dispatched");
            case "new-version" -> {
                // The limit of 3 keeps the text whole: "new-version 501 Roller  worn out" gives id
                // 501 and text "Roller  worn out" with its spaces; with no text the new version is
                // empty.
                String[] parts = line.split("\\s+", 3);
                Document document = newVersion(Long.valueOf(parts[1]), parts.length > 2 ? parts[2] : "");
                out.println("document " + document.getId() + " version " + document.getLatestVersionId() + " dispatched");
            }
            case "cleanup" -> {
                cleanup();
                out.println("cleanup done");
            }
            case "eval" -> {
                Object result = eval(words[1], Arrays.copyOfRange(words, 2, words.length));
                // A map result, such as the configuration map, prints one "key = value" line per
                // entry; anything else prints through toString.
                if (result instanceof Map<?, ?> map) {
                    map.forEach((key, value) -> out.println(key + " = " + value));
                } else {
                    out.println(result);
                }
            }
            case "status" -> status(out);
            // Unknown commands throw, and main prints them as errors.
            default -> throw new IllegalArgumentException("Unknown command " + words[0]);
        }
    }

    /**
     * Records a replica load of the type's current rows and dispatches its sync event; no identifiers
     * means the whole type. Returns the sync id.
     */
    public Long sync(String recordTypeUuid, String causeName, List<String> identifiers) throws Exception {
        ReadOnlyRecordTypeWithDefaultFilters recordType = context.getBean(RecordTypeService.class)
            .getByUuid_readOnly(recordTypeUuid);
        // The cause is matched case-insensitively, upper-cased in the root locale so the result
        // does not depend on the default locale; a name that is no constant throws
        // IllegalArgumentException.
        ReplicaLoadCause cause = ReplicaLoadCause.valueOf(causeName.toUpperCase(Locale.ROOT));
        // The load event records how many rows the type has now; its id is returned as the sync id
        // and is how callers find the index event that follows.
        ReplicaLoadEvent load = context.getBean(ReplicaLoadEventService.class)
            .create(recordTypeUuid, recordType.getDefinition().getRows().size());
        // Identifiers arrive as text and are parsed with the type of the record type's identifier
        // field; if that field is not among the fields, orElseThrow throws NoSuchElementException.
        Type identifierType = Type.getType(recordType.getRecordSourceFieldByUuid(recordType.getIdentifierFieldUuid())
            .orElseThrow().getType());
        // Insertion order is kept and equal parsed values are kept once, so "1 1 3" for an integer
        // identifier gives 1 and 3.
        Set<Object> identifierValues = new LinkedHashSet<>();
        identifiers.forEach(identifier -> identifierValues.add(identifierType.valueOf(identifier).getValue()));
        SyncEventInfo info = new SyncEventInfo(recordTypeUuid, load.getId(), identifierValues, cause.getCode());
        // Immediate-sync causes send IMMEDIATE_SYNC_SUCCESS, all others BULK_LOAD_SUCCESS;
        // observers only receive the event type they registered for.
        RecordSyncEventType eventType = cause.isAnyTypeOfImmediateSync() ? RecordSyncEventType.IMMEDIATE_SYNC_SUCCESS
            : RecordSyncEventType.BULK_LOAD_SUCCESS;
        // Every RecordSyncObserver bean receives the same info object, in the order the context
        // returns them.
        context.getBeansOfType(RecordSyncObserver.class).values()
            .forEach(observer -> dispatch(observer.getRegistrations(), eventType, info));
        return load.getId();
    }

    /**
     * Saves a new version of the document with the text and dispatches NEW_VERSION with it.
     */
    public Document newVersion(Long documentId, String text) throws Exception {
        // The text is stored as its UTF-8 bytes through the same content service that load filled.
        Document document = RecordDocumentUtil.getContentService()
            .createVersion(documentId, text.getBytes(StandardCharsets.UTF_8));
        // Observers get the new document wrapped in a one-element Content array, one dispatch per
        // ContentServiceEventObserver bean.
        context.getBeansOfType(ContentServiceEventObserver.class).values().forEach(observer ->
            dispatch(observer.getRegistrations(), ContentServiceEventType.NEW_VERSION, new Content[] {document}));
        return document;
    }

    /**
     * Registrations are matched by identity, which fits enum event types; each matching
     * registration handles the payload in list order, and the others are skipped.
     */
    public static void dispatch(List<ObserverRegistration<?>> registrations, Object eventType, Object payload) {
        registrations.stream().filter(registration -> registration.getEventType() == eventType)
            .forEach(registration -> registration.handle(payload));
    }

    /**
     * Runs the cleanup job once, now, through a Quartz scheduler, and waits for it to finish.
     */
    public void cleanup() throws Exception {
        // The job is the context's bean, so its injected services are the host's.
        RecordsSemanticSearchCleanupJob job = context.getBean(RecordsSemanticSearchCleanupJob.class);
        Properties properties = new Properties();
        // A new instance name per call, because the standard factory hands back a scheduler
        // already registered under the same name.
        properties.setProperty("org.quartz.scheduler.instanceName", "example-host-" + System.nanoTime());
        // One worker thread is enough for the single job.
        properties.setProperty("org.quartz.threadPool.threadCount", "1");
        Scheduler scheduler = new StdSchedulerFactory(properties).getScheduler();
        CompletableFuture<JobExecutionException> finished = new CompletableFuture<>();
        // Quartz would otherwise build a job from the class; returning the bean for every trigger
        // runs the Spring-wired instance.
        scheduler.setJobFactory((bundle, ignored) -> job);
        // The listener completes the future after the run with the job's exception, or null when
        // it succeeded; Quartz requires every listener to have a name.
        scheduler.getListenerManager().addJobListener(new JobListenerSupport() {
            @Override
            public String getName() {
                return "example-host";
            }

            @Override
            public void jobWasExecuted(JobExecutionContext jobContext, JobExecutionException failure) {
                finished.complete(failure);
            }
        });
        try {
            scheduler.start();
            // The job detail only names the class; the trigger fires once, at once.
            scheduler.scheduleJob(JobBuilder.newJob(job.getClass()).build(), TriggerBuilder.newTrigger().startNow().build());
            // Waits at most ten minutes, then throws TimeoutException; a job failure is rethrown
            // so callers see it.
            JobExecutionException failure = finished.get(10, TimeUnit.MINUTES);
            if (failure != null) {
                throw failure;
            }
        } finally {
            // shutdown(true) waits for a running job to finish, on success, failure or timeout
            // alike.
            scheduler.shutdown(true);
        }
    }

    /**
     * Evaluates the function sys:name with the arguments as text, and returns the result's value.
     */
    public Object eval(String name, String... arguments) {
        // The name is looked up in the sys domain only, so "eval getIndexRowLimitForRecordType
        // case" calls sys:getIndexRowLimitForRecordType.
        Function function = context.getBean(FunctionSupplier.class).getFunction(new Id(Domain.SYS, name));
        if (function == null) {
            throw new IllegalArgumentException("Unknown function sys:" + name);
        }
        // Every argument becomes a string value, so the function must convert it itself; each call
        // uses a fresh evaluation path and script context.
        Value[] values = Arrays.stream(arguments).map(Type.STRING::valueOf).toArray(Value[]::new);
        return function.eval(new EvalPath(), values, new AppianScriptContext()).getValue();
    }

    /**
     * Prints in three parts: each index event with its counts, every stored object with its hash,
     * then the running metric totals; an event without a replica load event shows "-" for its
     * record type.
     */
    public void status(PrintStream out) {
        for (RecordIndexEvent event : context.getBean(RecordIndexEventService.class).getAll()) {
            out.printf("index event %d record type %s status %s success %s failed %s in progress %s%n", event.getId(),
                event.getReplicaLoadEvent() == null ? "-" : event.getReplicaLoadEvent().getRecordTypeUuid(),
                event.getStatus(), event.getSuccessCount(), event.getFailedCount(), event.getInProgressCount());
        }
        objects().forEach((path, hash) -> out.println("object " + path + (hash == null ? "" : " hash " + hash)));
        ProductMetricsAggregatedDataCollector.getData().forEach((key, total) -> out.println("metric " + key + " = " + total));
    }

    /**
     * Every object in the knowledge-base store, in path order, with its stored hash (null for none).
     */
    public Map<String, String> objects() {
        RecordsSemanticSearchRestClient client = context.getBean(RecordsSemanticSearchRestClient.class);
        List<String> paths = new ArrayList<>();
        // Pages of up to 1000 with an empty prefix cover the whole store; each page's token asks
        // for the next, and a null token ends the loop.
        String token = null;
        do {
            // A failed page ends listing early; the paths already gathered still get their hashes.
            if (!(client.getDocumentsList(1000, "", token) instanceof GetDocumentsListSuccessResponse page)) {
                break;
            }
            paths.addAll(page.getDocumentObjectIds());
            token = page.getPaginationToken();
        } while (token != null);
        // The TreeMap sorts by path; if the hash request fails the map is returned empty, and a
        // path the response leaves out has no entry.
        Map<String, String> objects = new TreeMap<>();
        if (client.getDocumentHashes(paths) instanceof GetDocumentsTableKeySuccessResponse hashes) {
            hashes.documentValues().forEach(value -> objects.put(value.documentId(), value.documentValue()));
        }
        return objects;
    }

    /**
     * Reads record types, then folders, then documents; "recordTypes" must be present, since a
     * missing array makes its loop throw, while the other two may be left out.
     */
    private void load(JsonObject data) {
        RecordTypeService recordTypeService = context.getBean(RecordTypeService.class);
        for (JsonElement typeElement : data.getAsJsonArray("recordTypes")) {
            JsonObject type = typeElement.getAsJsonObject();
            List<ReadOnlyRecordSourceField> fields = new ArrayList<>();
            // Field types are kept per record type to parse that type's row cells.
            Map<String, Type> fieldTypes = new HashMap<>();
            for (JsonElement fieldElement : type.getAsJsonArray("fields")) {
                JsonObject field = fieldElement.getAsJsonObject();
                String uuid = field.get("uuid").getAsString();
                Type fieldType = FIELD_TYPES.get(field.get("type").getAsString());
                fieldTypes.put(uuid, fieldType);
                // A missing "indexable" means false and a missing "subtype" means none.
                fields.add(new ReadOnlyRecordSourceField(uuid, fieldType.getQNameAsString(),
                    field.has("subtype") ? RecordFieldSubtype.valueOf(field.get("subtype").getAsString()) : null,
                    field.has("indexable") && field.get("indexable").getAsBoolean()));
            }
            SupportsReadOnlyReplicatedRecordType definition = new SupportsReadOnlyReplicatedRecordType(fields);
            for (JsonElement rowElement : type.getAsJsonArray("rows")) {
                Map<String, Object> row = new HashMap<>();
                // Every cell is read as text and parsed by its field's type, so {"id": 1} becomes
                // the integer 1 through Type.INTEGER.valueOf("1"); a JSON null stays null, and a
                // key that names no field of the type throws a NullPointerException.
                rowElement.getAsJsonObject().entrySet().forEach(cell -> row.put(cell.getKey(),
                    cell.getValue().isJsonNull() ? null : fieldTypes.get(cell.getKey()).valueOf(cell.getValue().getAsString()).getValue()));
                definition.getRows().add(row);
            }
            // A missing "scheduledIndexing" means false.
            recordTypeService.add(new ReadOnlyRecordTypeWithDefaultFilters(type.get("uuid").getAsString(), definition,
                type.get("identifierField").getAsString(),
                type.has("scheduledIndexing") && type.get("scheduledIndexing").getAsBoolean(),
                RecordTypeEnabledFeatures.RTD_FIELD_REFERENCES_BITMASK));
        }
        ContentService contentService = RecordDocumentUtil.getContentService();
        for (JsonElement folderElement : array(data, "folders")) {
            JsonObject folder = folderElement.getAsJsonObject();
            // A folder with "recordType" takes that type's record-document folder uuid; otherwise
            // its own "uuid" is required.
            contentService.add(new Content(folder.get("id").getAsLong(), folder.has("recordType")
                ? RecordDocumentUtil.getRecordDocumentFolderUuid(folder.get("recordType").getAsString())
                : folder.get("uuid").getAsString(), null));
        }
        for (JsonElement documentElement : array(data, "documents")) {
            JsonObject document = documentElement.getAsJsonObject();
            long id = document.get("id").getAsLong();
            // Each document gets the name "document-" plus its id, e.g. "document-501", and its
            // text as UTF-8 bytes; its folder must be given.
            contentService.add(new Document(id, "document-" + id, document.get("folder").getAsLong(),
                document.get("extension").getAsString(), 1,
                document.get("text").getAsString().getBytes(StandardCharsets.UTF_8)));
        }
    }

    /**
     * An absent array reads as empty, so the loops over it just do nothing.
     */
    private static JsonArray array(JsonObject data, String name) {
        return data.has(name) ? data.getAsJsonArray(name) : new JsonArray();
    }

    /**
     * Closing the context releases its beans and ends the host.
     */
    @Override
    public void close() {
        context.close();
    }
}
