/*
 * Keeps an ordered Vector of child widgets and arranges them according to layoutParams. layout()
 * runs layoutChildren, which places children by mode and recurses into nested containers, then
 * applyAlignment, which shifts or stretches them and finally places the scroll bar. Children that
 * end up beyond the visible inner area are flagged outside, and firstVisible, lastVisible and the
 * scroll bar's offset, maxOffset and pageLength track the scrolled window; scrollBy moves every
 * child and recomputes these fields. Hit testing, key handling and painting walk the same tree
 * depth first and skip outside or hidden children, while updateBounds refreshes the absolute
 * positions cached in each child's bounds[6] and bounds[7] after moves.
 */
package unnamed;

import java.util.Vector;

public class ContainerView extends Widget {
	/**
	 * One lock shared by every ContainerView; its only use is around setSize in the vertical
	 * layout.
	 */
	private static Object lock = new Object();
	
	/**
	 * Holds the Widget children; their order is both the layout order and the index space used by
	 * firstVisible, lastVisible, getChild and indexOf.
	 */
	public Vector children;
	/**
	 * Indices into children of the first and last child inside the visible area; -1 until a grid
	 * layout, vertical layout or scrollBy sets them.
	 */
	public int firstVisible, lastVisible;
	
	/**
	 * Optional; when set, scrollBy keeps its offset between 0 and maxOffset and the layouts write
	 * its range and page length.
	 */
	ScrollBar scrollBar;
	
	/**
	 * Read only by the vertical layout: when true, a child counts as outside by its top edge,
	 * otherwise by its bottom edge.
	 */
	private boolean reverse;
	
	/**
	 * Six slots filled by setLayoutParams: [0] mode, [1] x spacing, [2] y spacing, [3] alignment,
	 * [4] and [5] mode-specific values; the border mode reuses [1] to [4] as the gaps after top,
	 * bottom, left and right.
	 */
	public int[] layoutParams;
	
	/**
	 * True when the last grid or vertical layout left children beyond the visible area; gates
	 * onScroll, scroll bar hit tests and drawing of the scroll bar.
	 */
	public boolean overflowing;
	
	/**
	 * Only ever set to true by setCollapsed; findSelected pairs it with a state flag.
	 */
	protected boolean collapsed;
	private boolean selected;
	
	/**
	 * Created lazily by addListener; each entry gets update() after this container's subtree has
	 * been repainted.
	 */
	public Vector listeners;
	
	/**
	 * Duplicates are kept, so a listener added twice is notified twice.
	 */
	public final void addListener(UpdateListener listener) {
		if(listeners == null)
			listeners = new Vector();

		listeners.addElement(listener); 
	}
	
	/**
	 * Returns null rather than throwing when no listener was ever added or the index is out of
	 * range.
	 */
	public final Object getListener(int index) {
		if(listeners == null)
			return null;
		
		if(index >= 0 && index < listeners.size())
			return listeners.elementAt(index);
		
		return null;
	}
	
	//overridable hooks, empty by default
	public void onShow() { }
	
	public void onHide() { }
	
	public void onEnter() { }
	
	public void onExit() { }
	
	/**
	 * The zeroed layoutParams mean mode 0 and alignment 0 by default, so a fresh container only
	 * recurses into nested containers; -1 marks that no child is known to be visible yet.
	 */
	public ContainerView(int[] bounds) {
		super(bounds);
		children = new Vector();
		firstVisible = lastVisible = -1;
		layoutParams = new int[6];
		setContainer(true); 
		setLayer(50);
	}
	
	/**
	 * Removes every child with disposal, which recursively empties nested containers, then lets
	 * the scroll bar resize to the new state.
	 */
	public final void disposeChildren() {
		disposeAllChildren();
		notifyScrollBar();
	}
	
	/**
	 * Walks backwards so each removal does not shift the indices still to be visited; children are
	 * detached without disposal, so nested containers keep their own children.
	 */
	public final void removeAllChildren() {
		Widget child;
		
		for(int i = children.size() - 1; i >= 0; i--) {
			child = (Widget)children.elementAt(i);
			if(child != null) {
				removeChild(child, false);
			}
		}
		
		notifyScrollBar();
	}
	
	private void notifyScrollBar() {
		if(scrollBar != null) { 
			scrollBar.updateLayout();
		}
	}
	
	/**
	 * Detaches one child; a null child is ignored, and the parent link from getParent is cleared
	 * only when its owner is that very child.
	 */
	public final void removeChild(Widget child, boolean dispose) {
		if(child == null)
			return;
		
		children.removeElement(child);

		// With dispose set, a nested container is emptied first, so the whole subtree is torn down
		// depth first before the container itself is detached.
		if(dispose && child instanceof ContainerView) { 
			ContainerView curBox = (ContainerView)child;
			ChildLink link = curBox.getParent();
			curBox.disposeAllChildren();
			
			if(link != null && (link.owner == curBox))
				link.setWidget(null);
		}

		ChildLink link = child.getParent();
		
		if(link != null && (link.owner == child))
			link.setWidget(null);
	}
	
	/**
	 * Backwards loop as in removeAllChildren; each removeChild call with dispose recurses into
	 * nested containers.
	 */
	private void disposeAllChildren() {
		Widget child;
		
		for(int i = children.size() - 1; i >= 0; i--) {
			child = (Widget)children.elementAt(i);
			if(child != null) {
				removeChild(child, true);
			}
		}
	}
	
	/**
	 * Linear scan returning the first match, so when two children share a tag only the first is
	 * placed by the border layout.
	 */
	private Widget findChildByTag(int tag) {
		Widget widget = null;
		int size = children.size();
		
		for(int i = 0; i < size; i++) {
			widget = (Widget)children.elementAt(i);
			
			if(widget != null && widget.tag == tag) 
				return widget;

		}
		
		return null;
	}
	
	/**
	 * A maxHeight of 0 or less means no cap.
	 */
	private static int fittedHeight(Widget widget, int maxHeight) {
		// A null widget measures 0. The height starts at the minimum height; widgets of type 52
		// may grow to their preferred height, then a positive cap applies. Example: min 20,
		// preferred 40, type 52, cap 30 gives 30; with cap 0 it gives 40.
		if(widget == null)
			return 0;
		
		int height = widget.getMinHeight();
		
		if(widget.getType() == 52 && (widget.getPreferredHeight() > height))
			height = widget.getPreferredHeight();
		
		if(height > maxHeight && maxHeight > 0)
			height = maxHeight;
		
		return height;
	}
	
