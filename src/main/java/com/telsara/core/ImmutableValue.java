package com.telsara.core;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Indicates that the type instance represents an immutable type (such as a code or
 * identifier), meaning that once it is instantiated, it can never be modified.
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface ImmutableValue 
{
}
