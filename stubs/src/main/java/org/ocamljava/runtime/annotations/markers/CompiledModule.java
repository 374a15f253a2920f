package org.ocamljava.runtime.annotations.markers;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Stand-in for the runtime these compiled modules are linked against: marks a class compiled from
 * a module.
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface CompiledModule {
}
