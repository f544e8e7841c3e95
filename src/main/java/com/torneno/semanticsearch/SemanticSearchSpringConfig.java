/*
 * Wires the records semantic search components into the Spring context and draws their
 * collaborators from the imported configurations. Spring fills each bean method's parameters by
 * type, so the indexing chain builds bottom-up. The configuration and batch generator feed the
 * runner provider, which together with the REST client provider feeds the threaded indexing
 * service, which the search service takes in. Observers, migration, cleanup job and expression
 * functions then consume that service, the row limit calculator or the configuration. Creation
 * order follows these dependencies, not the order of declaration, and as a @Configuration class
 * each bean method yields one shared instance reused at every injection point.
 */
package com.torneno.semanticsearch;

import com.torneno.common.config.LegacyServiceProvider;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.fn.Function;
import com.torneno.core.expr.fn.FunctionSupplier;
import com.torneno.documentChat.DocumentChatClientSpringConfig;
import com.torneno.documentChat.api.RecordsSemanticSearchRestClient;
import com.torneno.features.FeatureToggleClient;
import com.torneno.generativeai.GenerativeAiSpringConfig;
import com.torneno.object.async.AsyncRunService;
import com.torneno.object.async.AsyncSpringConfig;
import com.torneno.object.remote.RemoteJwtSupplier;
import com.torneno.object.remote.RemoteRegistry;
import com.torneno.object.remote.aiskill.AiSkillConfiguration;
import com.torneno.object.remote.aiskill.AiSkillSpringConfig;
import com.torneno.record.RecordSpringConfig;
import com.torneno.record.data.RecordDataAccessSpringConfig;
import com.torneno.record.recordindexevent.service.RecordIndexEventService;
import com.torneno.record.replicaloadevent.service.ReplicaLoadEventService;
import com.torneno.record.service.RecordDataReadService;
import com.torneno.record.service.RecordTypeService;
import com.torneno.record.service.SyncedRecordsRowCountQuery;
import com.torneno.security.auth.SpringSecurityContextHelper;
import com.torneno.semanticsearch.config.RecordsSemanticSearchConfiguration;
import com.torneno.semanticsearch.functions.GetIndexRowLimitForRecordTypeFunction;
import com.torneno.semanticsearch.functions.RecordsSemanticSearchConfigurationFunction;
import com.torneno.semanticsearch.functions.RecordsSemanticSearchIsEnabledFunction;
import com.torneno.semanticsearch.indexing.IndexableRunnerProvider;
import com.torneno.semanticsearch.indexing.RecordBatchGenerator;
import com.torneno.semanticsearch.indexing.RestClientProvider;
import com.torneno.semanticsearch.indexing.ThreadedIndexingService;
import com.torneno.semanticsearch.migration.RecordsSemanticSearchDataSourceMigration;
import com.torneno.services.spring.ServiceContextProvider;
import com.torneno.suite.cfg.FeatureToggleConfiguration;
import com.torneno.tracing.SafeTracer;
import com.torneno.tracing.TracingSpringConfig;

import java.util.HashMap;
import java.util.Map;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;

/**
 * Importing these configurations registers their beans alongside this one, so they can satisfy the
 * parameters of the methods below; a required parameter type that no registered configuration
 * provides makes context startup fail.
 */
@Configuration
@Import({
    AsyncSpringConfig.class,
    DocumentChatClientSpringConfig.class,
    RecordDataAccessSpringConfig.class,
    RecordSpringConfig.class,
    AiSkillSpringConfig.class,
    GenerativeAiSpringConfig.class,
    TracingSpringConfig.class
})
public class SemanticSearchSpringConfig {
    // The bean is registered under the method name restClientSupplier, while
    // ThreadedIndexingService receives it by its type RestClientProvider, so renaming the method
    // changes only the bean name.
    @Bean
    public RestClientProvider restClientSupplier(
        RemoteJwtSupplier remoteJwtSupplier,
        RemoteRegistry remoteRegistry,
        ServiceContextProvider serviceContextProvider,
        SafeTracer tracer,
        AiSkillConfiguration aiSkillConfiguration
    ) {
        return new RestClientProvider(
            remoteJwtSupplier,
            remoteRegistry,
            serviceContextProvider,
            tracer,
            aiSkillConfiguration
        );
    }

