/*
 * Plain Lombok data holder, not a persistent entity: one SIP user found by the validation-users
 * lookup of outbound route users, with its id, uid and caller id name.
 */
package ir.melvizo.pline.models.outbounRoutes;

import lombok.Data;

@Data
public class ValidationUser {
    private Long id;
    private String uid;
    private String callerIdName;
}
