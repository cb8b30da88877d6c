/*
 * Declares an abstract class with no fields or methods.
 */
package com.bradero.ghsdk.vending;

public abstract class VendingBase {

}
