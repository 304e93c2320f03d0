/*
 * One entry of a configuration block: a key, its value, the mark written between them ("=" unless
 * InfoConfiguration passes "=>" or the empty string) and an optional description that PlineTools
 * writes as a comment above the entry.
 */
package ir.melvizo.pline.plineServer.tools.infoFile;

import lombok.Data;

@Data
public class ElementObject {
    private final String key;
    private final Object value;
    private final String assignMark;
    private String description = "";

    public ElementObject(String key, Object value) {
        this(key, value, "=");
    }

    public ElementObject(String key, Object value, String assignMark) {
        this.key = key;
        this.value = value;
        this.assignMark = assignMark;
    }
}
