// Stand-in for the host platform's RemoteJwtSupplier: passed along, nothing of it is called.
package com.torneno.object.remote;

public class RemoteJwtSupplier {
}
