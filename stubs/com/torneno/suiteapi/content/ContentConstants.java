// Stand-in for the host platform's ContentConstants.
package com.torneno.suiteapi.content;

public final class ContentConstants {
    public static final Integer VERSION_CURRENT = -1;

    private ContentConstants() {
    }
}