	/**
	 * Same rule as fittedHeight for widths. Example: min 50, not type 52, cap 40 gives 40; cap 0
	 * leaves 50.
	 */
	private static int fittedWidth(Widget widget, int maxWidth) {
		if(widget == null)
			return 0;
		
		int width = widget.getMinWidth();

		if(widget.getType() == 52 && (widget.getPreferredWidth() > width))
			width = widget.getPreferredWidth();
		
		if(width > maxWidth && maxWidth > 0) 
			width = maxWidth;
		
		return width;
	}
	
	/**
	 * In grid mode the count follows from the inner width: (inner + spacing) / (cell + spacing).
	 * Example: inner 100, spacing 10, cell 20 gives 110 / 30 = 3; other modes return
	 * layoutParams[5].
	 */
	public final int columnCount() {
		int expandedWidth;
		int colWidth = layoutParams[4] + layoutParams[1];

		if(layoutParams[0] == 8) {
			expandedWidth = bounds[4] - bounds[8] - bounds[10];
			return (expandedWidth + layoutParams[1]) / colWidth;
		}
		
		return layoutParams[5];
	}
	
	/**
	 * Centers a block of maxRows by maxCols cells in the given area, each cell being item size
	 * plus spacing with half the spacing before the item. Example: width 100, item 20, spacing 10,
	 * 3 columns gives startX = left + 5 and column 1 at left + 5 + 30 + 5 = left + 40.
	 */
	private void layoutGrid(int left, int top, int width, int height, int itemWidth, int itemHeight, int maxRows, int maxCols) {
		int startX, startY, x, y;
		startX = left + (width - ((layoutParams[1] + itemWidth) * maxCols)) / 2;
		startY = top + (height - ((layoutParams[2] + itemHeight) * maxRows)) / 2;
		int size = children.size();
		// Rounds up so a partial last row is counted: 7 children in 3 columns give 3 rows.
		int rows = size / maxCols;
		Widget curItem;

		if(size % maxCols > 0)
			rows++;
		
		for(int curRow = 0; curRow < rows; curRow++) {
			for(int curCol = 0; curCol < maxCols; curCol++) {
				int index = (curRow * maxCols) + curCol;
				
				// Skips the empty cells of a partial last row.
				if(index > size - 1)
					continue;

				x = startX + ((layoutParams[1] + itemWidth) * curCol) + (layoutParams[1] / 2);
				y = startY + ((layoutParams[2] + itemHeight) * curRow) + (layoutParams[2] / 2);
				curItem = (Widget)children.elementAt(index);
				
				// Items that are not auto-sized keep their own size and are centered in the cell;
				// auto-sized items are stretched to fill it.
				if(curItem.isAutoSize() == false) {
					curItem.setBounds(x + (itemWidth - curItem.bounds[4]) / 2, y + (itemHeight - curItem.bounds[5]) / 2, curItem.bounds[4], curItem.bounds[5]);
				
				} else {
					curItem.setBounds(x, y, itemWidth, itemHeight);
				}
			}
		}
		
		// Only maxRows * maxCols cells fit; children past that index are flagged outside and the
		// extra rows become the scroll range. Example: 3 rows, 2 fitting, item height 20, y
		// spacing 10 give scrollRange 30 and pageLength 60.
		int lastIndex = maxRows * maxCols;

		if(lastIndex < size) {
			overflowing = true;
			scrollRange = (rows - maxRows) * (itemHeight + layoutParams[2]);

			if(scrollBar != null) {
				scrollBar.maxOffset = scrollRange;
				scrollBar.pageLength = maxRows * (itemHeight + layoutParams[2]);
			}

			firstVisible = 0;
			lastVisible = lastIndex - 1;

			for(int i = lastIndex; i < size; i++) {
				curItem = (Widget)children.elementAt(i);
				curItem.setOutside(true);
			}
			
		} else {
			// Everything fits, so every child is brought back inside and nothing can scroll.
			overflowing = false;
			
			if(scrollBar != null)
				scrollBar.maxOffset = 0;
			
			firstVisible = 0;
			lastVisible = size - 1; 
			
			for(int i = 0; i < size; i++) {
				curItem = (Widget)children.elementAt(i);
				curItem.setOutside(false);
			}
		}
	}
	
