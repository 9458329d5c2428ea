/*
 * Runtime-visible annotation naming which call-handling service type applies, with NOOP when none
 * is given.
 */
package com.renvevex.lime.annotation;

import com.renvevex.lime.services.CallHandlingServiceType;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface CallHandling {
    CallHandlingServiceType service() default CallHandlingServiceType.NOOP;
}
