// Stand-in for the host platform's InvalidContentException: no content has the id asked for.
package com.torneno.suiteapi.content.exceptions;

public class InvalidContentException extends Exception {
    public InvalidContentException(String message) {
        super(message);
    }
}
