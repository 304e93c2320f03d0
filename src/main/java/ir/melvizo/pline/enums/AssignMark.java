/*
 * Three markers for how an assignment is written; no numeric codes are attached.
 */
package ir.melvizo.pline.enums;

public enum AssignMark {
    PriorityOperator, Equal, Empty
}
