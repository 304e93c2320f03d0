/*
 * Persists a backup schedule as a JPA entity made of minute, hour, day and month numbers, a
 * WeekDays value, an enable switch and a free-text description. The @Range and @NotNull
 * constraints bound the fields when bean validation runs, and the non-null column settings stop
 * nulls from reaching the database. Zero is the default for each number and lies inside its range.
 */
package ir.melvizo.pline.models;

import ir.melvizo.pline.enums.WeekDays;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Table;
import jakarta.validation.constraints.NotNull;

import lombok.Data;

import org.hibernate.validator.constraints.Range;

@Table
@Data
@Entity(name = "tbl_backup_schedules")
public class TblBackupSchedule {
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    @Column(nullable = false)
    @Range(min = 0, max = 59, message = "Minute must be between 1 and 59")
    private int minute = 0;

    @Column(nullable = false)
    @Range(min = 0, max = 23, message = "Hour must be between 0 and 23")
    private int hour = 0;

    @Column(nullable = false)
    @Range(min = 0, max = 31, message = "Day must be between 1 and 31")
    private int day = 0;

    @Column(nullable = false)
    @Range(min = 0, max = 12, message = "Mount must be between 1 and 12")
    private int month = 0;

    @Column(nullable = false)
    @Enumerated(EnumType.STRING)
    @NotNull(message = "The Week cannot be empty")
    private WeekDays week = WeekDays.All;

    @Column(nullable = false)
    private boolean enable = true;

    @Column
    private String description = "";
}
