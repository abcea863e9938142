package net.dongliu.prettypb.runtime.include;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * One proto field of a bean; idx is its field number on the wire.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface ProtoField {
    int idx();

    ProtoType type();

    String name();

    boolean required() default false;

    boolean repeated() default false;

    /**
     * A required field with a default may be left unset.
     */
    boolean hasDefault() default false;

    boolean deprecated() default false;
}
