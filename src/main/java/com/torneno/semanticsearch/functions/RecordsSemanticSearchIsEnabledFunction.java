/*
 * Exposes a zero-argument expression function that reports whether records semantic search is on,
 * asking the injected service again each time it is evaluated.
 */
package com.torneno.semanticsearch.functions;

import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.fn.Function;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.semanticsearch.RecordsSemanticSearchService;

/**
 * Returns a boolean indicating whether the feature is turned on.
 */
public class RecordsSemanticSearchIsEnabledFunction extends Function {
  private static final long serialVersionUID = 1L;

  public static final Id FN_ID = new Id(Domain.SYS, "recordsSemanticSearchIsEnabled");

  private final RecordsSemanticSearchService semanticSearchService;

  public RecordsSemanticSearchIsEnabledFunction(final RecordsSemanticSearchService semanticSearchService) {
    this.semanticSearchService = semanticSearchService;
  }

  @Override
  public Value eval(EvalPath evalPath, Value[] args, AppianScriptContext context) {
    check(args, 0, 0);
    // The boolean value is built from an int here, so true is passed as 1 and false as 0.
    return Type.BOOLEAN.valueOf(semanticSearchService.isRecordsSemanticSearchEnabled() ? 1 : 0);
  }
}
