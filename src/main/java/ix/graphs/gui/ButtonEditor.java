package ix.graphs.gui;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.DefaultCellEditor;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JTable;

/**
 * Edits a cell as a button. A click ends the edit, and the table then hands the cell's option
 * the value true.
 */
public class ButtonEditor extends DefaultCellEditor
{
	private static final long serialVersionUID = 1L;
	private final JButton button = new JButton();

	public ButtonEditor(JCheckBox checkBox)
	{
		super(checkBox);
		button.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				fireEditingStopped();
			}
		});
	}

	public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column)
	{
		button.setText(table.getColumnName(column));
		return button;
	}

	public Object getCellEditorValue()
	{
		return Boolean.TRUE;
	}
}
