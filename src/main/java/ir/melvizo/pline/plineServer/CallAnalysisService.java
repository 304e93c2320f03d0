/*
 * Builds call statistics from the tbl_cdr table for dashboards: per-day totals for the last seven
 * days, per-day totals for one number, and per-hour totals for one day. Every method returns a
 * gap-free series. Missing days or hours are filled with zero counts, either in SQL through a
 * generated date series or in Java by padding a fixed-length list. The first and last queries go
 * through the injected JdbcTemplate, while getDailyReport uses the JPA EntityManager with a named
 * parameter.
 */
package ir.melvizo.pline.plineServer;

import ir.melvizo.pline.enums.CallType;
import ir.melvizo.pline.models.cdrAnalysis.DailyCallReport;
import ir.melvizo.pline.models.cdrAnalysis.DailyHourCountReport;
import ir.melvizo.pline.models.cdrAnalysis.InternalDailyCallReport;

import jakarta.persistence.EntityManager;
import jakarta.persistence.PersistenceContext;
import jakarta.persistence.Query;

import java.sql.Date;
import java.time.LocalDate;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Service;

@Service
public class CallAnalysisService {

    private JdbcTemplate jdbcTemplate;

    @PersistenceContext
    private EntityManager entityManager;

    @Autowired
    public void setJdbcTemplate(JdbcTemplate jdbcTemplate) {
        this.jdbcTemplate = jdbcTemplate;
    }

    /**
     * Returns exactly seven rows, oldest first, from six days ago through the database's current
     * date. Each row counts all calls plus the ANSWERED, NO ANSWER and BUSY dispositions, so other
     * dispositions count only toward the total.
     */
    public List<DailyCallReport> getDailyCallReports(String callDirection) {

        // Base join condition for call date
        String joinCondition = "DATE(c.calldate) = d.call_date";

        // Apply filtering based on call direction
        if (callDirection != null && !callDirection.equalsIgnoreCase("all")) {
            // Only fixed literals are appended, so the caller's string never reaches the SQL.
            // Matching ignores case: "OUT" adds the out filter. Null, "all" or any unknown value
            // leave the join unfiltered. "internal" matches rows whose direction is NULL.
            switch (callDirection.toLowerCase()) {
                case "in":
                    joinCondition += " AND c.direction_call = 'in'";
                    break;
                case "out":
                    joinCondition += " AND c.direction_call = 'out'";
                    break;
                case "internal":
                    joinCondition += " AND c.direction_call IS NULL";
                    break;
            }
        }

        // Construct SQL Query
        String sql = """
                    WITH RECURSIVE date_series AS (
                        SELECT CURRENT_DATE - INTERVAL '6 days' AS call_date
                        UNION ALL
                        SELECT call_date + INTERVAL '1 day'
                        FROM date_series
                        WHERE call_date < CURRENT_DATE
                    )
                    SELECT
                        d.call_date,
                        COALESCE(COUNT(c.calldate), 0) AS total_calls,
                        COALESCE(SUM(CASE WHEN c.disposition = 'ANSWERED' THEN 1 ELSE 0 END), 0) AS answered_calls,
                        COALESCE(SUM(CASE WHEN c.disposition = 'NO ANSWER' THEN 1 ELSE 0 END), 0) AS missed_calls,
                        COALESCE(SUM(CASE WHEN c.disposition = 'BUSY' THEN 1 ELSE 0 END), 0) AS busy_calls
                    FROM date_series d
                    LEFT JOIN tbl_cdr c ON %s
                    GROUP BY d.call_date
                    ORDER BY d.call_date;
                """.formatted(joinCondition);

        // Execute and map results
        return jdbcTemplate.query(sql, (rs, rowNum) -> new DailyCallReport(
                rs.getDate("call_date").toLocalDate(),
                rs.getLong("total_calls"),
                rs.getLong("answered_calls"),
                rs.getLong("missed_calls"),
                rs.getLong("busy_calls")
        ));
    }

