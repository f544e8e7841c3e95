// Stand-in for the host platform's InvalidVersionException: the content version asked for does not exist.
package com.torneno.suiteapi.common.exceptions;

public class InvalidVersionException extends Exception {
    public InvalidVersionException(String message) {
        super(message);
    }
}
