/*
 * Declares an empty class with no fields or methods.
 */
package com.milefen.log.space.agg;

public class GroupByHostResult {

}