	/**
	 * Dispatches on layoutParams[0]; an unknown mode leaves every child where it is. Nested
	 * containers are laid out before their parent measures them so their sizes are current.
	 */
	private void layoutChildren() {
		Widget curChild;
		
		switch(layoutParams[0]) {
		case 0:
			//no layout of its own; only nested containers are laid out
			for(int i = 0; i < children.size(); i++) {
				curChild = (Widget)children.elementAt(i);
				
				if(curChild != null && curChild.isOutside() == false) {
					if(curChild instanceof ContainerView) {
						((ContainerView)curChild).layoutChildren();
					}
				}
			}
			break;
		case 1:
			//children are arranged in a horizontal manner at their preferred sizes; an
			//auto-sized container takes the accumulative width of its children and
			//the height of its largest child
			int curX, heightTotal;
			int childHeight, childWidth;
			curX = 0;
			heightTotal = 0;
			int size = children.size();
			// Children start at the left inset and sit on the top inset; outside children keep
			// their old bounds.
			curX = bounds[8];
			
			for(int i = 0; i < size; i++) {
				curChild = (Widget)children.elementAt(i);
				
				if(curChild.isOutside())
					continue;
				
				if(curChild instanceof ContainerView)
					((ContainerView)curChild).layoutChildren();

				childWidth = fittedWidth(curChild, 0);
				childHeight = fittedHeight(curChild, 0);
				
				curChild.setBounds(curX, bounds[9], childWidth, childHeight);
				
				// Each step adds the spacing, so after the loop curX is one spacing past the last
				// child.
				curX += layoutParams[1] + childWidth;
				
				if(childHeight > heightTotal)
					heightTotal = childHeight;
			}
			
			if(isAutoSize()) {
				//subtract the spacing from curX, since it won't be required in the
				//calculation of width
				int newWidth;
				int newHeight = heightTotal + bounds[9] + bounds[11];
				
				// Example: left inset 5, children 30 and 40 wide, spacing 10, right inset 5: curX
				// is 95 and newWidth is 95 + 5 - 10 = 90, then clamped to the min and max width.
				if((newWidth = curX + bounds[10] - layoutParams[1]) < getMinWidth())
					newWidth = getMinWidth();
				else if(newWidth > getMaxWidth())
					newWidth = getMaxWidth();

				if(newHeight < getMinHeight())
					newHeight = getMinHeight();
				else if(newHeight > getMaxHeight())
					newHeight = getMaxHeight();

				setSize(newWidth, newHeight);
				setExtent(newWidth, newHeight);
			}
			break;
		case 2:
			//children are arranged in a vertical manner at their preferred sizes; children
			//below the maximum height are moved outside and the container becomes scrollable
			int curY, widthTotal;
			curY = 0;
			widthTotal = 0;
			boolean outside = false;
			//y position where the visible area is cut off, 0 if everything fits
			int cutY = 0;
			// Children are stacked from the top inset down, all at the left inset.
			curY = bounds[9];
			
			// 65535 marks an index not yet found; it is replaced either at the first overflow or
			// after the loop.
			firstVisible = 65535;
			lastVisible = 65535;
			size = children.size();

			for(int i = 0; i < size; i++) {
				curChild = (Widget)children.elementAt(i);
				curChild.setOutside(false);
				
				if(curChild.isOutside()) 
					continue;
				
				if(curChild instanceof ContainerView)
					((ContainerView)curChild).layoutChildren();
				
				childWidth = fittedWidth(curChild, 0);
				childHeight = fittedHeight(curChild, 0);
				curChild.setBounds(bounds[8], curY, childWidth, childHeight);
				
				// The cut is decided only once; after the first overflowing child, outside stays
				// true, so every later child is outside as well.
				if(cutY == 0) {
					if(reverse) {
						if(curY > getMaxHeight() - bounds[11])
							outside = true;

					} else {
						// Example: max height 100, bottom inset 10, a child at y 80 with height 25
						// ends at 105 > 90 and is the first one outside.
						if((curY + childHeight) > getMaxHeight() - bounds[11])
							outside = true;
					}
				}

				if(outside == true)
					curChild.setOutside(true);

				// At the first overflow, the visible run ends with the previous child and the cut
				// is this child's top edge.
				if(outside == true && cutY == 0) {
					if(firstVisible == 65535)
						firstVisible = 0;
					
					if(lastVisible == 65535)
						lastVisible = i - 1;
					
					cutY = curY;

					// A fixed-height container with room left keeps the first overflowing child
					// partly visible and moves the cut to its inner bottom. Example: min and max
					// 100, bottom inset 10, child at y 80 stays inside and cutY becomes 90.
					if(getMinHeight() == getMaxHeight() && curY < getMinHeight() - bounds[11]) {
						curChild.setOutside(false);
						cutY = getMinHeight() - bounds[11];
					}
				}

				curY += layoutParams[2] + childHeight;

				if(childWidth > widthTotal)
					widthTotal = childWidth;
			}
			
			// No cut was found, so every child is visible.
			if(firstVisible == 65535)
				firstVisible = 0;

			if(lastVisible == 65535)
				lastVisible = size - 1;

			// Stacked height without the trailing spacing, plus the bottom inset.
			contentHeight = curY - layoutParams[2] + bounds[11];

			// Everything below the cut becomes scroll range and the cut itself the page length;
			// curY is then limited to the cut so an auto-sized container stops there.
			if(cutY > 0) {
				this.overflowing = true;
				this.scrollRange = curY - cutY;
				
				if(scrollBar != null) {
					scrollBar.maxOffset = scrollRange;
					scrollBar.pageLength = cutY;
				}

				curY = cutY;
			
			} else { 
				overflowing = false;
			}
			
			if(isAutoSize()) {
				// Removes the spacing added after the last child.
				int newHeight = curY - layoutParams[2];
				//right padding
				int newWidth = bounds[8] + widthTotal + bounds[10];
				
				if(newWidth < getMinWidth())
					newWidth = getMinWidth();
				else if(newWidth > getMaxWidth())
					newWidth = getMaxWidth();

				// The height including the bottom inset is clamped between getMinHeight() and
				// getMaxHeight().
				if(newHeight + bounds[11] > getMaxHeight())
					newHeight = getMaxHeight() - bounds[11];
				
				else if(newHeight + bounds[11] < getMinHeight())
					newHeight = getMinHeight() - bounds[11];
				
				synchronized(lock) { 
					setSize(newWidth, newHeight + bounds[11]);
				}
				
				setExtent(newWidth, newHeight + bounds[11]);
			}
			break;
		case 4:
			//table-based layout
			//a fixed number of rows and columns share the container's inner space;
			//items that don't fit into the table are moved outside
			int tableCellWidth = layoutParams[4];
			int tableCellHeight = layoutParams[5];
			int itemSpacingX = layoutParams[1];
			int itemSpacingY = layoutParams[2];

			if(tableCellWidth <= 0 || tableCellHeight <= 0)
				break;
			
			int autoWidth = bounds[4] - bounds[8] - bounds[10];
			// Item width shares the inner width among the columns. Example: inner 100, spacing 10,
			// 3 columns gives (10 + 100) / 3 - 10 = 26.
			int itemWidth = (itemSpacingX + autoWidth) / tableCellHeight - itemSpacingX;
			int autoHeight = bounds[5] - bounds[9] - bounds[11];
			int itemHeight = (itemSpacingY + autoHeight) / tableCellWidth - itemSpacingY;
			layoutGrid(bounds[8], bounds[9], autoWidth, autoHeight, itemWidth, itemHeight, tableCellWidth, tableCellHeight);
			
			break;
		case 8:
			//grid-based layout
			//cells have a fixed size and as many rows and columns are used as fit into
			//the container's inner space; items that don't fit are moved outside
			tableCellWidth = layoutParams[4];
			tableCellHeight = layoutParams[5];
			itemSpacingX = layoutParams[1];
			itemSpacingY = layoutParams[2];
			int gridWidth = bounds[4] - bounds[8] - bounds[10];
			int gridHeight = bounds[5] - bounds[9] - bounds[11];
			// Example: inner width 100, spacing 10, cell 20 gives (10 + 100) / 30 = 3 columns.
			int maxCols = (itemSpacingX + gridWidth) / (tableCellWidth + itemSpacingX);
			int maxRows = (itemSpacingY + gridHeight) / (tableCellHeight + itemSpacingY);

			layoutGrid(bounds[8], bounds[9], gridWidth, gridHeight, tableCellWidth, tableCellHeight, maxRows, maxCols);

			break;
		case 17:
			//border-based layout
			//children tagged 0 to 4 are placed at the top, bottom, left, right and center;
			//a dimension that ends up as 0 is computed from the children
			int curPreferredWidth;
			int curPreferredHeight;
			
			// The remaining inner rectangle starts as the whole inner area and shrinks as each
			// edge child takes its share.
			curX = bounds[8];
			curY = bounds[9];

			int containerWidth = bounds[4] - bounds[8] - bounds[10];
			int containerHeight = bounds[5] - bounds[9] - bounds[11];

			Widget top = findChildByTag(0);
			Widget bottom = findChildByTag(1);
			Widget left = findChildByTag(2);
			Widget right = findChildByTag(3);
			Widget center = findChildByTag(4);

			// The top child is forced to the inner width before its own layout so nested layouts
			// see that width; its height is capped by the remaining height.
			if(top != null) {
				top.bounds[4] = containerWidth;
				
				if((top instanceof ContainerView) && top.isOutside() == false) //no point in calculating the position twice
					((ContainerView)top).layoutChildren();
				
				top.setBounds(curX, curY, containerWidth, fittedHeight(top, containerHeight));
				
				curY += top.bounds[5] + layoutParams[1];
				// Example: inner height 200, top child 30 high, gap 5 leaves 165 for the rest.
				containerHeight = containerHeight - top.bounds[5] - layoutParams[1];
			}
			
			// The bottom child is pinned to the bottom inset; curY is not advanced, only the
			// remaining height shrinks by its height plus layoutParams[2].
			if(bottom != null) {
				bottom.bounds[4] = containerWidth;

				if((bottom instanceof ContainerView) && bottom.isOutside() == false)
					((ContainerView)bottom).layoutChildren();
				
				curPreferredHeight = fittedHeight(bottom, containerHeight);
				bottom.setBounds(curX, bounds[5] - curPreferredHeight - bounds[11], containerWidth, curPreferredHeight);
 
				containerHeight = containerHeight - bottom.bounds[5] - layoutParams[2];
			}
			
			// The left child's width is capped by the remaining width and it spans the remaining
			// height; curX then moves past it plus layoutParams[3].
			if(left != null) {
				if((left instanceof ContainerView) && left.isOutside() == false)
					((ContainerView)left).layoutChildren();

				curPreferredWidth = fittedWidth(left, containerWidth);
				
				// With no height left, fittedHeight is called with a cap of 0, which means no cap,
				// so the child gets its own fitted height.
				if(containerHeight == 0)
					containerHeight = fittedHeight(left, containerHeight);
					
				left.setBounds(curX, curY, curPreferredWidth, containerHeight);
				
				curX += left.bounds[4] + layoutParams[3];
				containerWidth = containerWidth - left.bounds[4] - layoutParams[3];
			}

			// The right child is pinned to the right inset; only the remaining width shrinks, by
			// its width plus layoutParams[4].
			if(right != null) {
				if((right instanceof ContainerView) && right.isOutside() == false)
					((ContainerView)right).layoutChildren();

				curPreferredWidth = fittedWidth(right, containerWidth);
				
				if(containerHeight == 0)
					containerHeight = fittedHeight(right, containerHeight);
				
				right.setBounds(bounds[4] - curPreferredWidth - bounds[10], curY, curPreferredWidth, containerHeight);
				
				containerWidth = containerWidth - right.bounds[4] - layoutParams[4];
			}

			// The center child gets the leftover rectangle before its own layout, and the same
			// bounds are applied again afterwards because an auto-sized nested layout may change
			// its size through setSize.
			if(center != null)  {
				center.setBounds(curX, curY, containerWidth, containerHeight);

				if((center instanceof ContainerView) && center.isOutside() == false)
					((ContainerView)center).layoutChildren();
				
				center.setBounds(curX, curY, containerWidth, containerHeight);
			}
			
			// With no width left, the container's width is derived: the wider of top and bottom,
			// or the sum of left, right and center widths plus the two side gaps if that is
			// larger.
			if(containerWidth == 0) {
				int totalWidth = 0;
				
				if(top != null)
					totalWidth = top.bounds[4];
				
				if(bottom != null && totalWidth < bottom.bounds[4])
					totalWidth = bottom.bounds[4];
				
				int childrenWidth = layoutParams[3] + layoutParams[4];

				if(left != null)
					childrenWidth += left.bounds[4];
				
				if(right != null)
					childrenWidth += right.bounds[4];
				
				if(center != null)
					childrenWidth += center.bounds[4];
				
				if(totalWidth < childrenWidth)
					totalWidth = childrenWidth;
				
				setWidth(totalWidth);
			}
			
			// With no height left, the height is the tallest of left, right and center, plus the
			// two vertical gaps and the top and bottom heights.
			if(containerHeight == 0) {
				int totalHeight = 0;
				
				if(left != null)
					totalHeight = left.bounds[5];
				
				if(right != null && totalHeight < right.bounds[5])
					totalHeight = right.bounds[5];
				
				if(center != null && totalHeight < center.bounds[5])
					totalHeight = center.bounds[5];
				
				totalHeight += layoutParams[1] + layoutParams[2];
				
				if(top != null)
					totalHeight += top.bounds[5];
				
				if(bottom != null)
					totalHeight += bottom.bounds[5];
				
				setHeight(totalHeight);
			}
			break;
		default: break;
		}
	}
	
