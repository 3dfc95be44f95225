package com.valtarex.protocols.snmp;

import javax.swing.table.AbstractTableModel;

/**
	The AstractTableModelVarBinds is an implementation of AbstractTableModel
	that is contructed on a VarBindList.
 */

public class AstractTableModelVarBinds extends AbstractTableModel 
{
	VarBindList				m_vblist = new VarBindList();
	String					m_szColumns[] = { "Name", "Type", "Value" };

	/**
		Adds a variable binding to the Vector of VarBind objects.
	 */
	public void addVarBind(VarBind vb) {
		m_vblist.addVarBind(vb);
		fireTableDataChanged();
	}

	/**
		Removes a VarBind from the Vector of VarBind objects.
	 */
	public void removeVarBindAt(int nRow) {
		try {
			m_vblist.removeVarBindAt(nRow);
			fireTableDataChanged();
		}
		catch(ExceptionInvalidIndex ex) {
		}
	}

	/**
		Returns the number of columns in the table model.
	 */
	public int getColumnCount() {
		return m_szColumns.length;
	}

	/**
		Returns the value at a particular cell of the table.
	 */
	public Object getValueAt(int nRow, int nColumn) {
		try {
			VarBind vb = m_vblist.varbindAt(nRow);

			if(nColumn == 0) /* Column 0 */
				return (vb.getName());
			else if(nColumn == 1) /* Column 1 */
				return (Integer.toString(vb.getSyntax()));
			else if(nColumn == 2) /* Column 2 */
				return (vb.getStringValue());
		}
		catch(Exception ex) {
		}
		return ""; /* handles failure; invalid column number */
	}

	/**
		Returns the number of rows in the table.
	 */
	public int getRowCount() {
		return m_vblist.size();
	}

	/**
		Returns the name of a column, or headers.
	 */
	public String	getColumnName(int nColumn) {
		return m_szColumns[nColumn];
	}

	/**
		Returns the VarBindList associated with the table (AbstractTableModel)
	 */
	public VarBindList getVarBindList() {
		return m_vblist;
	}

	/**
		Sets the VarBindList associated with the table
	 */
	public void setVarBindList(VarBindList vblist) {
		m_vblist = vblist;
		fireTableDataChanged();
	}


}
