/*
 * Declares an empty type with no fields or methods.
 */
package com.fenvilio.android.models;

public class Rank {
}
