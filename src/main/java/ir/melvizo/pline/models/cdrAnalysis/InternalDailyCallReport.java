/*
 * Per-day call counts keyed by reportDate, a separate type from DailyCallReport; Long counts may
 * be null when built empty.
 */
package ir.melvizo.pline.models.cdrAnalysis;

import java.time.LocalDate;

import lombok.AllArgsConstructor;
import lombok.Data;

@Data
@AllArgsConstructor
public class InternalDailyCallReport {
    private LocalDate reportDate;
    private Long totalCalls;
    private Long answeredCalls;
    private Long missedCalls;
    private Long busyCalls;

    public InternalDailyCallReport() {}
}
