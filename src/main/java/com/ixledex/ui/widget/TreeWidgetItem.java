/*
 * Represents one Tree node as a row plus a child panel holding one TreeWidgetItem per child,
 * forming the hierarchy TreeWidget walks. refreshChilds rebuilds the children from the model,
 * pairs each new child with an old one holding an equal value and copies its selection and
 * expansion through syncWith, then deselects old children left unpaired. Mouse presses become
 * selection changes through TreeWidget.setSelected, selectInterval and unselectAll, and mouse
 * events are forwarded to TreeWidget.fireOnNodeMouseEvent.
 */
package com.ixledex.ui.widget;

import com.ixledex.io.event.ActionEvent;
import com.ixledex.io.event.MouseEvent;
import com.ixledex.util.Array;
import com.ixledex.util.Tree;

import java.util.Objects;

class TreeWidgetItem extends TreeItem
{
  // +-------------------------------+-------------------------------+
  // | Variables                                                     |
  // +-------------------------------+-------------------------------+

  // internals
  // ---------
  private final TreeWidget treeWidget;
  /**
   * Holds only TreeWidgetItem children, which getChild relies on when it casts.
   */
  protected final Panel childPanel;

  // +-------------------------------+-------------------------------+
  // | Implementation                                                |
  // +-------------------------------+-------------------------------+

  public TreeWidgetItem(TreeWidget e, Tree item)
  {
    super(item);

    this.treeWidget = e;
    childPanel = new Panel();
    childPanel.setLayout(new GridLayout());
    // The indent is read once, so a later setInsetDecal does not reach items already built.
    childPanel.setInsets(0, treeWidget.getInsetDecal(), 0, 0);
    // Hidden until setExpanded(true) shows it.
    childPanel.setVisible(false);
    childPanel.getConstraint().gridY = -1;
    add(childPanel);
  }

  /**
   * Copies the selection and expansion state of a previous item onto this one,
   * recursively for children holding equal values.
   */
  private final void syncWith(TreeWidgetItem ref)
  {
    // Silent, so expandToSelection does not expand during a refresh; keepAnchorIndex is false, so
    // a selected ref moves the widget's anchor to this item.
    treeWidget.setSelected(this, ref.isSelected(), true, false);
    setExpanded(ref.isExpanded());

    int count = childPanel.getNumWidgets();
    for(int i=0; i<count; i++)
    {
      TreeWidgetItem self = getChild(i);

      TreeWidgetItem union = null;
      int otherCount = ref.childPanel.getNumWidgets();
      for(int j=0; j<otherCount; j++)
      {
        TreeWidgetItem other = ref.getChild(j);
        // Children are paired by value with the first equal one in ref.
        if(Objects.equals(other.tree.get(), self.tree.get()))
        {
          union = other;
          break;
        }
      }

      if(union != null)
        self.syncWith(union);
    }
  }

  /**
   * Unselects this item and all of its descendants;
   * returns whether any selection changed.
   */
  private final boolean buildNotifyEventIndexMap()
  {
    boolean changed = true;
    // Silent with the anchor kept, so dropping removed items neither expands nor moves the anchor,
    // while numSelected still drops by one each.
    if(isSelected())
      treeWidget.setSelected(this, false, true, true);
    else
      changed = false;

    int count = childPanel.getNumWidgets();
    // Every descendant is visited, selected or not.
    for(int i=0; i<count; i++)
      changed |= getChild(i).buildNotifyEventIndexMap();

    return changed;
  }

  public final int getChildCount()
  {
    return childPanel.getNumWidgets();
  }

  public final TreeWidgetItem getChild(int index)
  {
    return (TreeWidgetItem)childPanel.getWidget(index);
  }

  @Override
  public final void actionPerformed(ActionEvent e)
  {

  }

  @Override
  protected final String getThumbnailStyle()
  {
    String style = null;
    // treeWidget is null until the TreeItem constructor returns, so calls during it use the
    // default style; a null style from the provider also falls back.
    if(treeWidget != null && treeWidget.getRendererDataProvider() != null)
      style = treeWidget.getRendererDataProvider().getThumbnailStyle(tree, isExpandable(), isExpanded());

    return style != null ? style : super.getThumbnailStyle();
  }

