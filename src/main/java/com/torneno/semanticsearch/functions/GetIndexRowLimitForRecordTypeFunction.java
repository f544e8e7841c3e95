/*
 * Exposes a one-argument expression function that takes a record type UUID, casts it to a string
 * and hands it to the injected row-limit calculator, then returns the calculator's result wrapped
 * as an integer value.
 */
package com.torneno.semanticsearch.functions;

import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.fn.Function;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.semanticsearch.RecordsSemanticSearchRowLimitCalculator;

/**
 * Returns the number of records of a given record type that would be indexed
 */
public class GetIndexRowLimitForRecordTypeFunction extends Function {

  private static final long serialVersionUID = 1L;

  public static final Id FN_ID = new Id(Domain.SYS, "getIndexRowLimitForRecordType");

  /**
   * Marked transient, so it is not serialized with the function, and after deserialization this
   * field holds null.
   */
  private final transient RecordsSemanticSearchRowLimitCalculator recordsSemanticSearchRowLimit;

  public GetIndexRowLimitForRecordTypeFunction(final RecordsSemanticSearchRowLimitCalculator recordsSemanticSearchRowLimit) {
    this.recordsSemanticSearchRowLimit = recordsSemanticSearchRowLimit;
  }

  @Override
  public Value eval(EvalPath evalPath, Value[] args, AppianScriptContext context) {
    // The argument count is checked against the bounds 1 and 1 before args[0] is read.
    check(args, 1, 1);

    final String recordTypeUuid = (String) Type.STRING.castStorage(args[0], context);
    return Type.INTEGER.valueOf(recordsSemanticSearchRowLimit.getIndexRowLimitForRecordType(recordTypeUuid));
  }
}
