// Stand-in for the host platform's RecordTypeService: the record types the host holds, by uuid.
package com.torneno.record.service;

import com.torneno.exceptions.InsufficientPrivilegesException;
import com.torneno.exceptions.ObjectNotFoundException;
import com.torneno.record.domain.ReadOnlyRecordTypeWithDefaultFilters;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class RecordTypeService {
    private final Map<String, ReadOnlyRecordTypeWithDefaultFilters> recordTypes = new ConcurrentHashMap<>();

    public void add(ReadOnlyRecordTypeWithDefaultFilters recordType) {
        recordTypes.put(recordType.getUuid(), recordType);
    }

    public ReadOnlyRecordTypeWithDefaultFilters getByUuid_readOnly(String uuid)
            throws InsufficientPrivilegesException, ObjectNotFoundException {
        ReadOnlyRecordTypeWithDefaultFilters recordType = recordTypes.get(uuid);
        if (recordType == null) {
            throw new ObjectNotFoundException("No record type with uuid " + uuid);
        }
        return recordType;
    }
}
