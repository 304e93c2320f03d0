/*
 * Per-day call counts as a plain data holder without persistence mapping; Long counts may be null.
 */
package ir.melvizo.pline.models.cdrAnalysis;

import java.time.LocalDate;

import lombok.AllArgsConstructor;
import lombok.Data;

@Data
@AllArgsConstructor
public class DailyCallReport {
    private LocalDate callDate;
    private Long totalCalls;
    private Long answeredCalls;
    private Long missedCalls;
    private Long busyCalls;

    /**
     * Declared explicitly because AllArgsConstructor removes the implicit default constructor.
     */
    public DailyCallReport() {}

}
