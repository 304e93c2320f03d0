/*
 * JPA entity for one timing window of a TblTimeCondition: start and finish time strings, plus
 * start and finish weekday, day of month and month, which default to All or 0, and an enable flag.
 */
package ir.melvizo.pline.models.timeConditions;

import ir.melvizo.pline.enums.Months;
import ir.melvizo.pline.enums.WeekDays;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Table;

import lombok.Data;

import org.hibernate.validator.constraints.Range;

@Data
@Table
@Entity(name = "tbl_time_condition_timings")
public class TblTimeConditionTiming
{

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;
    /**
     * Every timing must reference a condition. TblTimeCondition holds no back reference, so the
     * generated toString and equals do not recurse.
     */
    @ManyToOne
    @JoinColumn(nullable = false, name = "tbl_time_condition_id")
    private TblTimeCondition timeCondition;
    /**
     * Both times are required strings of at most five characters; their format is not checked
     * here.
     */
    @Column(nullable = false, length = 5)
    private String timeToStart;
    @Column(nullable = false, length = 5)
    private String timeToFinish;
    @Column(nullable = false)
    private WeekDays weekDayStart = WeekDays.All;
    @Column(nullable = false)
    private WeekDays weekDayFinish = WeekDays.All;
    /**
     * This range is checked by Bean Validation, not by the database.
     */
    @Column(nullable = false)
    @Range(min = 0, max = 31, message = "Month Day Start value should be between 0 and 31")
    private int monthDayStart = 0;
    @Column(nullable = false)
    @Range(min = 0, max = 31, message = "Month Day Finish value should be between 0 and 31")
    private int monthDayFinish = 0;
    @Column(nullable = false)
    private Months monthStart = Months.All;
    @Column(nullable = false)
    private Months monthFinish = Months.All;
    @Column
    private boolean enable = true;

}