    /**
     * Counts calls for one extension number over the last seven days and returns seven rows,
     * oldest first, with zero rows for days that had no calls.
     */
    public List<InternalDailyCallReport> getDailyReport(int number, CallType callType) {
        StringBuilder sql = new StringBuilder("""
                    SELECT
                        DATE(calldate) AS reportDate,
                        COUNT(*) AS totalCalls,
                        COUNT(CASE WHEN disposition = 'ANSWERED' THEN 1 END) AS answeredCalls,
                        COUNT(CASE WHEN disposition = 'NO ANSWER' THEN 1 END) AS missedCalls,
                        COUNT(CASE WHEN disposition = 'BUSY' THEN 1 END) AS busyCalls
                    FROM tbl_cdr
                    WHERE
                """);

        // INCOMING matches the destination and OUTGOING matches the source. ALL matches either
        // one, so a call from the number to itself is counted once. Both columns are trimmed, so
        // stored padding does not block a match.
        switch (callType) {
            case INCOMING:
                sql.append("TRIM(real_dst) = :number");
                break;
            case OUTGOING:
                sql.append("TRIM(src) = :number");
                break;
            case ALL:
                sql.append("(TRIM(real_dst) = :number OR TRIM(src) = :number)");
                break;
        }

        sql.append(" AND calldate >= current_date - interval '6 day' GROUP BY DATE(calldate) ORDER BY DATE(calldate)");

        Query query = entityManager.createNativeQuery(sql.toString());
        // The int is bound as text because src and real_dst are compared as strings. For example,
        // 1005 is bound as "1005".
        query.setParameter("number", String.valueOf(number));

        List<Object[]> results = query.getResultList();
        Map<LocalDate, InternalDailyCallReport> reportMap = new HashMap<>();
        for (Object[] row : results) {
            LocalDate date = ((Date) row[0]).toLocalDate();
            Long total = ((Number) row[1]).longValue();
            // COUNT over CASE returns zero rather than null, but the null checks still map any
            // null to 0.
            Long answered = row[2] != null ? ((Number) row[2]).longValue() : 0L;
            Long missed = row[3] != null ? ((Number) row[3]).longValue() : 0L;
            Long busy = row[4] != null ? ((Number) row[4]).longValue() : 0L;
            reportMap.put(date, new InternalDailyCallReport(date, total, answered, missed, busy));
        }

        // Create list for last 7 days ensuring all are included
        List<InternalDailyCallReport> completeReport = new ArrayList<>();
        LocalDate today = LocalDate.now();
        // Runs i from 6 down to 0, so the list goes from today minus six days to today. The window
        // is based on the JVM's local date, while the SQL filter uses the database's current_date.
        for (int i = 6; i >= 0; i--) {
            LocalDate date = today.minusDays(i);
            completeReport.add(reportMap.getOrDefault(date, new InternalDailyCallReport(date, 0L, 0L, 0L, 0L)));
        }

        return completeReport;
    }

    /**
     * Always returns 24 entries indexed by hour 0 to 23, covering calls made on the given date.
     */
    public List<DailyHourCountReport> getCallHourReport(LocalDate date) {
        ZoneOffset offset = ZoneOffset.of("+03:30");
        // The day is fixed at a +03:30 offset. Start is 00:00:00 and end is 23:59:59 of the same
        // day, and BETWEEN includes both ends.
        OffsetDateTime start = date.atStartOfDay().atOffset(offset);
        OffsetDateTime end = start.plusDays(1).minusSeconds(1);

        String sql = """
                    SELECT
                        EXTRACT(HOUR FROM callDate) AS hour,
                        COUNT(*) AS totalCalls
                    FROM tbl_cdr
                    WHERE callDate BETWEEN ? AND ?
                    GROUP BY hour
                    ORDER BY hour
                """;

        List<Object[]> results = jdbcTemplate.query(sql, (rs, rowNum) -> new Object[]{
                rs.getInt("hour"),
                rs.getLong("totalCalls")
        }, start, end);

        // Prepare a list of 24 hours with 0 call counts
        List<DailyHourCountReport> reportList = new ArrayList<>();
        for (int i = 0; i < 24; i++) {
            reportList.add(new DailyHourCountReport(date, i, 0L));
        }

        // Populate actual call counts
        for (Object[] row : results) {
            // Each result row replaces the zero placeholder at its hour index. For example, hour
            // 14 with 5 calls sets slot 14 to a count of 5. Hours with no rows keep 0.
            int hour = (Integer) row[0];
            long totalCalls = (long) row[1];
            reportList.set(hour, new DailyHourCountReport(date, hour, totalCalls));
        }

        return reportList;
    }
}
