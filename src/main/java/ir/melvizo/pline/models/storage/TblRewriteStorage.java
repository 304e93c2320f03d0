/*
 * JPA entity for one rewrite setting, a percentage and an on/off flag; Lombok @Data generates its
 * accessors, equals, hashCode and toString.
 */
package ir.melvizo.pline.models.storage;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.Id;
import jakarta.validation.constraints.Max;
import jakarta.validation.constraints.Min;
import jakarta.validation.constraints.NotNull;

import lombok.Data;

@Data
@Entity(name = "tbl_rewrite_storage")
public class TblRewriteStorage
{
    @Id
    private Long id;

    /**
     * Bean Validation accepts only 1 through 99, so 0 and 100 are rejected; new instances start at
     * 90.
     */
    @NotNull(message = "Rewrite percentage must not be null.")
    @Min(value = 1, message = "Percentage must be at least 1%.")
    @Max(value = 99, message = "Percentage must not exceed 99%.")
    @Column(nullable = false)
    private Integer percentage = 90;

    /**
     * New rows start disabled.
     */
    @Column
    private boolean enable = false;
}