    // This single configuration instance is handed to the runner provider, the indexing service,
    // the row limit calculator and the configuration function, so all of them read the same
    // settings.
    @Bean
    public RecordsSemanticSearchConfiguration recordsSemanticSearchConfiguration() {
        return new RecordsSemanticSearchConfiguration();
    }

    @Bean
    public RecordBatchGenerator recordBatchGenerator(
        RecordDataReadService recordDataReadService,
        RecordTypeService recordTypeService
    ) {
        // The empty braces create an anonymous subclass, so the bean's runtime class is not
        // RecordBatchGenerator itself; this form also compiles if that class is abstract, and the
        // same pattern recurs for the runner provider, indexing service and search service.
        return new RecordBatchGenerator(recordDataReadService, recordTypeService) {
        };
    }

    @Bean
    public IndexableRunnerProvider indexableRunnerProvider(
        RecordDataReadService recordDataReadService,
        RecordTypeService recordTypeService,
        RecordIndexEventService recordIndexEventService,
        RecordBatchGenerator recordBatchGenerator,
        LegacyServiceProvider legacyServiceProvider,
        FeatureToggleClient featureToggleClient,
        RecordsSemanticSearchConfiguration recordsSemanticSearchConfiguration
    ) {
        // The fifth argument is a lambda, so the extended content service lookup does not happen
        // at startup; it runs inside SpringSecurityContextHelper.runAsAdmin each time the provider
        // invokes the lambda.
        return new IndexableRunnerProvider(
            recordDataReadService,
            recordTypeService,
            recordIndexEventService,
            recordBatchGenerator,
            () -> SpringSecurityContextHelper.runAsAdmin(legacyServiceProvider::getExtendedContentService),
            featureToggleClient,
            recordsSemanticSearchConfiguration
        ) {
        };
    }

    @Bean
    public ThreadedIndexingService threadedIndexingService(
        IndexableRunnerProvider indexableRunnerProvider,
        RecordBatchGenerator recordBatchGenerator,
        RecordsSemanticSearchConfiguration configuration,
        RestClientProvider restClientProvider,
        RecordIndexEventService recordIndexEventService
    ) {
        // The indexing service receives the same RecordBatchGenerator and RecordIndexEventService
        // instances as the runner provider, so both stages of the indexing pipeline work against
        // shared objects.
        return new ThreadedIndexingService(
            indexableRunnerProvider,
            recordBatchGenerator,
            configuration,
            restClientProvider,
            recordIndexEventService
        ) {
        };
    }

    // Both the search service and the row limit calculator are declared further down; Spring
    // creates them before this observer regardless of their position in the source.
    @Bean
    public SemanticSearchIndexAfterSyncObserver indexAfterSyncObserver(
        RecordsSemanticSearchService recordsSemanticSearchService,
        AsyncRunService asyncRunService,
        RecordTypeService recordTypeService,
        SyncedRecordsRowCountQuery syncedRecordsRowCountQuery,
        RecordsSemanticSearchRowLimitCalculator recordsSemanticSearchRowLimit,
        RecordIndexEventService recordIndexEventService
    ) {
        return new SemanticSearchIndexAfterSyncObserver(
            recordsSemanticSearchService,
            asyncRunService,
            recordTypeService,
            syncedRecordsRowCountQuery,
            recordsSemanticSearchRowLimit,
            recordIndexEventService
        );
    }

    @Bean
    public SemanticSearchIndexAfterRecordDocumentUpdateObserver indexAfterRecordDocumentUpdateObserver(
        RecordsSemanticSearchService recordsSemanticSearchService,
        AsyncRunService asyncRunService,
        RecordTypeService recordTypeService,
        RecordDataReadService recordDataReadService
    ) {
        return new SemanticSearchIndexAfterRecordDocumentUpdateObserver(
            recordsSemanticSearchService,
            asyncRunService,
            recordTypeService,
            recordDataReadService
        );
    }

