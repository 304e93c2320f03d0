/*
 * Supported CDR database engines, each with the integer code used to persist it.
 */
package ir.melvizo.pline.enums;

public enum CdrDatabaseType {
    Postgresql(0), Mysql(1);

    public final int mode;

    CdrDatabaseType(int mode) {
        this.mode = mode;
    }
}
