// Stand-in for the host platform's RecordDataReadService: evaluates queries on a record type's synced
// rows. Each result row is a map keyed by TypedValue(STRING, fieldUuid) holding the identifier field
// first, then the selected fields.
package com.torneno.record.service;

import com.torneno.common.query.Query;
import com.torneno.core.expr.portable.Type;
import com.torneno.exceptions.ObjectNotFoundException;
import com.torneno.record.domain.ReadOnlyRecordTypeWithDefaultFilters;
import com.torneno.suiteapi.common.paging.DataSubset;
import com.torneno.suiteapi.common.paging.PagingInfo;
import com.torneno.suiteapi.common.paging.SortInfo;
import com.torneno.suiteapi.type.TypedValue;
import com.torneno.type.AppianTypeLong;

import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Stream;

public class RecordDataReadService {
    @SuppressWarnings({"unchecked", "rawtypes"})
    public <T, K> DataSubset<T, K> queryRecords(ReadOnlyRecordTypeWithDefaultFilters recordType, Query<TypedValue> query) {
        Stream<Map<String, Object>> rows = recordType.getDefinition().getRows().stream();
        if (query.getCriteria() != null) {
            rows = rows.filter(query.getCriteria()::matches);
        }
        PagingInfo paging = query.getPagingInfo();
        SortInfo sort = paging == null ? null : paging.getSort();
        if (sort != null) {
            Comparator<Map<String, Object>> order = Comparator.comparing(row -> (Comparable) row.get(sort.getField()),
                Comparator.nullsFirst(Comparator.naturalOrder()));
            rows = rows.sorted(sort.isAscending() ? order : order.reversed());
        }
        List<Map<String, Object>> matched = rows.toList();
        int start = paging == null ? 0 : Math.min(paging.getStartIndex(), matched.size());
        int end = paging == null || paging.getBatchSize() < 0 ? matched.size()
            : Math.min(matched.size(), start + paging.getBatchSize());
        List<Map<String, Object>> page = matched.subList(start, end);
        String identifierField = recordType.getIdentifierFieldUuid();
        List<TypedValue> data = page.stream().map(row -> toRecord(recordType, row, query.getSelection())).toList();
        List<TypedValue> identifiers = page.stream().map(row -> fieldValue(recordType, row, identifierField)).toList();
        return new DataSubset(data, identifiers);
    }

    public TypedValue getRecordWithRequestedFields(ReadOnlyRecordTypeWithDefaultFilters recordType,
            TypedValue identifier, List<String> fieldUuids) throws ObjectNotFoundException {
        return recordType.getDefinition().getRows().stream()
            .filter(row -> Objects.equals(row.get(recordType.getIdentifierFieldUuid()), identifier.getValue()))
            .findFirst().map(row -> toRecord(recordType, row, fieldUuids))
            .orElseThrow(() -> new ObjectNotFoundException("No record " + identifier + " in " + recordType.getUuid()));
    }

    private TypedValue toRecord(ReadOnlyRecordTypeWithDefaultFilters recordType, Map<String, Object> row,
            List<String> fieldUuids) {
        LinkedHashMap<TypedValue, TypedValue> record = new LinkedHashMap<>();
        Stream.concat(Stream.of(recordType.getIdentifierFieldUuid()), fieldUuids.stream()).forEach(field ->
            record.putIfAbsent(new TypedValue(AppianTypeLong.STRING, field), fieldValue(recordType, row, field)));
        return new TypedValue(AppianTypeLong.MAP, record);
    }

    private TypedValue fieldValue(ReadOnlyRecordTypeWithDefaultFilters recordType, Map<String, Object> row, String field) {
        Long typeId = recordType.getRecordSourceFieldByUuid(field).map(f -> Type.getType(f.getType()))
            .map(Type::getTypeId).orElse(null);
        return new TypedValue(typeId, row.get(field));
    }
}
