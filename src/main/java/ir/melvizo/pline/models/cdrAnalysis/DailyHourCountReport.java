/*
 * Call count for one hour of one day; numeric fields default to 0 when built empty.
 */
package ir.melvizo.pline.models.cdrAnalysis;

import java.time.LocalDate;

import lombok.AllArgsConstructor;
import lombok.Data;

@Data
@AllArgsConstructor
public class DailyHourCountReport {
    private LocalDate callDate;
    private int hour;
    private long totalCalls;

    public DailyHourCountReport() {}
}
