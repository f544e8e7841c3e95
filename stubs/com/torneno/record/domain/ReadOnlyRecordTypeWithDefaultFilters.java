// Stand-in for the host platform's record type: its uuid, definition, identifier field and flags.
package com.torneno.record.domain;

import com.torneno.core.expr.portable.Type;
import com.torneno.record.sources.ReadOnlyRecordSourceField;

import java.util.Optional;

public class ReadOnlyRecordTypeWithDefaultFilters {
    private final String uuid;
    private final SupportsReadOnlyReplicatedRecordType definition;
    private final String identifierFieldUuid;
    private final boolean scheduledIndexingEnabled;
    private final long enabledFeatures;

    public ReadOnlyRecordTypeWithDefaultFilters(String uuid, SupportsReadOnlyReplicatedRecordType definition,
            String identifierFieldUuid, boolean scheduledIndexingEnabled, long enabledFeatures) {
        this.uuid = uuid;
        this.definition = definition;
        this.identifierFieldUuid = identifierFieldUuid;
        this.scheduledIndexingEnabled = scheduledIndexingEnabled;
        this.enabledFeatures = enabledFeatures;
    }

    public String getUuid() {
        return uuid;
    }

    public SupportsReadOnlyReplicatedRecordType getDefinition() {
        return definition;
    }

    public Optional<ReadOnlyRecordSourceField> getRecordSourceFieldByUuid(String fieldUuid) {
        return definition.getRecordFieldsReadOnly().stream().filter(field -> field.getUuid().equals(fieldUuid)).findFirst();
    }

    public String getIdentifierFieldUuid() {
        return identifierFieldUuid;
    }

    public Long getIdentifierFieldTypeId() {
        return getRecordSourceFieldByUuid(identifierFieldUuid).map(field -> Type.getType(field.getType()))
            .map(Type::getTypeId).orElse(null);
    }

    public boolean getIsScheduledIndexingEnabled() {
        return scheduledIndexingEnabled;
    }

    public long getEnabledFeatures() {
        return enabledFeatures;
    }
}
