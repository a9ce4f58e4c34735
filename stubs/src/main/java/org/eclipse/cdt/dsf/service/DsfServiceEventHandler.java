/*
 * Stand-in for CDT's DSF annotation of the same name (CDT can't be had here; see README).
 */
package org.eclipse.cdt.dsf.service;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a public one-parameter method of a session's service event listener; it receives the
 * events that are instances of its parameter type.
 */
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
@Documented
public @interface DsfServiceEventHandler {
}
