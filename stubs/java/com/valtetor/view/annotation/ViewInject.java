// Stand-in for xUtils' view injection annotation, which is not served:
// marks a field that ViewUtils.inject fills with the view of the given id.
package com.valtetor.view.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
public @interface ViewInject {
    /** The view's id. */
    int value();
}
