/*
 * Persists one panel user: login name, MD5 password hash, display name, the JWT issued at login,
 * an enable flag, roles, and the display preferences that Customize carries. The user whose id is
 * 1 is the administrator.
 */
package ir.melvizo.pline.models.plineUser;

import jakarta.persistence.Column;
import jakarta.persistence.Convert;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Table;
import jakarta.validation.constraints.NotEmpty;

import lombok.Data;

@Table(name = "tbl_pline_users")
@Entity(name = "tbl_pline_users")
@Data
public class TblPlineUser {
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    @Column(unique = true, nullable = false)
    @NotEmpty(message = "The username field is mandatory")
    private String username;

    /**
     * Lowercase hex MD5 of the password (GlobalTools.md5), as login compares it.
     */
    @Column(nullable = false)
    @NotEmpty(message = "The password field is mandatory")
    private String password;

    @Column
    private String fullname;

    /**
     * The JWT of the last login, looked up on each request that carries it; "" after a failed login.
     */
    @Column(columnDefinition = "text")
    private String token;

    @Column(nullable = false)
    private boolean enable = true;

    @Convert(converter = RolesConverter.class)
    private String roles;

    // Same defaults as Customize.
    @Column
    private String language = "En";

    @Column(nullable = false)
    private boolean darkMode = false;

    @Column(columnDefinition = "text")
    private String dashboardSettings = "";
}
