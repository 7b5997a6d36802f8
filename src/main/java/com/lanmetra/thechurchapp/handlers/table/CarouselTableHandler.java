/*
 * A TableHandler created with the stacked display style and tagged with its own action type.
 */
package com.lanmetra.thechurchapp.handlers.table;

import com.lanmetra.thechurchapp.dataObjects.DisplayOptions;
import com.lanmetra.thechurchapp.handlers.common.ActionType;

/**
 * A table whose rows are shown as large stacked cards, one after another (handler names
 * containing "carousel").
 */
public class CarouselTableHandler extends TableHandler {

	public CarouselTableHandler() {
		super(DisplayOptions.Style.Stacked);
		// Set after the superclass constructor, replacing the Table type assigned there.
		type = ActionType.CarouselTable;
	}
}
