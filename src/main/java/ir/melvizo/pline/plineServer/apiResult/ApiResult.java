/*
 * Holds an error flag, a list of messages and named result values that callers fill step by step
 * before returning them.
 */
package ir.melvizo.pline.plineServer.apiResult;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class ApiResult {

    private boolean hasError;

    private List<String> messages = new ArrayList<>();

    /**
     * Adding a value under a name already present replaces the earlier value.
     */
    private final Map<String, Object> result = new HashMap<>();


    public void addMessage(String message) {
        this.messages.add(message);
    }

    public void addResult(String name, Object value) {
        this.result.put(name,value);
    }
}
