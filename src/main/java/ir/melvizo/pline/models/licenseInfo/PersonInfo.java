/*
 * Carries the license holder's identity and contact details. Every field starts as an empty string
 * or a zero id, so a fresh instance has no nulls.
 */
package ir.melvizo.pline.models.licenseInfo;

import com.fasterxml.jackson.annotation.JsonAlias;
import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class PersonInfo {

    private Long id = 0L;
    private String f_name = "";
    private String l_name = "";
    @JsonProperty("fullName")
    private String fullName = "";
    private String company_name = "";
    private String email = "";
    /**
     * Written to JSON as mobile. On reading, Jackson also accepts mobile_number for this same
     * field.
     */
    @JsonProperty("mobile")
    @JsonAlias("mobile_number")
    private String mobile_number = "";
    private String phone_number = "";
    private String fax = "";
    private String type_job = "";
    private String address = "";
    private String type_person = "";
    private String created_at = "";
    private String updated_at = "";
}
