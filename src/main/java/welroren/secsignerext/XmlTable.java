/*
 * Shows rows of strings in a Swing table backed by its own DefaultTableModel, with a parallel list
 * holding one mark array per row that prepareRenderer turns into a bold or italic font. addRow
 * appends a null mark, so markLastRow must come after the addRow of the row it marks, and
 * clearRows empties the model and the marks together so they stay aligned.
 */
package welroren.secsignerext;

import java.awt.Component;
import java.awt.Font;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JTable;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableCellRenderer;

/**
 * Table of the XmlViewer's tabular view: rows of strings, each with a mark ('b' shows the row bold,
 * 'i' italic).
 */
public class XmlTable extends JTable {
    private final DefaultTableModel model = new DefaultTableModel();
    private final List<char[]> marks = new ArrayList<>();
    private boolean editable = true;

    public XmlTable() {
        setModel(model);
    }

    public void setEditable(boolean editable) {
        this.editable = editable;
    }

    @Override
    public boolean isCellEditable(int row, int column) {
        return editable;
    }

    public void setColumnNames(Object[] names) {
        model.setColumnIdentifiers(names);
    }

    public void addRow(Object[] row) {
        model.addRow(row);
        marks.add(null);
    }

    /**
     * Replaces the mark of the newest row; on an empty table the index is -1 and the list throws.
     */
    public void markLastRow(char[] mark) {
        marks.set(marks.size() - 1, mark);
    }

    public void clearRows() {
        model.setRowCount(0);
        marks.clear();
    }

    @Override
    public Component prepareRenderer(TableCellRenderer renderer, int row, int column) {
        Component component = super.prepareRenderer(renderer, row, column);
        int style = Font.PLAIN;
        char[] mark = row < marks.size() ? marks.get(row) : null;
        if (mark != null) {
            for (char c : mark) {
                // Letters combine by OR, so {'b','i'} gives BOLD | ITALIC; any other letter adds
                // PLAIN, which is 0.
                style |= c == 'b' ? Font.BOLD : c == 'i' ? Font.ITALIC : Font.PLAIN;
            }
        }
        component.setFont(component.getFont().deriveFont(style));
        return component;
    }
}
