/*
 * One call center connection allowed to use the live queue endpoints (/crm/queues). A request that
 * is not a direct local one must carry this row's token as a Bearer token, and must come from host
 * when host is set; disabled rows grant nothing.
 */
package ir.melvizo.pline.models;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Table;
import jakarta.validation.constraints.NotEmpty;

import lombok.Data;

@Table
@Data
@Entity(name = "tbl_call_centers")
public class TblCallCenter {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    @Column(unique = true, nullable = false)
    @NotEmpty(message = "Name is Requirement")
    private String name;

    /**
     * Empty means the token is accepted from any address.
     */
    @Column(nullable = false)
    private String host = "";

    @Column(nullable = false)
    private String token = "";

    @Column(nullable = false)
    private boolean enabled = true;
}
