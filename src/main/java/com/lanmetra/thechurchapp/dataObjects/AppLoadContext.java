/*
 * Three-value enum that names a phase of an application instance's load.
 */
package com.lanmetra.thechurchapp.dataObjects;

/**
 * The phase of loading an application instance: the setup feed, the structure feed or the
 * session call.
 */
public enum AppLoadContext {
    Setup,
    Structure,
    Session
}