  @Override
  public final boolean mouseClicked(MouseEvent e)
  {
    boolean consumed = super.mouseClicked(e);
    // The listener result is ignored; only the base handler decides consumption.
    treeWidget.fireOnNodeMouseEvent(e, tree, rowPanel);
    return consumed;
  }

  @Override
  public void mouseEntered(MouseEvent e)
  {
    super.mouseEntered(e);
    treeWidget.fireOnNodeMouseEvent(e, tree, rowPanel);
  }

  @Override
  public void mouseExited(MouseEvent e)
  {
    super.mouseExited(e);
    treeWidget.fireOnNodeMouseEvent(e, tree, rowPanel);
  }

  @Override
  public final boolean mousePressed(MouseEvent e)
  {
    if(e.getButton() == 1)
    {
      // Ctrl toggles, Shift selects a range, a plain press replaces the selection; both modifiers
      // are ignored in single selection mode, and Shift wins when both are held.
      boolean adding = !treeWidget.isSingleSelection() && e.isControlDown();
      boolean range = !treeWidget.isSingleSelection() && e.isShiftDown();

      // deselect all before adding an element
      boolean changed = false;
      if(!adding && !range)
        changed |= treeWidget.unselectAll(treeWidget.root);

      TreeWidgetItem lastSelected = treeWidget.lastSelected;
      // With no anchor, as after unselectAll, Shift just selects this item and keeps the rest.
      if(range && lastSelected != null)
      {
        changed |= treeWidget.unselectAll(treeWidget.root);
        changed |= treeWidget.selectInterval(lastSelected, this);
      }
      else
        changed |= treeWidget.setSelected(this, !(!range && adding && isSelected()), false, false);

      if(changed)
        treeWidget.fireSelectionChanged();
    }

    // The non-short-circuit | makes both the base handler and the listeners run.
    return super.mousePressed(e) | treeWidget.fireOnNodeMouseEvent(e, tree, rowPanel);
  }

  @Override
  public final boolean mouseReleased(MouseEvent e)
  {
    return super.mouseReleased(e) | treeWidget.fireOnNodeMouseEvent(e, tree, rowPanel);
  }

  /**
   * Refresh tree items.
   */
  protected final boolean refreshChilds()
  {
    // pull all childs into a list
    Array oldChilds = new Array();
    // Old children are detached first so the panel holds only the new ones.
    while(childPanel.getNumWidgets() > 0)
      oldChilds.add((TreeWidgetItem)childPanel.remove(0));

    // create the new items and restore the state of matching old ones
    boolean changed = false;
    for(int i=0; i<tree.getNumChilds(); i++)
    {
      Tree otherChild = tree.getChild(i);
      TreeWidgetItem child = new TreeWidgetItem(treeWidget, otherChild);
      // gridY is minus the current child count, so children get 0, -1, -2 and so on in model
      // order.
      child.getConstraint().gridY = -childPanel.getNumWidgets();
      childPanel.add(child);

      TreeWidgetItem union = null;
      for(int j=0, S=oldChilds.size(); j<S; j++)
      {
        TreeWidgetItem oldChild = (TreeWidgetItem)oldChilds.get(j);
        if(Objects.equals(oldChild.tree.get(), otherChild.get()))
        {
          union = oldChild;
          // Removing the match lets duplicate values pair with old children one by one, in order.
          oldChilds.remove(j);
          break;
        }
      }

      // The new child's subtree is built before syncWith so there are grandchildren to copy state
      // onto.
      changed |= child.refreshChilds();
      if(union != null)
        child.syncWith(union);
    }

    // unselect all remaining items no more used
    for(int i=0, S=oldChilds.size(); i<S; i++)
      changed |= ((TreeWidgetItem)oldChilds.get(i)).buildNotifyEventIndexMap();

    updateStyles();
    // True only when a selected old item somewhere below lost its match and was deselected;
    // selection copied by syncWith does not count.
    return changed;
  }

  @Override
  protected final void setExpanded(boolean expanded)
  {
    super.setExpanded(expanded);
    // Child rows are shown or hidden with the expanded state.
    childPanel.setVisible(expanded);
    updateStyles();
  }

  @Override
  public final String toString()
  {
    if(treeWidget != null && treeWidget.getRendererDataProvider() != null)
      return treeWidget.getRendererDataProvider().getDisplayText(tree.get());
    return super.toString();
  }
}
