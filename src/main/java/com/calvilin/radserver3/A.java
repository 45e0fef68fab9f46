package com.calvilin.radserver3;

/**
 * Another name for {@link StringDecoder}: returns its argument unchanged.
 */
public class A extends StringDecoder {
}
