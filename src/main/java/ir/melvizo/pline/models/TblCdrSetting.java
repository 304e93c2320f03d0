/*
 * One database that Asterisk writes call detail records into. PlineSettingsGenerator turns each
 * enabled row into a section of cdr_pgsql.conf or cdr_mysql.conf, by dbType: id 1 (the default
 * connection, which CdrSettingController hides and will not delete) is the global section, the
 * others are cdr-<id>. The time zone is set by the controller from the server's own.
 */
package ir.melvizo.pline.models;

import ir.melvizo.pline.enums.CdrDatabaseType;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Table;
import jakarta.validation.constraints.NotEmpty;
import jakarta.validation.constraints.NotNull;

import lombok.Data;

@Table
@Data
@Entity(name = "tbl_cdr_settings")
public class TblCdrSetting {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    @Column(unique = true, nullable = false)
    @NotEmpty(message = "Server Name is Requirement")
    private String serverName;

    @Column(nullable = false)
    @NotNull(message = "Database Type is Requirement")
    private CdrDatabaseType dbType = CdrDatabaseType.Postgresql;

    @Column(nullable = false)
    @NotEmpty(message = "Hostname is Requirement")
    private String hostname;

    @Column(nullable = false)
    private int port = 5432;

    @Column(nullable = false)
    @NotEmpty(message = "Database Name is Requirement")
    private String dbName;

    @Column(nullable = false)
    @NotEmpty(message = "Table Name is Requirement")
    private String tableName;

    @Column(nullable = false)
    @NotEmpty(message = "Database User is Requirement")
    private String dbUser;

    /**
     * Blank in every read; a blank one on update keeps the stored password.
     */
    @Column(nullable = false)
    private String dbPassword = "";

    @Column(nullable = false)
    private String timezone = "";

    @Column(nullable = false)
    private String encoding = "UTF8";

    @Column(nullable = false)
    private boolean enable = true;

    @Column(length = 1024)
    private String description = "";
}
