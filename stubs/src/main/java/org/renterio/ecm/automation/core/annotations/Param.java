// Part of the stand-in for the Renterio platform: marks a field set from the operation's parameter of that name.
package org.renterio.ecm.automation.core.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface Param {

    String name();

    boolean required() default true;

    String description() default "";

}
