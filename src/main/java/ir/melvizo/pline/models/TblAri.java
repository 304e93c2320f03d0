/*
 * One ARI account written into ari.conf by HttpGenerator. A SHA512 password is stored already
 * hashed (AriControllers hashes it through PlineTools.ariCryptoPassCalc) and written with
 * password_format crypt; a Plain one is stored and written as given. Only enabled rows are written.
 */
package ir.melvizo.pline.models;

import ir.melvizo.pline.enums.AriPasswordType;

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
@Entity(name = "tbl_aris")
public class TblAri {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    /**
     * Also the section name in ari.conf; the controllers refuse "pline" and duplicates.
     */
    @Column(unique = true, nullable = false)
    @NotEmpty(message = "Username can not be Empty")
    private String username;

    @Column(nullable = false)
    private String password;

    @Column(nullable = false)
    private AriPasswordType passwordFormat = AriPasswordType.Plain;

    /**
     * Written as the type of the ari.conf section.
     */
    @Column(nullable = false)
    private String userType = "user";

    @Column(nullable = false)
    private boolean readOnly = false;

    @Column(nullable = false)
    private boolean enable = true;

    @Column(length = 1024)
    private String descString = "";
}
