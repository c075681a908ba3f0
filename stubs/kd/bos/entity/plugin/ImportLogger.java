// Stand-in for the host platform's import log: keeps the messages by row and the failed count.
package kd.bos.entity.plugin;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class ImportLogger {

    private final Map<Integer, List<String>> messages = new TreeMap<>();
    private int failed;

    public void log(Integer index, String message) {
        messages.computeIfAbsent(index, key -> new ArrayList<>()).add(message);
    }

    public Map<Integer, List<String>> getMessages() {
        return messages;
    }

    public int getFailed() {
        return failed;
    }

    public void setFailed(int failed) {
        this.failed = failed;
    }
}