	/**
	 * The order matters: alignment reads the positions that layoutChildren just produced, and it
	 * places the scroll bar last.
	 */
	public final void layout() {
		layoutChildren();
		applyAlignment();
	}
	
	/**
	 * Dispatches on layoutParams[3]; every known case recurses into visible, inside nested
	 * containers, while an unknown value neither moves nor recurses. The scroll bar is placed at
	 * the end in every case.
	 */
	private void applyAlignment() {
		Widget curChild;
		int size = children.size();
		
		switch(layoutParams[3]) {
		case 0:
			//no extra alignment needed
			for(int i = 0; i < size; i++) {
				curChild = (Widget)children.elementAt(i);
				
				if(curChild != null && curChild.isOutside() == false) {
					if(curChild instanceof ContainerView) 
						((ContainerView)curChild).applyAlignment();
				}
			}
			break;
		case 256:
			//stretch children across the container
			int maxWidth = 0;
			int containerWidth;
			int x;
			
			if(layoutParams[0] == 1 && size > 0) {
				containerWidth = bounds[4] - bounds[8] - bounds[10];
				// Mode 1 splits the inner width into equal slots. Example: inner 100, 3 children,
				// gap 5 gives (100 - 10) / 3 = 30 and slot x = left + 35 * i. An empty container
				// has no slots.
				maxWidth = (containerWidth - (size - 1) * layoutParams[1]) / size;

			}
			
			for(int i = 0; i < size; i++) {
				curChild = (Widget)children.elementAt(i);
				
				if(curChild != null && curChild.isOutside() == false) {
					if(layoutParams[0] == 2) {
						// In vertical mode each child is widened to the inner width, keeping its
						// x, y and height.
						curChild.setBounds(curChild.bounds[2], curChild.bounds[3], bounds[4] - bounds[8] - bounds[10], curChild.bounds[5]);
					
					} else if(layoutParams[0] == 1) {
						// Each child gets an equal slot; a child that is not auto-sized keeps its
						// width and is centered in the slot. Example: slot 30, child 20 wide moves
						// 5 to the right.
						x = bounds[8] + (layoutParams[1] + maxWidth) * i;
						int realWidth = maxWidth;
						
						if(curChild.isAutoSize() == false) {
							realWidth = curChild.bounds[4];
							x += (maxWidth - realWidth) / 2;
						}
						
						curChild.setBounds(x, curChild.bounds[3], realWidth, curChild.bounds[5]);
					}					
					
					if(curChild instanceof ContainerView) 
						((ContainerView)curChild).applyAlignment();

				}
			}
			
			break;
		case 512:
			//center children horizontally
			for(int i = 0; i < size; i++) {
				curChild = (Widget)children.elementAt(i);

				if(curChild != null && curChild.isOutside() == false) {
					containerWidth = bounds[4] - bounds[8] - bounds[10];
					// The shift is half of the free inner width, added to the child's current x.
					// Example: x 5, inner 100, width 40 gives 35.
					curChild.setLocation(curChild.bounds[2] + (containerWidth - curChild.bounds[4]) / 2, curChild.bounds[3]);

					if(curChild instanceof ContainerView)
						((ContainerView)curChild).applyAlignment();
				}
			}
			break;
		case 1024:
			//center children vertically
			for(int i = 0; i < size; i++) {
				curChild = (Widget)children.elementAt(i);

				if(curChild != null && curChild.isOutside() == false) {
					int containerHeight;
					containerHeight = bounds[5] - bounds[9] - bounds[11];
					// Same rule vertically: half of the free inner height is added to the child's
					// current y.
					int y = curChild.bounds[3] + (containerHeight - curChild.bounds[5]) / 2;
					
					curChild.setLocation(curChild.bounds[2], y);
					
					if(curChild instanceof ContainerView)
						((ContainerView)curChild).applyAlignment();
				}
			}
			break;
		default: break;
		}
		
		layoutScrollBar();
	}
	
