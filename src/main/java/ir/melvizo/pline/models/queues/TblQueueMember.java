/*
 * Links a SIP user to a queue as a member and stores per-member settings: static agent, penalti,
 * ring-in-use, an ordering index and an enable flag. The queue and the SIP user are both required.
 */
package ir.melvizo.pline.models.queues;

import ir.melvizo.pline.models.sipUsers.TblSipUser;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Table;
import jakarta.validation.constraints.Min;

import lombok.Data;

import org.hibernate.annotations.OnDelete;
import org.hibernate.annotations.OnDeleteAction;

@Entity(name = "tbl_queue_members")
@Table
@Data
public class TblQueueMember {
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;
    /**
     * Stored in column tbl_queue_id, which is required.
     */
    @ManyToOne
    @JoinColumn(nullable = false, name = "tbl_queue_id")
    private TblQueue queue;
    @Column(name = "static_agent")
    private boolean staticAgent = true;
    /**
     * The database cascade deletes these membership rows when their SIP user row is deleted.
     */
    @ManyToOne
    @JoinColumn(nullable = false)
    @OnDelete(action = OnDeleteAction.CASCADE)
    private TblSipUser sipUser;
    @Column
    private int penalti = 0;
    /**
     * Starts as false both in Java and through the column default.
     */
    @Column(columnDefinition = "boolean default false")
    private boolean ringInuse = false;
    /**
     * Stored in a column named _index rather than index. The minimum of 0 is enforced only by bean
     * validation, not by the database.
     */
    @Min(value = 0, message = "State Interface must be equal or greater than 0")
    @Column(name = "_index", columnDefinition = "integer default 0")
    private int index = 0;
    @Column
    private boolean enable = true;
}
