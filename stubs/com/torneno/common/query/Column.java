// Stand-in for the host platform's query Column: one selected field.
package com.torneno.common.query;

public record Column(String field) {
}
