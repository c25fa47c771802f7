// Stand-in for the Solvelix Connect host: marks a servlet method that may be called without a session.
package com.solvelix.connect.server.api;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface DontCheckAuthorized {
}
