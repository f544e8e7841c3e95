// Stand-in for the host platform's ServiceContextProvider: passed along, nothing of it is called.
package com.torneno.services.spring;

public class ServiceContextProvider {
}
