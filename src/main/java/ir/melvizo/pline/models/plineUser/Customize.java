/*
 * Holds a user's display preferences, defaulting to language "En", dark mode off and empty
 * dashboard settings.
 */
package ir.melvizo.pline.models.plineUser;

import jakarta.validation.constraints.NotEmpty;

import lombok.Data;

@Data
public class Customize {
    @NotEmpty(message = "The language field is mandatory")
    private String language = "En";
    private boolean darkMode = false;
    private String dashboardSettings = "";
}
