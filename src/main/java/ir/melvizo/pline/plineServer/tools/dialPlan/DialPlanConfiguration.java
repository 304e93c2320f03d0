/*
 * Groups an ordered list of extensions under one context name, with a banner flag and a
 * description. Callers construct it with the context and then append DialPlanExtension objects,
 * which the list keeps in insertion order. Lombok @Data adds getters, setters for the non-final
 * fields, equals, hashCode and toString.
 */
package ir.melvizo.pline.plineServer.tools.dialPlan;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;

/**
 * class for create extensions:
 * <li>
 * [context]
 * <ul>banner=boolean</ul>
 * <ul>description=string</ul>
 * <ul>dialPlanExtensions</ul>
 */
@Data
public class DialPlanConfiguration {

    /**
     * boolean for information
     */
    private boolean banner = false;

    /**
     * information of extension
     */
    private String description = "";

    /**
     * [context]
     */
    final private String context;

    /**
     * object extensions
     */
    private List<DialPlanExtension> dialPlanExtensions;

    /**
     * get size of extension
     *
     * @return size of extension
     */
    public int getDialPlanExtensionsSize() {
        // Throws NullPointerException if setDialPlanExtensions was given null.
        return dialPlanExtensions.size();
    }

    /**
     * add object of extension
     *
     * @param dialPlanExtension object
     */
    public void addDialPlanObject(DialPlanExtension dialPlanExtension) {
        // Appends at the end and does not reject duplicates.
        dialPlanExtensions.add(dialPlanExtension);
    }

    /**
     * Constructor
     *
     * @param context for get list of extensions
     */
    public DialPlanConfiguration(String context) {
        this.context = context;
        // Starting with an empty list lets size and add work without null checks.
        dialPlanExtensions = new ArrayList<>();
    }

}
