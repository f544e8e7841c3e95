// Stand-in for the host platform's EvalPath: passed to functions, nothing of it is called.
package com.torneno.core.expr;

public class EvalPath {
}
