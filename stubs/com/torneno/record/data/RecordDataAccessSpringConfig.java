// Stand-in for the host platform's RecordDataAccessSpringConfig: record data reads and row counts.
package com.torneno.record.data;

import com.torneno.record.service.RecordDataReadService;
import com.torneno.record.service.SyncedRecordsRowCountQuery;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class RecordDataAccessSpringConfig {
    @Bean
    public RecordDataReadService recordDataReadService() {
        return new RecordDataReadService();
    }

    @Bean
    public SyncedRecordsRowCountQuery syncedRecordsRowCountQuery() {
        return new SyncedRecordsRowCountQuery();
    }
}
