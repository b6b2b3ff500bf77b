/*
 * Shows a scrolling table with one column per SignalOption and one row per signal, and reads and
 * writes each cell through that column's option get/set on that row's signal. Columns are matched
 * to options by position, so the order of the options list sets the column order, widths and
 * renderers. Combo box and button options get their own renderers and editors; other types use
 * JTable's defaults for the column class. refresh fires a data-changed event on the event thread,
 * and the two-argument refresh swaps in new lists first.
 */
package ix.graphs.gui.visualizer;

import ix.graphs.SignalVisualizerApp;
import ix.graphs.gui.ButtonEditor;
import ix.graphs.gui.ButtonRenderer;
import ix.graphs.signal.Signal;
import ix.graphs.signal.options.OptionType;
import ix.graphs.signal.options.SignalOption;

import java.awt.Component;
import java.awt.Rectangle;
import java.util.List;

import javax.swing.DefaultCellEditor;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;

public class SignalOptionsTablePane<S extends Signal> extends JPanel
{
	private static final long serialVersionUID = 1L;
	private final JTable table;
	private final SignalOptionsTableModel<S> tableModel;
	private final JScrollPane scrollPane;
	
	public SignalOptionsTablePane(List<SignalOption<S>> options, List<S> signals)
	{
		setLayout(null);

		tableModel = new SignalOptionsTableModel<S>(options, signals);
		table = new JTable(tableModel);
		table.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
		table.setFillsViewportHeight(true);
		// JTable creates one column per option from getColumnCount, so column i here is option i.
		for (int i = 0; i < options.size(); i++) table.getColumnModel().getColumn(i).setPreferredWidth(options.get(i).columnWidth());
		int col = 0;
		for (SignalOption<S> option : options)
		{
			// CHECKBOX and LABEL columns keep the JTable default renderer chosen by getColumnClass
			// (Boolean draws as a checkbox, String as text).
			if (option.type == OptionType.COMBOBOX) setToComboBoxRenderer(option, table.getColumnModel().getColumn(col));
			else if (option.type == OptionType.BUTTON) setToButtonRenderer(option, table.getColumnModel().getColumn(col));
			col++;
		}
		
		scrollPane = new JScrollPane(table);
		// This width and height apply only until the pane's own setBounds is called, since the
		// override below resizes the scroll pane to match.
		scrollPane.setBounds(0, 0, SignalVisualizerApp.controlPaneWidth, 150);
		scrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);
		scrollPane.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);
		add(scrollPane);
	}
	
	public void setSelectionMode(int mode)
	{
		table.setSelectionMode(mode);
	}
	
	public void addListSelectionListener(ListSelectionListener l)
	{
		table.getSelectionModel().addListSelectionListener(l);
	}
	
	public void setAutoResizeMode(int m)
	{
		table.setAutoResizeMode(m);
	}
	
	public void setSelectedRow(int row)
	{
		// A negative row such as -1 is ignored; JTable throws IllegalArgumentException for a row
		// at or beyond the row count.
		if (row >= 0) table.setRowSelectionInterval(row, row);
	}
	
	public int getSelectedRow()
	{
		return table.getSelectedRow();
	}
	
	/**
	 * Keeps the scroll pane filling the whole panel from its origin, so callers size the table
	 * just by sizing this pane.
	 */
	public void setBounds(int x, int y, int width, int height)
	{
		super.setBounds(x, y, width, height);
		scrollPane.setBounds(0, 0, width, height);
	}
	
	public void setBounds(Rectangle r)
	{
		setBounds(r.x, r.y, r.width, r.height);
	}
	
	private void setToButtonRenderer(SignalOption<S> option, TableColumn col)
	{
		ButtonRenderer renderer = new ButtonRenderer();
		renderer.setText(option.name());
		col.setCellRenderer(renderer);
		col.setCellEditor(new ButtonEditor(new JCheckBox()));
	}
	
	public void refresh()
	{
		tableModel.refresh();
	}
	
	/**
	 * fireTableDataChanged does not rebuild the columns, so new options keep the existing column
	 * count, widths and renderers rather than creating new ones.
	 */
	public void refresh(List<SignalOption<S>> options, List<S> signals)
	{
		tableModel.setOptions(options);
		tableModel.setSignals(signals);
		tableModel.refresh();
	}
	
	private static class SignalOptionsTableModel <S extends Signal> extends AbstractTableModel
	{
		private static final long serialVersionUID = 1L;
		
		private List<SignalOption<S>> options;
		private List<S> signals;
		
		public SignalOptionsTableModel(List<SignalOption<S>> options, List<S> signals)
		{
			this.options = options;
			this.signals = signals;
		}
		
		public void setOptions(List<SignalOption<S>> options)
		{
			synchronized(this.options)
			{
				this.options = options;
			}
		}
		
		public void setSignals(List<S> signals)
		{
			synchronized(this.signals)
			{
				this.signals = signals;
			}
		}
		
		@Override
		public int getColumnCount()
		{
			synchronized(options)
			{
				return options.size();
			}
		}

		@Override
		public int getRowCount()
		{
			synchronized(signals)
			{
				return signals.size();
			}
		}

		@Override
		public String getColumnName(int col)
		{
			synchronized(options)
			{
				return options.get(col).name();
			}
		}

		@Override
		public void setValueAt(Object value, int row, int col)
		{
			synchronized(options)
			{
				// The column picks the option and the row picks the signal; the option's set
				// applies the edited value to that signal.
				options.get(col).set(value, signals.get(row));
			}
		}

		@Override
		public Object getValueAt(int row, int col)
		{
			synchronized(options)
			{
				return options.get(col).get(signals.get(row));
			}
		}

		@Override
		public Class<?> getColumnClass(int col)
		{
			synchronized(options)
			{
				// The class returned decides JTable's default renderer and editor; BUTTON columns
				// report Boolean but get their own renderer and editor at construction.
				switch(options.get(col).type)
				{
				case CHECKBOX: return Boolean.class;
				case COMBOBOX: return String.class;
				case BUTTON:   return Boolean.class;
				case LABEL:    return String.class;
				default:       return String.class;
				}
			}
		}

		@Override
		public boolean isCellEditable(int row, int col)
		{
			// Every cell, including LABEL columns, accepts edits, which are routed to the option's
			// set.
			return true;
		}

		/**
		 * fireTableDataChanged is run on the event dispatch thread, posting it there when called
		 * from elsewhere.
		 */
		public void refresh()
		{
			if (SwingUtilities.isEventDispatchThread())
				fireTableDataChanged();
			else
			{
				SwingUtilities.invokeLater(new Runnable()
				{
					public void run()
					{
						fireTableDataChanged();
					}
				});
			}
		}
	}
	

	private void setToComboBoxRenderer(SignalOption<S> option, TableColumn col)
	{
			col.setCellEditor(new ComboBoxCellEditor(option.getComboBoxItems()));
      col.setCellRenderer(new ComboBoxCellRenderer(option.getComboBoxItems()));
	}
	
	/**
	 * One combo box instance draws every cell in its column; each call resets its colours and
	 * selected item to the cell's value before returning it.
	 */
	private class ComboBoxCellRenderer extends JComboBox<Object> implements TableCellRenderer
	{
		private static final long serialVersionUID = 1L;
		
		public ComboBoxCellRenderer(Object[] items)
		{
			super(items);
		}
		
		public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column)
		{
			if (isSelected)
			{
				setForeground(table.getSelectionForeground());
				super.setBackground(table.getSelectionBackground());
			}
			else
			{
				setForeground(table.getForeground());
				setBackground(table.getBackground());
			}

			setSelectedItem(value);
			return this;
		}
	}
	
	private class ComboBoxCellEditor extends DefaultCellEditor
	{
		private static final long serialVersionUID = 1L;
		
		public ComboBoxCellEditor(Object[] items)
		{
			// Each column's editor gets its own combo box built from the same items; the chosen
			// item becomes the value passed to setValueAt.
			super(new JComboBox(items));
		}
	}
}
