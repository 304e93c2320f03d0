/*
 * Stores each membership of a SIP user in a ring group as one row, with an order value, an integer
 * index, an enabled flag and a description, all checked by Bean Validation before saving.
 */
package ir.melvizo.pline.models.ringGroups;

import ir.melvizo.pline.models.sipUsers.TblSipUser;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Index;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Table;
import jakarta.validation.constraints.Max;
import jakarta.validation.constraints.Min;
import jakarta.validation.constraints.NotNull;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import org.hibernate.annotations.OnDelete;
import org.hibernate.annotations.OnDeleteAction;

@EqualsAndHashCode
@ToString
@Getter
@Setter
@Table(indexes = @Index(columnList = "tbl_ring_group_id", unique = false))
@Entity(name = "tbl_ring_group_users")
public class TblRingGroupUsers {
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    /**
     * The index on tbl_ring_group_id is non-unique, so one group can hold many member rows.
     */
    @ManyToOne
    @JoinColumn(name = "tbl_ring_group_id")
    @NotNull(message = "Ring Group is Requirement")
    private TblRingGroup ringGroup;

    /**
     * The database deletes this row when its SIP user is deleted; nothing stops one user joining a
     * group twice.
     */
    @ManyToOne
    @JoinColumn(name = "tbl_sip_user_id")
    @NotNull(message = "SIP User is Requirement")
    @OnDelete(action = OnDeleteAction.CASCADE)
    private TblSipUser sipUser;

    /**
     * Validation accepts 0 through 20000; an unset int stays 0 and passes.
     */
    @Min(value = 0, message = "Sequential must be equal or greater than 0")
    @Max(value = 20_000, message = "Sequential must be equal or less than 20000")
    private int sequential = 0;


    /**
     * Mapped to column _index with a database default of 0.
     */
    @Min(value = 0, message = "State Interface must be equal or greater than 0")
    @Column(name = "_index", columnDefinition = "integer default 0")
    private int index = 0;

    @Column
    private boolean enable = true;

    @Column(length = 1024)
    private String description = "";

}
