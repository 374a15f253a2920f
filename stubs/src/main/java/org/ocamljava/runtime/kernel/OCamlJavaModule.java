package org.ocamljava.runtime.kernel;

/**
 * Stand-in for the runtime these compiled modules are linked against: the marker of a compiled
 * module.
 */
public interface OCamlJavaModule {
}
