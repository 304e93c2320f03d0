/*
 * Keeps a bounded list of strings with the newest first. Each add inserts at index 0 and drops the
 * last entry once the size exceeds MAX_SIZE.
 */
package ir.melvizo.pline.configuration;

import java.util.ArrayList;
import java.util.List;

import lombok.Getter;

public class FixedSizeList {

    private static final int MAX_SIZE = 50;
    @Getter
    private final List<String> list;

    public FixedSizeList() {
        this.list = new ArrayList<>();
    }

    public void add(String element) {
        this.list.add(0, element);
        // With MAX_SIZE at 50, an insert that brings the size to 51 trims it back to 50, so the
        // list holds at most 50 entries.
        if (this.list.size() > MAX_SIZE) {
            this.list.remove(this.list.size() - 1);
        }
    }
}
