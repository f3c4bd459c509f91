/*
 * Runtime-retained annotation for classes and fields that names a Class through value(); RUNTIME
 * retention lets code read it and its nullSafe flag through reflection.
 */
package annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

// ==========================================================================
@Retention(value = RetentionPolicy.RUNTIME)
@Target(value = {ElementType.TYPE, ElementType.FIELD})
public @interface
CheckedType {

    // ----------------------------------------------------------------------
    // メソッド
    // ----------------------------------------------------------------------
    Class value();

    // Reads as true wherever the annotation leaves it out.
    boolean nullSafe() default true;
}
