/*
 * An empty public class with no fields or methods.
 */
package com.ix.processing;

public class PFrame {
}
