// Stand-in for the host platform's content event types (payload Content[], or Content for the
// BEFORE_UPDATE_FIELDS and BEFORE_UPDATE_VERSION_FIELDS events).
package com.torneno.content;

public enum ContentServiceEventType {
    NEW_VERSION, UPDATE, UPDATE_MULTI, BEFORE_UPDATE_FIELDS_MULTI, BEFORE_UPDATE_FIELDS, BEFORE_UPDATE_VERSION_FIELDS
}
