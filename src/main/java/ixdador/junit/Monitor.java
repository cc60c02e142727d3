package ixdador.junit;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Annotated methods by 'Monitor' will run with any monitor specified in 
 * the values attribute : e.g. @Monitor({mon1, mon2}) means that the method
 * will include the monitors mon1 and mon2 (which should be created in the setup
 * method of the test class). 
 */

@Retention(RetentionPolicy.RUNTIME) 
@Target(ElementType.METHOD)
public @interface Monitor {

	String[] value() default {""};	
}
