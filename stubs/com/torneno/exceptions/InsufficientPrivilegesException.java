// Stand-in for the host platform's InsufficientPrivilegesException (sign-in is not rebuilt, so the
// stand-ins never throw it).
package com.torneno.exceptions;

public class InsufficientPrivilegesException extends Exception {
}