	/**
	 * Needs a visible child before firstVisible; a positive delta moves children down by the
	 * distance between the two tops, and reaching index 0 adds the first visible child's preferred
	 * height.
	 */
	public void scrollUp() {
		//won't go less than 0
		if(firstVisible > -1 && firstVisible > 0) {
			Widget last = (Widget)children.elementAt(firstVisible - 1);
			Widget first = (Widget)children.elementAt(firstVisible);
			int diff = first.bounds[3] - last.bounds[3];
			
			if(firstVisible - 1 == 0)
				diff += first.getPreferredHeight();
			
			scrollBy(0, diff);
		}
	}
	
	/**
	 * Needs a child after lastVisible; the negative delta moves children up by the distance
	 * between the two tops, and when the next child is the final one its preferred height is
	 * subtracted too.
	 */
	public void scrollDown() {
		if(lastVisible > -1 && lastVisible + 1 < children.size()) {
			Widget last = (Widget)children.elementAt(lastVisible);
			Widget behind = (Widget)children.elementAt(lastVisible + 1);
			int diff = last.bounds[3] - behind.bounds[3];
			
			if(lastVisible + 1 == children.size() - 1)
				diff -= behind.getPreferredHeight();
			
			scrollBy(0, diff);
		}
	}

	/**
	 * Ignores min and passes max to scrollBy as the vertical delta, only while overflowing and
	 * with a scroll bar.
	 */
	public void onScroll(int min, int max) { 
		if(overflowing == false) 
			return;
		
		if(scrollBar == null) 
			return;
		
		scrollBy(0, max);
	}
	
	public void onChanged(int value) { 
		//unused by default
	}
	
	/**
	 * This container handles its keys first, then the visible, inside descendants in child order,
	 * depth first.
	 */
	public final void validateTree() {
		if(this instanceof KeyHandler)
			((KeyHandler)this).handleKeys();

		validateChildren();
	}
	
	private void validateChildren() {
		Widget widget = null;
		int size = children.size();
	 
		for(int i = 0; i < size; i++) {
			widget = (Widget)children.elementAt(i);
		
			// Hidden or outside children are skipped together with their whole subtrees.
			if(widget.isOutside() == true || widget.isVisible() == false)
				continue;
			
			if(widget instanceof KeyHandler)
				((KeyHandler)widget).handleKeys();

			if(widget instanceof ContainerView)
				((ContainerView)widget).validateChildren();

		}
	}
	
	/**
	 * Calls update() in insertion order, skipping null entries.
	 */
	private void notifyListeners() {
		UpdateListener listener;

		if(listeners == null)
			return;

		for(int i = 0; i < listeners.size(); i++) {
			listener = (UpdateListener)listeners.elementAt(i);
			
			if(listener != null)
				listener.update();
		}
	}
	
	/**
	 * Draws this container, then its subtree, and notifies its own listeners only after the whole
	 * subtree has been drawn.
	 */
	public final void repaintTree() {
		if(this instanceof Drawable)
			((Drawable)this).draw();
		
		repaintChildren();
		notifyListeners();
	}
	
	/**
	 * Each child is drawn before its own children, so parents end up beneath them; a nested
	 * container's listeners run after its subtree.
	 */
	private void repaintChildren() {
		Widget widget;
		int size = children.size();
			
		for(int i = 0; i < size; i++) {
			widget = (Widget)children.elementAt(i);
			
			if(widget.isOutside() || widget.isVisible() == false) 
				continue;
			
			if(widget instanceof Drawable)
				((Drawable)widget).draw();
			
			if(widget instanceof ContainerView) {
				((ContainerView)widget).repaintChildren();
				((ContainerView)widget).notifyListeners();
			}
		}
		
		// The scroll bar is drawn after all children, on top of them, and only while something
		// overflows.
		if(scrollBar != null) //don't draw, if there's nothing to scroll
			if(overflowing == true && scrollBar instanceof Drawable)
				((Drawable)scrollBar).draw();
	}
	
