// Stand-in for the host platform's log of an import: messages by row, failed rows marked.
package kd.bos.entity.plugin;

import java.util.ArrayList;
import java.util.List;

public class ImportLogger {
    private final List<String> lines = new ArrayList<>();
    private int failed;

    public ImportLogger log(Integer rowIndex, String message) {
        lines.add("row " + rowIndex + ": " + message);
        return this;
    }

    public ImportLogger fail() {
        failed++;
        return this;
    }

    /** Stub-only: the logged lines. */
    public List<String> getLines() {
        return lines;
    }

    public int getFailed() {
        return failed;
    }
}
