// Stand-in for the host platform's storage exception, thrown when a document's bytes can't be read.
package com.torneno.suiteapi.common.exceptions;

public class AppianStorageException extends Exception {
    public AppianStorageException(String message) {
        super(message);
    }
}