	/**
	 * Compares by identity, not equals; -1 when the widget is not a direct child.
	 */
	public final int indexOf(Widget widget) {
		Widget child;
		
		for(int i = 0; i < children.size(); i++) {
			child = (Widget)children.elementAt(i);
			
			if(child != null && (child == widget))
				return i;
			
		}
		
		return -1;
	}
	
	/**
	 * Returns null instead of throwing for an index out of range.
	 */
	public final Widget getChild(int index) {
		if(index >= 0 && index < children.size()) 
			return (Widget)children.elementAt(index);
	
		return null;
	}
	
	/**
	 * Searches direct children only and returns the first one with the id.
	 */
	public final Widget findChildById(int id) {
		Widget widget = null;
		
		if(children == null && children.size() <= 0)
			return null;

		for(int i = 0; i < children.size(); i++) {
			widget = (Widget)children.elementAt(i);
			
			if(widget != null && widget.getId() == id) 
				return widget;

		}
		
		return null;
	}
	
	/** The first widget with the id among all descendants, children before grandchildren. */
	public final Widget findTarget(int id) {
		Widget found = findChildById(id);
		
		// Direct children are checked first; then the search descends into container children in
		// order and stops at the first subtree that yields a match.
		for(int i = 0; found == null && i < children.size(); i++) {
			if(children.elementAt(i) instanceof ContainerView)
				found = ((ContainerView)children.elementAt(i)).findTarget(id);
		}
		
		return found;
	}
	
	/**
	 * Returns 0 instead of throwing when there is no children Vector.
	 */
	public final int childCount() {
		if(children == null)
			return 0;

		return children.size();
	}
	
	public final ScrollBar getScrollBar() {
		return scrollBar;
	}
	
	/**
	 * Vector.insertElementAt throws when position is outside 0 to size; nothing is laid out again,
	 * so callers must call layout afterwards.
	 */
	public final void insertChild(Widget child, int position) {
		if(child == null)
			return;

		children.insertElementAt(child, position);
		child.parent = this;
	}
	
	/**
	 * Appends and sets the parent; a null child is ignored and no layout is triggered.
	 */
	public final void addChild(Widget child) {
		if(child == null)
			return;

		children.addElement(child);
		child.parent = this;
	}
	
	/**
	 * Passing null detaches the scroll bar; otherwise it is parented to this container.
	 */
	public final void setScrollBar(ScrollBar scrollBar) {
		this.scrollBar = scrollBar;
		
		if(scrollBar != null)
			scrollBar.parent = this;
	}
	
	/**
	 * Adds items copies of the template. Text, location and state come from the arrays when they
	 * have an entry for index i; positions holds x,y pairs, so with 3 items and 4 positions the
	 * third copy keeps the template's location.
	 */
	public final void addItems(Dialog parent, Widget template, int items, int[] positions, String[] content, int[] flags) {
		if(template == null || positions == null || content == null || flags == null) 
			return;

		Widget widget;
		TextLabel label;
		WrappedTextList wtlist;

		for(int i = 0; i < items; i++) {
			widget = template.copy();
			
			if(widget instanceof TextLabel) {
				label = (TextLabel)widget;
				// Text is cleared first so copies without a content entry do not keep the
				// template's text.
				label.setText("");

				if(i < content.length)
					label.setText(content[i]);
				
			} else if(widget instanceof WrappedTextList) {
				wtlist = (WrappedTextList)widget;
				wtlist.setText("");

				if(i < content.length)
					wtlist.setText(content[i]);
				
			}
			
			if((i * 2) + 1 < positions.length)
				widget.setLocation(positions[i * 2], positions[(i * 2) + 1]);

			if(i < flags.length)
				widget.setState(flags[i]);

			// Each copy is appended, then registered with the dialog when one is given.
			addChild(widget);
		
			if(parent != null)
				parent.register(widget);
		}
	}
	
	/**
	 * The scroll bar counts as hit only while the content overflows and the bar has the requested
	 * state flag.
	 */
	private boolean hitScrollBar(int flag, int eventX, int eventY) {
		if(overflowing == false)
			return false;

		if(scrollBar == null)
			return false;

		if(scrollBar.hasState(flag) == false)
			return false;

		return Util.contains(scrollBar.bounds[6] + scrollBar.bounds[17], scrollBar.bounds[7], scrollBar.bounds[4], scrollBar.bounds[5], eventX, eventY);
	}
	
	/**
	 * Checks the scroll bar first, then this container itself when CLICKABLE, so a clickable
	 * container shadows its children; among children the first match in order wins.
	 */
	public final Widget childAt(int eventX, int eventY) {
		Widget widget = null;
		
		if(isVisible() == false)
			return null;

		if(isOutside() == true)
			return null;

		if(hitScrollBar(CLICKABLE, eventX, eventY))
			return scrollBar;

		if(hasState(CLICKABLE) == true && Util.contains(this.bounds[6], this.bounds[7], this.bounds[4], this.bounds[5], eventX, eventY))
			return this;

		Widget curWidget = null;
		int size = children.size();
		
		for(int i = 0; i < size; i++) {
			curWidget = (Widget)children.elementAt(i);
			
			if(curWidget != null) {
				if(curWidget instanceof ContainerView) {
					widget = ((ContainerView)curWidget).childAt(eventX, eventY);
				
					if(widget != null)
						return widget;

				} else if(curWidget.hasState(CLICKABLE) == true && curWidget.isVisible() == true && curWidget.isOutside() == false && Util.contains(curWidget.bounds[6], curWidget.bounds[7], curWidget.bounds[4], curWidget.bounds[5], eventX, eventY)) {
					return curWidget;

				}
			}
		}
		
		return null;
	}
	
	public final Widget findTouchable(int eventX, int eventY) {
		return findTarget(eventX, eventY, TOUCHABLE);
	}
	
	public final Widget findFocusable(int eventX, int eventY) {
		return findTarget(eventX, eventY, FOCUSABLE);
	}
	
