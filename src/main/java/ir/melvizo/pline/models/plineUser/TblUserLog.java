/*
 * Persists one log entry per event, optionally linked to a user, with its message, client IP
 * address, creation time and an approval flag.
 */
package ir.melvizo.pline.models.plineUser;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Index;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Table;

import java.time.LocalDateTime;

import lombok.Data;

/**
 * A non-unique index on approve then message, so lookups that filter on approve first can use it.
 */
@Table(name = "tbl_user_logs",
        indexes = {
                @Index(name = "tbl_user_logs_index", columnList = "approve,message", unique = false)
        })
@Entity(name = "tbl_user_logs")
@Data
public class TblUserLog {
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;
    // user_id is nullable, so an entry can be stored without any user.
    @ManyToOne
    @JoinColumn(nullable = true,name = "user_id")
    private TblPlineUser plineUser;
    // Must be set before the first save because there is no default and nulls are rejected; later
    // updates never change it.
    @Column(updatable = false,
            nullable = false)
    private LocalDateTime createdAt;
    @Column(nullable = false,
            length = 1024)
    private String message;
    @Column(name = "ip_address")
    private String IPAddress;
    // Starts as false both in Java and through the column default.
    @Column(columnDefinition = "boolean default false",
            nullable = false)
    private boolean approve=false;


}
