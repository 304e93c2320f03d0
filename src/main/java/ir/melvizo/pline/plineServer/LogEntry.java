/*
 * Holds one log line: its type, its text and optional step numbers.
 */
package ir.melvizo.pline.plineServer;

public record LogEntry(String type, String content, String step, String totalSteps){}
