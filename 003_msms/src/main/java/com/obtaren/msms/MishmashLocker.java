/*
 * Declares a public class that holds no state and defines no methods.
 */
package com.obtaren.msms;

public class MishmashLocker {
}
