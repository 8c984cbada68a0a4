/*
 * Declares an empty class with no fields or methods.
 */
package com.teltario.powersaver.powerconsumption;

public class AppItem {
}
