/*
 * One line of an extension: a function string with an optional tag and a force flag for that tag.
 * The three constructors cover tag with force flag, tag alone, and function alone. Lombok @Data
 * adds accessors, equals, hashCode and toString.
 */
package ir.melvizo.pline.plineServer.tools.dialPlan;

import lombok.Data;

/**
 * Create line in extension:<p>
 * 1- exten=[tag]=[function]
 * 2- exten=function
 */
@Data
public class DialPlanObject {

    /**
     * first value on extension like [tag]
     */
    private String tag = null;

    /**
     * force flag for the tag
     */
    private boolean forceTag = false;

    /**
     * function
     */
    private String function = null;

    /**
     * Constructor
     * @param tag string
     * @param function string
     * @param forceTag boolean
     */
    public DialPlanObject(String tag, String function, boolean forceTag){
        this.tag = tag;
        this.function = function;
        this.forceTag = forceTag;
    }

    /**
     * Constructor
     * @param tag string
     * @param function string
     */
    public DialPlanObject(String tag, String function){
        this.tag = tag;
        // forceTag keeps its default of false.
        this.function = function;
    }

    public DialPlanObject(String function){
        // A null tag marks a line that carries only a function.
        this.tag = null;
        this.function = function;
    }
}
