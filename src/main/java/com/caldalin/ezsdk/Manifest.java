/*
 * Empty final class with no members or behaviour.
 */
package com.caldalin.ezsdk;

public final class Manifest {
}
