// Stand-in for the Leanplum SDK (A/B testing and messaging service): marks a static field as a
// variable that the service could overwrite. No server is reached, so the fields keep the values
// the app gives them. Kept at run time: the app finds these fields by reflection.
package com.leanplum.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Unlike the Leanplum SDK's annotation, this one takes no name or group attributes.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface Variable {
}
