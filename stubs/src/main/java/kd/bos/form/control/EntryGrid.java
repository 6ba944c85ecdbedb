// Stand-in for the host platform's entry grid: focus and selected rows, hyperlink and selection listeners.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.events.SelectRowsEvent;
import kd.bos.form.control.events.SelectRowsEventListener;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;

public class EntryGrid extends Control {
    private final List<HyperLinkClickListener> hyperListeners = new ArrayList<>();
    private final List<SelectRowsEventListener> selectListeners = new ArrayList<>();
    private List<Integer> selectRows = new ArrayList<>();

    public EntryState getEntryState() {
        return new EntryState(view.getModel().getEntryCurrentRowIndex(key));
    }

    public void addHyperClickListener(HyperLinkClickListener listener) {
        hyperListeners.add(listener);
    }

    public void addSelectRowsListener(SelectRowsEventListener listener) {
        selectListeners.add(listener);
    }

    public int[] getSelectRows() {
        return selectRows.stream().mapToInt(Integer::intValue).toArray();
    }

    /** Selects rows and tells the selection listeners, as a user's selection does. */
    public void selectRowsChanged(List<Integer> newRows, List<Integer> oldRows) {
        selectRows = new ArrayList<>(newRows);
        if (!newRows.isEmpty()) {
            view.getModel().setEntryCurrentRowIndex(key, newRows.get(0));
        }
        for (SelectRowsEventListener l : new ArrayList<>(selectListeners)) {
            l.selectRowsChange(new SelectRowsEvent(this, newRows, oldRows));
        }
    }

    public void selectRows(int row) {
        selectRows = new ArrayList<>();
        selectRows.add(row);
        view.getModel().setEntryCurrentRowIndex(key, row);
    }

    /** Stub-only: a user clicks a hyperlink cell. */
    public boolean hyperLinkClick(String fieldName, int row) {
        for (HyperLinkClickListener l : new ArrayList<>(hyperListeners)) {
            l.hyperLinkClick(new HyperLinkClickEvent(this, fieldName, row));
        }
        return !hyperListeners.isEmpty();
    }

    public static class EntryState {
        private final int focusRow;

        public EntryState(int focusRow) {
            this.focusRow = focusRow;
        }

        public int getFocusRow() {
            return focusRow;
        }
    }
}
