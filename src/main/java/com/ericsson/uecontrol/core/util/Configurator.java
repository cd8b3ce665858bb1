package com.ericsson.uecontrol.core.util;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Holds the annotation that marks the user configurable fields of a behaviour.
 */
public class Configurator {

    /**
     * Marks a field as configurable; value is the label shown to the user and order the position
     * among the fields of the same object (lowest first).
     */
    @Retention(RetentionPolicy.RUNTIME)
    @Target(ElementType.FIELD)
    public @interface Configurable {
        String value();

        int order() default Integer.MAX_VALUE;
    }
}
