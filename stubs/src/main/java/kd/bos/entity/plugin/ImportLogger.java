// Stand-in for the host platform's log of an import: messages by row, failed rows marked.
package kd.bos.entity.plugin;

import java.util.ArrayList;
import java.util.List;

public class ImportLogger {
    private final List<String> lines = new ArrayList<>();

    public ImportLogger log(Integer rowIndex, String message) {
        lines.add("row " + rowIndex + ": " + message);
        return this;
    }

    public ImportLogger fail() {
        if (!lines.isEmpty()) {
            lines.set(lines.size() - 1, lines.get(lines.size() - 1) + " (failed)");
        }
        return this;
    }

    /** Stub-only: the logged lines. */
    public List<String> getLines() {
        return lines;
    }
}
