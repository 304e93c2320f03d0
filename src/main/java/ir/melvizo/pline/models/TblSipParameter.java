/*
 * Maps one PJSIP parameter row to tbl_sip_parameters. GlobalTools also reads the same type from
 * pjsip_parameters.json; nothing else reads its values, so it holds only its identity.
 */
package ir.melvizo.pline.models;

import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

import lombok.Data;

@Entity(name = "tbl_sip_parameters")
@Table
@Data
public class TblSipParameter {
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;
}
