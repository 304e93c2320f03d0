/*
 * Stores one queue event per row: its time, call id, queue name, agent, event type and five
 * free-text data fields. All columns are nullable and none has a default.
 */
package ir.melvizo.pline.models.queues;

import ir.melvizo.pline.enums.QueueEventType;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.EnumType;
import jakarta.persistence.Enumerated;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Index;
import jakarta.persistence.Table;

import java.time.LocalDateTime;

import lombok.Data;

@Data
@Entity(name = "tbl_queue_logs")
@Table(name = "tbl_queue_logs", indexes = {
        @Index(name = "idx_queue_logs_time_event_queue_agent", columnList = "time, event, queue_name, agent")
})
public class TblQueueLog {
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    @Column
    private LocalDateTime time;

    @Column(length = 50)
    private String callId;

    @Column(length = 50, name = "queue_name")
    private String queueName;

    @Column(length = 50)
    private String agent;

    // Stored by constant name rather than ordinal, so renaming a constant leaves existing rows
    // unreadable. Names must fit in 50 characters.
    @Enumerated(EnumType.STRING)
    @Column(length = 50)
    private QueueEventType event;

    // Each of data1 to data5 is capped at 200 characters.
    @Column(length = 200)
    private String data1;

    @Column(length = 200)
    private String data2;

    @Column(length = 200)
    private String data3;

    @Column(length = 200)
    private String data4;

    @Column(length = 200)
    private String data5;

}
