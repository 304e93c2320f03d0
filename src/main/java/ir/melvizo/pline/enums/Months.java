/*
 * Months of the year for time condition timings, plus All for every month.
 */
package ir.melvizo.pline.enums;

public enum Months {
    January, February, March, April, May, June, July, August, September, October, November, December, All
}