	/**
	 * Unlike childAt, children are searched before this container, so the container is returned
	 * only when no descendant matches; leaves also need isTouchable and the flag.
	 */
	private Widget findTarget(int eventX, int eventY, int flag) {
		Widget widget = null;

		if(isVisible() == false)
			return null;

		if(isOutside() == true)
			return null;

		if(hitScrollBar(flag, eventX, eventY) == true)
			return scrollBar;

		Widget curWidget = null;
		int size = children.size();
		
		for(int i = 0; i < size; i++) {
			curWidget = (Widget)children.elementAt(i);
			
			if (curWidget != null) {
				if(curWidget instanceof ContainerView) {
					widget = ((ContainerView)curWidget).findTarget(eventX, eventY, flag);
					
					if(widget != null)
						return widget;

				} else if(curWidget.isTouchable() == true && curWidget.hasState(flag) == true && curWidget.isVisible() == true && curWidget.isOutside() == false && Util.contains(curWidget.bounds[6], curWidget.bounds[7], curWidget.bounds[4], curWidget.bounds[5], eventX, eventY)) {
					return curWidget;
				}
			}
		}
		
		if(isTouchable() == true && hasState(flag) == true && Util.contains(this.bounds[6], this.bounds[7], this.bounds[4], this.bounds[5], eventX, eventY))
			return this;
		
		return null;
	}
	
	/**
	 * x is applied as given; y is clamped so the scroll bar offset, which decreases by y, stays
	 * within 0 to maxOffset. Without a scroll bar y is used unclamped.
	 */
	public final void scrollBy(int x, int y) {
		Widget child;

		firstVisible = -1;
		this.lastVisible = -1;

		if(scrollBar != null) {
			if(scrollBar.offset - y <= scrollBar.maxOffset) {
				int oldOffset = scrollBar.offset;
				scrollBar.offset = scrollBar.offset - y;
				
				// Example: offset 10, y 30 would give -20, so offset becomes 0 and y shrinks to
				// 10.
				if(scrollBar.offset < 0) {
					scrollBar.offset = 0; 
					y = oldOffset;
				}
			
			} else {
				// Example: offset 40, maxOffset 50, y -20 would give 60, so y becomes -10 and
				// offset 50.
				y = scrollBar.offset - scrollBar.maxOffset;
				scrollBar.offset = scrollBar.maxOffset;
			}
		}
		
		int size = children.size();

		for(int i = 0; i < size; i++) {
			child = (Widget)children.elementAt(i);
			
			if(child != null) {
				child.setLocation(child.bounds[2] + x, child.bounds[3] + y);
				
				// Visibility is tested against the inner rectangle in the container's own
				// coordinates.
				boolean inside = Util.intersects(bounds[8], bounds[9], bounds[4] - bounds[8] - bounds[10], bounds[5] - bounds[9] - bounds[11], child.bounds[2], child.bounds[3], child.bounds[4], child.bounds[5]);
				
				if(inside == true) {
					child.setOutside(false);
					
					// firstVisible is the first intersecting child; lastVisible is the child
					// before the first non-intersecting one after it, or the final child when the
					// run reaches the end. Example: 5 children, 1 to 3 inside gives 1 and 3; none
					// inside leaves both -1.
					if(firstVisible == -1)
						firstVisible = i;

					if(i == size - 1 && this.lastVisible == -1)
						this.lastVisible = i;
				
				} else {
					child.setOutside(true);
					
					if(this.lastVisible == -1 && firstVisible != -1)
						this.lastVisible = i - 1;
				}
			}
		}
		
		//now update the absolute positions of all the child objects
		this.updateBounds();
	}
	
	/**
	 * Absolute positions are refreshed before layout runs.
	 */
	public final void updateAndLayout() {
		this.updateBounds();
		this.layout();
	}
	
	/**
	 * Recomputes the cached absolute positions of every descendant and of nested scroll bars,
	 * depth first; this container's own cached position is not touched here.
	 */
	public final void updateBounds() {
		Widget child;
		int size = children.size();

		for(int i = 0; i < size; i++) {
			child = (Widget)children.elementAt(i);

			if(child != null) {
				child.bounds[6] = child.getAbsX();
				child.bounds[7] = child.getAbsY();
			
				if(child instanceof ContainerView) {
					((ContainerView)child).updateBounds();
					
					ContainerView node = (ContainerView)child;
					
					if(node.scrollBar != null) {
						node.scrollBar.bounds[6] = node.scrollBar.getAbsX();
						node.scrollBar.bounds[7] = node.scrollBar.getAbsY();
					}
				}
			}
		}
	}
	
	/**
	 * Only stores the values; layout must be called for them to take effect.
	 */
	public final void setLayoutParams(int mode, int xSpacing, int ySpacing, int alignment, int extraParam1, int extraParam2) {
		layoutParams[0] = mode;
		layoutParams[1] = xSpacing;
		layoutParams[2] = ySpacing;
		layoutParams[3] = alignment;
		layoutParams[4] = extraParam1;
		layoutParams[5] = extraParam2;
	}
	
	/**
	 * After the move the descendants' absolute positions are refreshed and the scroll bar is
	 * placed again: alignment 2 puts it at width minus its min width, 1 halfway there, anything
	 * else at 0. Example: width 100, bar 8 gives 92 or 46.
	 */
	public final void setLocation(int x, int y) {
		super.setLocation(x, y);
		updateBounds();
		
		if(scrollBar == null)
			return;

		int offset = 0;
		
		switch(scrollBar.alignment) {
		case 2:
			offset = bounds[4] - scrollBar.getMinWidth();
			break;
		case 1:
			offset = (bounds[4] - scrollBar.getMinWidth()) / 2;
			break;
		default: break;
		}

		scrollBar.setLocation(offset, 0);
	}

	//scrolls back to the start of the children list, then brings the given child into view
	public final void scrollToChild(Widget child) {
		// Does nothing unless there is something to scroll; the offset is reset directly, without
		// moving children, before adjustScroll computes the delta.
		if (scrollBar != null && scrollBar.maxOffset > 0) {
			scrollBar.offset = 0;
			
			if(children.size() <= 0)
				return;

			adjustScroll((Widget)children.elementAt(0), child);
		}
	}
	
