/*
 * Holds one menu button: its owner, label, position, its index among count buttons and a style
 * frame loaded by type id.
 */
package unnamed;

import javax.microedition.lcdui.Image;

public final class MenuButton {

	Comment owner;
	Image icon;
	AnimationFrame style;
	int posX;
	int posY;
	String label;
	int index;
	int count;
	int typeId;
	int subId;
	int pageIndex;
	int pageCount;
	byte buttonState;

	public MenuButton(final Comment owner, final int typeId,
			final int subindex, final String label, final int index,
			final int count) {

		icon = null;
		buttonState = 0;

		this.owner = owner;
		this.typeId = typeId;
		// A negative typeId skips loading the style frame and leaves subId at 0.
		if (this.typeId >= 0) {
			style = Painter.loadFrame(this.typeId);
			this.subId = subindex;
		}
		this.label = label; // 显示的标签
		this.index = index; // 所在的序号
		this.count = count; // 总共的序号
	}
}
