// Stand-in for the host platform's RemoteRegistry: passed along, nothing of it is called.
package com.torneno.object.remote;

public class RemoteRegistry {
}
