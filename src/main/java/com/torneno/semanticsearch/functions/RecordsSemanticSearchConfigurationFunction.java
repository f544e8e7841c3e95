/*
 * Exposes a zero-argument expression function that reads seven limits from the injected semantic
 * search configuration and returns them as one map keyed by fixed string names. Six values are
 * wrapped as integers and the row buffer as a double. A new map is built on every evaluation, so
 * the result reflects what the configuration getters return at that moment.
 */
package com.torneno.semanticsearch.functions;

import com.torneno.core.data.ImmutableDictionary;
import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.fn.Function;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.semanticsearch.config.RecordsSemanticSearchConfiguration;

import java.util.HashMap;
import java.util.Map;

/**
 * Returns a map of all RSS configurations
 */
public class RecordsSemanticSearchConfigurationFunction extends  Function {
  private static final long serialVersionUID = 1L;

  public static final Id FN_ID = new Id(Domain.SYS, "recordsSemanticSearchGetConfigurationMap");

  private final RecordsSemanticSearchConfiguration recordsSemanticSearchConfiguration;


  public RecordsSemanticSearchConfigurationFunction(final RecordsSemanticSearchConfiguration recordsSemanticSearchConfiguration) {
    this.recordsSemanticSearchConfiguration = recordsSemanticSearchConfiguration;
  }

  @Override
  public Value eval(EvalPath evalPath, Value[] args, AppianScriptContext context) {
    // No arguments are accepted; the count is checked against the bounds 0 and 0.
    check(args, 0, 0);

    // These keys are the names expression callers look up, so renaming one changes what callers
    // see in the returned map.
    Map<String, Value> configMap = new HashMap<>();
    configMap.put("maxNumberOfIndexableTextFieldsPerRecordType",
        Type.INTEGER.valueOf(this.recordsSemanticSearchConfiguration.getMaxNumberOfIndexableTextFieldsPerRecordType()));
    configMap.put("maxNumberOfIndexableDocumentFieldsPerRecordType",
        Type.INTEGER.valueOf(this.recordsSemanticSearchConfiguration.getMaxNumberOfIndexableDocumentFieldsPerRecordType()));
    configMap.put("maxNumberOfIndexableTextWithDocumentFieldsPerRecordType",
        Type.INTEGER.valueOf(this.recordsSemanticSearchConfiguration.getMaxNumberOfIndexableTextWithDocumentFieldsPerRecordType()));
    configMap.put("maxNumberOfIndexableXlTextFieldsPerRecordType",
        Type.INTEGER.valueOf(this.recordsSemanticSearchConfiguration.getMaxNumberOfIndexableXlTextFieldsPerRecordType()));
    configMap.put("maxNumberOfIndexableTextWithXlTextFieldsPerRecordType",
        Type.INTEGER.valueOf(this.recordsSemanticSearchConfiguration.getMaxNumberOfIndexableTextWithXlTextFieldsPerRecordType()));
    configMap.put("maxDocumentFieldSize",
        Type.INTEGER.valueOf(this.recordsSemanticSearchConfiguration.getMaxDocumentFieldSize()));
    // The key says NumRecords while the getter says NumberRows, and it is used as written. This is
    // the only entry wrapped as DOUBLE rather than INTEGER.
    configMap.put("maxNumRecordsBuffer",
        Type.DOUBLE.valueOf(this.recordsSemanticSearchConfiguration.getMaxNumberRowsBuffer()));

    // The HashMap is passed to ImmutableDictionary.of and the result is wrapped as a MAP value.
    // HashMap iteration order is not defined, so callers should read entries by key rather than by
    // position.
    return Type.MAP.valueOf(ImmutableDictionary.of(configMap));
  }
}
