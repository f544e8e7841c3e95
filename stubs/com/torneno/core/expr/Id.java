// Stand-in for the host platform's expression function Id: a domain and a name, equal by both.
package com.torneno.core.expr;

public record Id(Domain domain, String name) {
}
