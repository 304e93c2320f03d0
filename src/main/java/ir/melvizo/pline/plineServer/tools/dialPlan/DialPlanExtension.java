/*
 * Holds one extension: its fixed exten string, an ordered list of DialPlanObject functions, a
 * separate optional firstLine object, a force flag and a description. Callers build it with either
 * constructor and then append functions in order with addFunction. Lombok @Data supplies
 * accessors, equals, hashCode and toString.
 */
package ir.melvizo.pline.plineServer.tools.dialPlan;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;

/**
 * create extension in server:
 * <li>
 *     <ul>exten=[exten]=function1</ul>
 *     <ul>exten=[exten]=function2</ul>
 *     <ul>exten=[exten]=function...</ul>
 *     <ul>exten=[exten]=function-1-n</ul>
 * </li>
 */
@Data
public class DialPlanExtension {

    /**
     * exten
     */
    final private String exten;

    /**
     * List[functions]
     */
    private List<DialPlanObject> functions;

    /**
     * force flag for the exten
     */
    private boolean forceExten = false;

    /**
     * for add TAG on first function
     */
    private DialPlanObject firstLine = null;

    /**
     * description of the extension
     */
    private String description = "";

    /**
     * Constructor
     * @param exten string
     */
    public DialPlanExtension(String exten) {
        this.exten = exten;
        // Both constructors start with an empty list, so addFunction never meets null unless
        // setFunctions replaced it.
        functions = new ArrayList<>();
    }

    /**
     * Constructor
     * @param exten string
     * @param firstLine obj
     */
    public DialPlanExtension(String exten, DialPlanObject firstLine) {
        this.exten = exten;
        functions = new ArrayList<>();
        // firstLine is kept apart and never added to functions; the one-argument constructor
        // leaves it null.
        this.firstLine = firstLine;
    }

    /**
     * add new function
     * @param dialPlanObject obj
     */
    public void addFunction(DialPlanObject dialPlanObject){
        this.functions.add(dialPlanObject);
    }
}
