/*
 * Carries one permission as a menu id and a UserAccessAction, the shape the access endpoints
 * exchange as JSON.
 */
package ir.melvizo.pline.controllers.plineUser;

import ir.melvizo.pline.enums.UserAccessAction;

import lombok.Data;

@Data
public class AccessItem {
    private String menuId;
    private UserAccessAction access;

    public  AccessItem(){

    }
    public  AccessItem(String menuId,UserAccessAction access){
        this.menuId = menuId;
        this.access = access;
    }
}
