/*
 * One built-in feature code as read from features.json by GlobalTools.getFeatures(). The
 * uniqueId is a number in text form, functions holds one dialplan application a line, and base
 * marks the codes that go to features.conf rather than to a dialplan context.
 */
package ir.melvizo.pline.models.features;

import lombok.Data;

@Data
public class FeatureCode {
    private String uniqueId;
    private String code;
    private String description;
    private String[] functions = new String[0];
    private boolean enable = true;
    private boolean base = false;
}
