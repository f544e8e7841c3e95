// Stand-in for the host platform's ObjectNotFoundException: the object asked for does not exist.
package com.torneno.exceptions;

public class ObjectNotFoundException extends Exception {
    public ObjectNotFoundException(String message) {
        super(message);
    }
}
