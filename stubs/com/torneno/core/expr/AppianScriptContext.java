// Stand-in for the host platform's expression context: passed to functions, nothing of it is called.
package com.torneno.core.expr;

public class AppianScriptContext {
}
