/*
 * Binds a grid layout as two optional wrappers: a columns list of GridColumnType widths, and a
 * rows list of GridRowType, each row holding its cells. Either wrapper is null when its element is
 * absent. The lists inside a present wrapper are created lazily and returned live.
 */
package com.ibm.form.nitro.source.application;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * A grid of rows of cells.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class GridLayoutType extends ExtensibleType {
	/**
	 * Null when the columns element is absent, so callers must check it before calling getColumn.
	 */
	@XmlElement(name = "columns")
	protected GridLayoutType.Columns columns;
	@XmlElement(name = "rows")
	protected GridLayoutType.Rows rows;

	public GridLayoutType.Columns getColumns() {
		return columns;
	}

	public GridLayoutType.Rows getRows() {
		return rows;
	}

	@XmlAccessorType(XmlAccessType.FIELD)
	@XmlType(name = "")
	public static class Columns extends ExtensibleType {
		@XmlElement(name = "column")
		protected List<GridColumnType> column;

		public List<GridColumnType> getColumn() {
			if (column == null) {
				column = new ArrayList<GridColumnType>();
			}
			return column;
		}
	}

	@XmlAccessorType(XmlAccessType.FIELD)
	@XmlType(name = "")
	public static class Rows extends ExtensibleType {
		@XmlElement(name = "row")
		protected List<GridRowType> row;

		public List<GridRowType> getRow() {
			if (row == null) {
				row = new ArrayList<GridRowType>();
			}
			return row;
		}
	}
}
