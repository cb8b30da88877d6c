/*
 * Empty abstract class with no members; usable only as a supertype.
 */
package com.bradero.ghsdk;

abstract public class MarkerBaseOne {
}
