/*
 * Binds one grid row as an ordered list of cells. getCell creates the list on first use and
 * returns the same live list, so cells added to it are marshalled with the row.
 */
package com.ibm.form.nitro.source.application;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;

/**
 * A row of a grid.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class GridRowType extends ExtensibleType {
	@XmlElement(name = "cell")
	protected List<GridCellType> cell;

	public List<GridCellType> getCell() {
		if (cell == null) {
			cell = new ArrayList<GridCellType>();
		}
		return cell;
	}
}
