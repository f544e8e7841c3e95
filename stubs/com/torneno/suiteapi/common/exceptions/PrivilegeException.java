// Stand-in for the host platform's PrivilegeException (sign-in is not rebuilt, so it is never thrown).
package com.torneno.suiteapi.common.exceptions;

public class PrivilegeException extends Exception {
}
