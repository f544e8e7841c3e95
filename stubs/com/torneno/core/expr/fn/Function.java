// Stand-in for the host platform's expression Function: evaluated by the host's expression engine.
package com.torneno.core.expr.fn;

import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.EvalPath;
import com.torneno.core.expr.portable.Value;

import java.io.Serializable;

public abstract class Function implements Serializable {
    private static final long serialVersionUID = 1L;

    protected void check(Value[] args, int min, int max) {
        int count = args == null ? 0 : args.length;
        if (count < min || count > max) {
            throw new IllegalArgumentException(String.format(
                "Expected %d to %d arguments but got %d", min, max, count));
        }
    }

    public abstract Value eval(EvalPath evalPath, Value[] args, AppianScriptContext context);
}