    // The declared return type is RecordsSemanticSearchService, so injection points must ask for
    // that type even though an anonymous subclass of RecordsSemanticSearchServiceImpl is what
    // actually runs.
    @Bean
    public RecordsSemanticSearchService recordsSemanticSearchService(
        FeatureToggleClient featureToggleClient,
        FeatureToggleConfiguration featureToggleConfiguration,
        ThreadedIndexingService threadedIndexingService,
        ReplicaLoadEventService replicaLoadEventService,
        RecordIndexEventService recordIndexEventService,
        RecordsSemanticSearchRowLimitCalculator recordsSemanticSearchRowLimit
    ) {
        return new RecordsSemanticSearchServiceImpl(
            featureToggleClient,
            featureToggleConfiguration,
            threadedIndexingService,
            replicaLoadEventService,
            recordIndexEventService,
            recordsSemanticSearchRowLimit
        ) {
        };
    }

    // Creating the migration forces the search service, and through it the whole indexing chain,
    // to be built first.
    @Bean
    public RecordsSemanticSearchDataSourceMigration recordsSemanticSearchDataSourceMigration(
        RecordsSemanticSearchRestClient recordsSemanticSearchRestClient,
        RecordsSemanticSearchService recordsSemanticSearchService
    ) {
        return new RecordsSemanticSearchDataSourceMigration(recordsSemanticSearchRestClient, recordsSemanticSearchService);
    }

    // This bean method and the next are package-private; Spring still registers them, since @Bean
    // methods need not be public.
    @Bean
    RecordsSemanticSearchIsEnabledFunction recordsSemanticSearchIsEnabledFunction(
        RecordsSemanticSearchService recordsSemanticSearchService
    ) {
        return new RecordsSemanticSearchIsEnabledFunction(recordsSemanticSearchService);
    }

    @Bean
    RecordsSemanticSearchConfigurationFunction recordsSemanticSearchConfigurationFunction(
        RecordsSemanticSearchConfiguration recordsSemanticSearchConfiguration
    ) {
        return new RecordsSemanticSearchConfigurationFunction(recordsSemanticSearchConfiguration);
    }

    // The three functions are collected into one supplier keyed by each class's FN_ID constant.
    @Bean
    public FunctionSupplier semanticSearchFunctions(
        RecordsSemanticSearchIsEnabledFunction recordsSemanticSearchIsEnabledFunction,
        RecordsSemanticSearchConfigurationFunction recordsSemanticSearchConfigurationFunction,
        GetIndexRowLimitForRecordTypeFunction getIndexRowLimitForRecordTypeFunction
    ) {
        // A HashMap keeps one entry per key, so if two FN_ID values were equal the later put would
        // silently replace the earlier function.
        Map<Id, Function> functions = new HashMap<>();
        functions.put(RecordsSemanticSearchIsEnabledFunction.FN_ID, recordsSemanticSearchIsEnabledFunction);
        functions.put(RecordsSemanticSearchConfigurationFunction.FN_ID, recordsSemanticSearchConfigurationFunction);
        functions.put(GetIndexRowLimitForRecordTypeFunction.FN_ID, getIndexRowLimitForRecordTypeFunction);

        return new FunctionSupplier(functions);
    }

    @Bean
    public RecordsSemanticSearchCleanupJob recordsSemanticSearchCleanupJob(
        FeatureToggleClient featureToggleClient,
        RecordsSemanticSearchRestClient recordsSemanticSearchRestClient,
        RecordDataReadService recordDataReadService,
        RecordTypeService recordTypeService
    ) {
        return new RecordsSemanticSearchCleanupJob(
            featureToggleClient,
            recordsSemanticSearchRestClient,
            recordDataReadService,
            recordTypeService
        );
    }

    // The calculator is shared by three consumers: the sync observer, the search service and the
    // row limit function.
    @Bean
    public RecordsSemanticSearchRowLimitCalculator recordsSemanticSearchRowLimit(
        RecordTypeService recordTypeService,
        RecordsSemanticSearchConfiguration recordsSemanticSearchConfiguration
    ) {
        return new RecordsSemanticSearchRowLimitCalculator(recordTypeService, recordsSemanticSearchConfiguration);
    }

    // The bean name indexRowLimitForRecordTypeFunction differs from the parameter name in
    // semanticSearchFunctions; the match is made by type.
    @Bean
    public GetIndexRowLimitForRecordTypeFunction indexRowLimitForRecordTypeFunction(
        RecordsSemanticSearchRowLimitCalculator recordsSemanticSearchRowLimit
    ) {
        return new GetIndexRowLimitForRecordTypeFunction(recordsSemanticSearchRowLimit);
    }
}
