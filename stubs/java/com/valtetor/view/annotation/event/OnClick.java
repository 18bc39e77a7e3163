// Stand-in for xUtils' click binding annotation, which is not served: marks a method taking a
// View that ViewUtils.inject sets as the click handler of the views with the given ids.
package com.valtetor.view.annotation.event;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface OnClick {
    /** The ids of the views whose clicks call the method. */
    int[] value();
}
