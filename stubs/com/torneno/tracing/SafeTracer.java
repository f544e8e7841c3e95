// Stand-in for the host platform's SafeTracer: passed along, nothing of it is called.
package com.torneno.tracing;

public class SafeTracer {
}
