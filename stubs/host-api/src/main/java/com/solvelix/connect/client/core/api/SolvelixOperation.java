// Stand-in for the Solvelix Connect host: names a servlet operation.
package com.solvelix.connect.client.core.api;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface SolvelixOperation {

    String name();

    String display();

    boolean auditable() default true;
}
