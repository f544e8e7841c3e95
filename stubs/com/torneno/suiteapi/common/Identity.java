// Stand-in for the host platform's Identity: something with an id.
package com.torneno.suiteapi.common;

public interface Identity {
    Long getId();
}
