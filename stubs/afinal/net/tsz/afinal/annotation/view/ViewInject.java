/*
 * Stand-in for the afinal library's ViewInject annotation (net.tsz.afinal), which no registry
 * serves: only the members this app uses, written from its callers.
 */
package net.tsz.afinal.annotation.view;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a field to be bound to the view with this id; click names the owner's public method,
 * taking a View, that the view's taps call.
 */
@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
public @interface ViewInject {
	public int id();

	public String click() default "";
}
