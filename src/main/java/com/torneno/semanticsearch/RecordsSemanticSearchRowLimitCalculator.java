package com.torneno.semanticsearch;

import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.cdt.RecordFieldSubtype;
import com.torneno.record.domain.ReadOnlyRecordTypeWithDefaultFilters;
import com.torneno.record.service.RecordTypeService;
import com.torneno.record.sources.ReadOnlyRecordSourceField;
import com.torneno.semanticsearch.config.RecordsSemanticSearchConfiguration;

import java.util.List;

/**
 * Picks the index row cap for a record type from the kinds of indexable fields it has.
 */
public class RecordsSemanticSearchRowLimitCalculator {
  private final RecordTypeService recordTypeService;
  private final RecordsSemanticSearchConfiguration recordsSemanticSearchConfiguration;

  public RecordsSemanticSearchRowLimitCalculator(
      RecordTypeService recordTypeService,
      RecordsSemanticSearchConfiguration recordsSemanticSearchConfiguration
  ) {
    this.recordTypeService = recordTypeService;
    this.recordsSemanticSearchConfiguration = recordsSemanticSearchConfiguration;
  }

  /**
   * Returns the row limit to use when indexing data for a record type
   *
   * @param recordTypeUuid The record type to get a limit for
   * @return The max number of rows to index for the record type
   */
  public Integer getIndexRowLimitForRecordType(String recordTypeUuid) {
    // This default is kept only when no indexable field is a document or XL text field.
    int rowLimit = recordsSemanticSearchConfiguration.getMaxNumberRowsPerRecordType();

    try {
      // Calculate what the max number of indexed rows can be for the record type depending on the indexable fields
      // Documents and XLTEXT fields use their own configured limits, with documents taking precedence
      ReadOnlyRecordTypeWithDefaultFilters recordType = recordTypeService.getByUuid_readOnly(recordTypeUuid);
      List<ReadOnlyRecordSourceField> indexableFields = recordType.getDefinition().getRecordFieldsReadOnly().stream()
          .filter(ReadOnlyRecordSourceField::getIsIndexable).toList();
      boolean hasIndexableDocumentField = indexableFields.stream().anyMatch(field -> field.getType().equals(Type.DOCUMENT.getQNameAsString()));
      boolean hasIndexableXLTextField = indexableFields.stream().anyMatch(field -> field.getSubType().equals(RecordFieldSubtype.XL_TEXT));

      // Documents take precedence: a type with both indexable document and XL text fields gets the
      // documents limit.
      if (hasIndexableDocumentField) {
        rowLimit = recordsSemanticSearchConfiguration.getMaxNumberRowsForDocuments();
      } else if (hasIndexableXLTextField) {
        rowLimit = recordsSemanticSearchConfiguration.getMaxNumberRowsForXLTextFields();
      }
    } catch (Exception e) {
      // Any failure, including a missing record type, is rethrown unchecked, so an unknown type
      // never silently gets the default limit.
      throw new RuntimeException(e);
    }

    return rowLimit;
  }
}