	//scrolls the container so that the focus child comes into view
	public final void adjustScroll(Widget firstChild, Widget focusChild) {
		// Returns early when the focus child is the first child or null, and when it is inside and
		// does not straddle the inner top or inner bottom edge.
		if(firstChild == focusChild)
			return;

		if(focusChild == null)
			return;

		try {
			int innerTop = bounds[9];
			int innerBottom = bounds[5] - bounds[11];
			boolean spanning = (focusChild.bounds[3] < innerTop && focusChild.bounds[3] + focusChild.bounds[5] > innerTop);
		
			if(spanning == false && focusChild.bounds[3] < innerBottom && focusChild.bounds[3] + focusChild.bounds[5] > innerBottom)
				spanning = true;

			if(focusChild.isOutside() == false && spanning == false)
				return;

			int diff = 0;

			// Relies on firstVisible and lastVisible being valid indices; any exception, such as
			// from a value of -1, is caught below and no scroll happens.
			Widget first = (Widget)children.elementAt(firstVisible);
			Widget last = (Widget)children.elementAt(lastVisible);
			
			//if first (at 0), we can simply go to the top or to the top of the first visible item (or if it's the last, to its bottom)
			if(children.elementAt(0) == focusChild) {
				if(scrollBar != null)
					diff = scrollBar.offset;

			} else if(focusChild == children.elementAt(children.size() - 1)) {
				// The last child's bottom is aligned with the lower of the last visible child's
				// bottom and the inner bottom. Example: inner bottom 190, last visible bottom 200,
				// focus bottom 260 gives a delta of -70.
				int containerBottom = last.bounds[3] + last.bounds[5];
				containerBottom = (containerBottom > innerBottom) ? innerBottom : containerBottom;
				diff = containerBottom - (focusChild.bounds[3] + focusChild.bounds[5]);
			
			//other items try to place as much of themselves to the view as possible
			} else if(focusChild.bounds[3] < firstChild.bounds[3]) {
				//item is above the first child
				if(firstChild.isOutside() == true) {
					if(focusChild.bounds[3] < firstChild.bounds[3])
						diff = (first.bounds[3] + first.bounds[5]) - focusChild.bounds[3];
				
				} else {
					// A focus child straddling the top edge moves down to the inner top; otherwise
					// it moves to the first visible child's top, but not above the inner top.
					if(spanning == true) //with container where focus child is on top
						diff = innerTop - focusChild.bounds[3];
					else
						diff = Math.max(first.bounds[3], innerTop) - focusChild.bounds[3];
					
				}
			
			} else {
				if(firstChild.isOutside() == true) {
					if(focusChild.bounds[3] > firstChild.bounds[3])
						diff = -firstChild.bounds[3] + first.bounds[3];
					
				} else {
					// A focus child straddling the bottom edge moves its bottom up to the inner
					// bottom; otherwise its bottom is aligned as for the last child.
					if(spanning == true)
						diff = innerBottom - (focusChild.bounds[3] + focusChild.bounds[5]);
					else {
						int containerBottom = last.bounds[3] + last.bounds[5];
						containerBottom = (containerBottom > innerBottom) ? innerBottom : containerBottom;
						diff = containerBottom - (focusChild.bounds[3] + focusChild.bounds[5]);
					}
				}
			}
	
			// scrollBy clamps the delta to the scroll bar's range and recomputes the visible
			// indices.
			scrollBy(0, diff);
 
		} catch(Exception e) {
			//ignore errors
		}
	}
	
	/**
	 * After resizing, the descendants' absolute positions are refreshed and the scroll bar is
	 * resized to the new height.
	 */
	public void setBounds(int x, int y, int width, int height) {
		super.setBounds(x, y, width, height);
		updateBounds();
		layoutScrollBar();
	}
	
	/**
	 * The bar takes its min width and the container's full height, placed horizontally by
	 * alignment as in setLocation.
	 */
	private void layoutScrollBar() {
		if(scrollBar == null)
			return;
		
		int offset = 0;
		
		switch(scrollBar.alignment) {
		case 2: 
			offset = bounds[4] - scrollBar.getMinWidth(); 
			break;
		case 1:
			offset = (bounds[4] - scrollBar.getMinWidth()) / 2;
			break;
		default: break;
		}
		
		scrollBar.setBounds(offset, 0, scrollBar.getMinWidth(), bounds[5]); 		
	}
	
	public final void setCollapsed(boolean mode) {
		//the argument is ignored, the flag is always set
		collapsed = true;
	}
	
	public final boolean isCollapsed() {
		return collapsed;
	}
	
	public final void setSelected(boolean mode) {
		//the argument is ignored, the flag is always set
		selected = true;
	}
	
	//visits the container, and its children, looking for "selected" containers;
	public final ContainerView findSelected(boolean searchSelected, int defaultChildFlag) {
		// This container is checked before its children; true searches for the selected flag,
		// false for collapsed containers with the given state. The tree is searched in preorder,
		// hidden children and their subtrees are skipped, and null means no match.
		int size;
		ContainerView box;

		if(this instanceof ContainerView) {
			box = this;
		
			if(searchSelected) {
				if(box.selected)
					return box;
				
			} else {
				if(box.collapsed && box.hasState(defaultChildFlag))
					return box;
			}
		}
		
		size = children.size();
		ContainerView foundBox;
		Widget item;

		for(int i = 0; i < size; i++) {
			item = (Widget)children.elementAt(i);
			
			if(item != null && item.isVisible() == true) {
				if(item instanceof ContainerView) {
					box = (ContainerView)item;
					
					if(searchSelected) {
						if(box.selected)
							return box;
						
					} else {
						if(box.collapsed && box.hasState(defaultChildFlag))
							return box;
					}
					
					foundBox = box.findSelected(searchSelected, defaultChildFlag);
					
					if(foundBox != null)
						return foundBox;
				}
			}
		}
	
		return null;
	}
	
	/**
	 * The clone is a plain ContainerView; widget state is copied by copyWidgetTo and container
	 * state by copyInto.
	 */
	public Widget copy() {
		int[] bounds = getBoundsCopy();
		ContainerView clone = new ContainerView(bounds);
		super.copyWidgetTo(clone);
		copyInto(clone);
		
		return clone;
	}
	
	/**
	 * Children and scroll bar are copied through their own copy() and attached with addChild and
	 * setScrollBar, so they are parented to the clone; the selected flag and listeners are not
	 * carried over.
	 */
	protected final void copyInto(ContainerView clone) {
		clone.firstVisible = firstVisible;
		clone.lastVisible = lastVisible;

		if(scrollBar != null)
			clone.setScrollBar((ScrollBar)scrollBar.copy());

		clone.reverse = reverse;
		
		clone.layoutParams = Util.copyArray(layoutParams);
		clone.overflowing = overflowing;
		clone.collapsed = collapsed;
		
		int size = children.size();
		Widget child;

		for(int i = 0; i < size; i++) {
			child = (Widget)children.elementAt(i);
			clone.addChild(child.copy());
		}
	}
}
