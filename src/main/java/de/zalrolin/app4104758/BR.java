/*
 * Holds one public static constant, _all, whose value is zero.
 */
package de.zalrolin.app4104758;

public class BR {
  public static final int _all = 0;
}
