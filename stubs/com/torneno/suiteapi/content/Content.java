// Stand-in for the host platform's Content: a folder or document with an id, a uuid and its parent
// folder's id.
package com.torneno.suiteapi.content;

import com.torneno.suiteapi.common.Identity;

public class Content implements Identity {
    private final Long id;
    private final String uuid;
    private final Long parent;

    public Content(Long id, String uuid, Long parent) {
        this.id = id;
        this.uuid = uuid;
        this.parent = parent;
    }

    @Override
    public Long getId() {
        return id;
    }

    public String getUuid() {
        return uuid;
    }

    public Long getParent() {
        return parent;
    }
}
