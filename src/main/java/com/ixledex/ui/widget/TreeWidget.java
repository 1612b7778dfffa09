/*
 * Shows a Tree model as a panel of nested TreeWidgetItem rows and keeps a selection over them. set
 * builds the item hierarchy from a root Tree, and update rebuilds it while carrying selection and
 * expansion over by value. Mouse presses in TreeWidgetItem, arrow keys and the select methods all
 * change selection through setSelected, which keeps numSelected, lastSelected and
 * selectionAnchorIndex in step. fireSelectionChanged then calls the onSelectionChanged hook and
 * each TreeListener. Lookups either compare Tree instances by identity (findNode) or compare held
 * values with Objects.equals (findItemByValue).
 */
package com.ixledex.ui.widget;

import com.ixledex.io.event.KeyEvent;
import com.ixledex.io.event.MouseEvent;
import com.ixledex.io.log.Log;
import com.ixledex.ui.UI;
import com.ixledex.util.Array;
import com.ixledex.util.Iterables;
import com.ixledex.util.Tree;

import java.util.HashSet;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicInteger;

public class TreeWidget extends Panel implements IScrollable
{
  // +-------------------------------+-------------------------------+
  // | Variables                                                     |
  // +-------------------------------+-------------------------------+

  // beans
  // -----
  private final Array listeners = new Array();

  private boolean rootVisible = false;
  private int insetDecal = 10;
  /**
   * When true, every non-silent selection also expands the path to the selected node through
   * expandTo.
   */
  private boolean expandToSelection;
  private boolean singleSelection = false;
  private TreeRendererDataProvider rendererDataProvider;
  /**
   * Running count of selected items, adjusted by setSelected and rebuilt with countSelected after
   * set and update.
   */
  private final AtomicInteger numSelected = new AtomicInteger(0);

  // internals
  // ---------
  private int selectionAnchorIndex;
  /**
   * Item for the root Tree; null until set is first called.
   */
  protected TreeWidgetItem root;
  /**
   * Anchor of keyboard range selection; selectionAnchorIndex is the signed row offset of the
   * moving end from it, reset to 0 whenever setSelected picks a new anchor.
   */
  protected TreeWidgetItem lastSelected;

  // +-------------------------------+-------------------------------+
  // | Implementation                                                |
  // +-------------------------------+-------------------------------+

  public TreeWidget()
  {
    setStyle("tree-default");
    setLayout(new GridLayout());
  }

  /**
   * Count the number of selected items.
   */
  @Deprecated
  private final int countSelected(TreeWidgetItem node)
  {
    // Walks the whole subtree, hidden and collapsed items included, so the result can rebuild
    // numSelected from scratch.
    int n = 0;
    if(node.isSelected())
      n = 1;

    for(int i=0; i<node.getChildCount(); i++)
      n += countSelected(node.getChild(i));

    return n;
  }

  /**
   * Selects the visible nodes from 'one' to 'two' in display order;
   * 'state' counts how many of both end nodes have been met so far.
   */
  private final int selectRange(TreeWidgetItem node, TreeWidgetItem one, TreeWidgetItem two, int state)
  {
    // Hidden subtrees are skipped entirely and do not advance state.
    if(!node.isVisibleHerited())
      return state;

    // Between the two ends exactly one of them has been met, so state is 1. Example: one at row 2
    // and two at row 5 selects rows 2 to 5, in either argument order; when one == two, state jumps
    // to 2 at that node and only it is selected.
    boolean select = state > 0 && state < 2;
    if(node == one)
    {
      state++;
      select = true;
    }
    if(node == two)
    {
      state++;
      select = true;
    }
    if(select)
      setSelected(node, true, false, true);
    for(int i=0; i<node.getChildCount(); i++)
      state = selectRange(node.getChild(i), one, two, state);
    return state;
  }

  /**
   * Returns the visible item located 'offset' rows away from the given node, or null.
   */
  private final TreeWidgetItem getItemByOffset(TreeWidgetItem node, int offset)
  {
    TreeWidgetItem item = null;
    Array list = new Array();
    // The visible list is rebuilt on each call, so each arrow key step walks the whole visible
    // tree.
    collectVisibleItems(root, list);
    int pos = list.indexOf(node);
    if(pos >= 0)
    {
      pos += offset;
      // Offsets past the first or last visible row yield null, which onKeyPressed treats as not
      // handled.
      if(pos >= 0 && pos < list.size())
        item = (TreeWidgetItem)list.get(pos);
    }
    return item;
  }

  private final TreeWidgetItem findItemByValue(TreeWidgetItem node, Object value)
  {
    if(node == null)
      return null;

    // Values are compared with Objects.equals, so a null value matches the first node holding
    // null; the search is pre-order and returns the first match.
    if(!Objects.equals(node.tree.get(), value))
    {
      for(int i=0; i<node.getChildCount(); i++)
      {
        TreeWidgetItem item = findItemByValue(node.getChild(i), value);
        if(item != null)
          return item;
      }
      return null; // not found
    }
    return node;
  }

  /**
   * Applies the root visibility to the root row and its child panel.
   */
  private final void buildNotifyEventIndexMap()
  {
    if(root == null)
      return;

    root.rowPanel.setVisible(rootVisible);
    // With the root row hidden, its children are not indented by insetDecal, and the child panel
    // is shown even if the root is collapsed, so top-level items stay visible.
    root.childPanel.setInsets(0, rootVisible ? getInsetDecal() : 0, 0, 0);
    root.childPanel.setVisible(true);
  }

  private final void setExpandedAtDepth(TreeWidgetItem node, int depth, int requestedDepth, boolean expand)
  {
    // The root is entered at depth -1, so requestedDepth 0 targets its direct children; recursion
    // stops at the requested depth, so deeper nodes are untouched.
    if(depth == requestedDepth)
      node.setExpanded(expand);
    else
    {
      for(int i=0; i<node.getChildCount(); i++)
        setExpandedAtDepth(node.getChild(i), depth+1, requestedDepth, expand);
    }
  }

  /**
   * Collect all visible tree items in the list.
   */
  private final void collectVisibleItems(TreeWidgetItem start, Array list)
  {
    if(!start.isVisibleHerited())
      return;

    // A hidden root is left out, so row offsets in getItemByOffset count only displayed rows.
    if(start != root || isRootVisible())
      list.add(start);

    for(int i=0; i<start.getChildCount(); i++)
      collectVisibleItems(start.getChild(i), list);
  }

  /**
   * Expands every item that is selected or has a selected descendant.
   */
  private boolean expandSelectedAncestors(TreeWidgetItem item)
  {
    // Post-order: children are handled first, and a selected item is itself expanded too, so its
    // own children show.
    boolean childSelected = item.isSelected();
    for(int i=0; i<item.getChildCount(); i++)
      childSelected |= expandSelectedAncestors(item.getChild(i));
    if(childSelected)
      item.setExpanded(true);
    return childSelected;
  }

  private final void collectSelectedItems(TreeWidgetItem item, Array list)
  {
    // The Tree models are collected, not the widget items, in pre-order.
    if(item.isSelected())
      list.add(item.tree);

    for(int i=0; i<item.getChildCount(); i++)
      collectSelectedItems(item.getChild(i), list);
  }

  public final void addTreeListener(TreeListener listener)
  {
    listeners.add(listener);
  }

  public final void expandTo(Tree tree)
  {
    // Each element of the path except the last is expanded; a null path changes nothing.
    Array path = tree.getPathTo(root.tree);
    if(path != null)
    {
      int count = path.size();
      for(int i=0; i<count-1; i++)
        setExpanded((Tree)path.get(i), true);
    }
  }

  public final void expandToSelection()
  {
    // Selection itself is neither changed nor reported here.
    expandSelectedAncestors(root);
  }

  protected final TreeWidgetItem findNode(TreeWidgetItem node, Tree item)
  {
    if(node == null)
      return null;

    // Identity comparison, unlike findItemByValue: a different Tree instance holding an equal
    // value does not match.
    if(node.tree != item)
    {
      for(int i=0; i<node.getChildCount(); i++)
      {
        TreeWidgetItem child = findNode(node.getChild(i), item);
        if(child != null)
          return child;
      }
      return null; // not found
    }
    return node;
  }

  public final Tree findNode(Object item)
  {
    TreeWidgetItem node = findItemByValue(root, item);
    return node != null ? node.tree : null;
  }

  public final Array findNodes(Array values)
  {
    Array result = new Array();
    for(Object value : values)
    {
      TreeWidgetItem node = findItemByValue(root, value);
      // Values with no matching node are dropped, and a Tree matched twice is added once, keeping
      // first-seen order.
      if(node != null && !result.contains(node.tree))
        result.add(node.tree);
    }
    return result;
  }

  protected final boolean fireOnNodeMouseEvent(MouseEvent e, Tree item, Widget widget)
  {
    boolean consumed = false;

    if(isVisibleAndEnabledHerited())
    {
      // The subclass hook runs first; the event counts as consumed if it or any listener reports
      // so, and a throwing listener is logged without stopping the rest.
      consumed = onNodeMouseEvent(e, item, widget);
      for(int i=0; i<listeners.size(); i++)
      {
        TreeListener listener = (TreeListener)listeners.get(i);
        try
        {
          consumed |= listener.onNodeMouseEvent(e, item, widget);
        }
        catch(Throwable t)
        {
          Log.printStack(t);
        }
      }
    }

    return consumed;
  }

  protected final void fireSelectionChanged()
  {
    // When isEnabledHerited is false, neither the hook nor any listener hears about the change.
    if(!isEnabledHerited())
      return;

    onSelectionChanged();
    for(int i=0; i<listeners.size(); i++)
    {
      TreeListener listener = (TreeListener)listeners.get(i);
      try
      {
        listener.onSelectionChanged();
      }
      catch(Throwable t)
      {
        Log.printStack(t);
      }
    }
  }

  public final int getInsetDecal()
  {
    return insetDecal;
  }

  public final int getNumSelected()
  {
    return numSelected.get();
  }

  public final TreeRendererDataProvider getRendererDataProvider()
  {
    return rendererDataProvider;
  }

  public Array getSelection()
  {
    Array list = new Array();
    collectSelectedItems(root, list);
    return list;
  }

  public Iterable getSelectionElements()
  {
    // Maps each selected Tree to the value it holds.
    return Iterables.map(getSelection(), tree -> ((Tree)tree).get());
  }

  @Override
  public final int getStepForHorizontalScrolling()
  {
    return -1;
  }

  @Override
  public final int getStepForVerticalScrolling()
  {
    // The height of the root's first child row serves as the vertical step; -1 is returned when
    // there is no root.
    return root != null && root.getChild(0) != null ? root.getChild(0).getItemHeight() : -1;
  }

  public final boolean isExpandToSelection()
  {
    return expandToSelection;
  }

  public final boolean isExpanded(Tree item)
  {
    // Identity lookup; a Tree with no item here reports false.
    TreeWidgetItem node = findNode(root, item);
    return node == null ? false : node.isExpanded();
  }

  public final boolean isRootVisible()
  {
    return rootVisible;
  }

  public final boolean isSingleSelection()
  {
    return singleSelection;
  }

  @Override
  protected boolean onKeyPressed(UI ui, KeyEvent e)
  {
    // The parent handler always runs; its answer is returned only for keys this tree does not
    // handle.
    boolean dontCare = super.onKeyPressed(ui, e);

    boolean consumed = true;
    boolean changed = false;
    TreeWidgetItem selection = this.lastSelected;
    int numSelected = this.numSelected.get();
    // Shift extends the selection only in multi-selection mode; otherwise the arrow keys move it.
    boolean multiSelection = !singleSelection && e.isShiftDown();

    switch(e.getKeyCode())
    {
    case 38: // up
      if(selection != null)
      {
        if(multiSelection)
        {
          // selection is the anchor, since selectInterval keeps lastSelected at its first
          // argument, so the moving end sits selectionAnchorIndex rows away. Example: anchor at
          // row 5 with index 0, Shift+Up selects rows 4 to 5 and sets the index to -1; another
          // press selects rows 3 to 5.
          TreeWidgetItem item = getItemByOffset(selection, selectionAnchorIndex-1);
          if(item != null)
          {
            // The non-short-circuit | makes both the clearing and the new selection run.
            changed = unselectAll(root) | selectInterval(selection, item);
            selectionAnchorIndex--;
          }
          else
            consumed = dontCare;
        }
        else
        {
          TreeWidgetItem item = getItemByOffset(selection, -1);
          if(item != null)
          {
            // keepAnchorIndex false moves lastSelected to the new row and resets the anchor index;
            // silent false lets expandToSelection expand to it.
            changed = unselectAll(root) | setSelected(item, true, true, false);
          }
          else
            consumed = dontCare;
        }
      }
      else
        consumed = dontCare;
      break;

    case 40: // down
      if(selection != null)
      {
        if(multiSelection)
        {
          // Mirror of the Up case: anchor at row 5 with index 0 selects rows 5 to 6 and sets the
          // index to 1.
          TreeWidgetItem item = getItemByOffset(selection, selectionAnchorIndex+1);
          if(item != null)
          {
            changed = unselectAll(root) | selectInterval(selection, item);
            selectionAnchorIndex++;
          }
          else
            consumed = dontCare;
        }
        else
        {
          TreeWidgetItem item = getItemByOffset(selection, 1);
          if(item != null)
          {
            changed = unselectAll(root) | setSelected(item, true, true, false);
          }
          else
            consumed = dontCare;
        }
      }
      else
        consumed = dontCare;
      break;

    case 39: // right
      // Expand and collapse apply only when exactly one item was selected at key press time.
      if(selection != null && numSelected == 1)
        selection.setExpanded(true);
      else
        consumed = dontCare;
      break;

    case 37: // left
      if(selection != null && numSelected == 1)
        selection.setExpanded(false);
      else
        consumed = dontCare;
      break;

    default:
      consumed = dontCare;
      break;
    }

    if(changed)
      fireSelectionChanged();

    return consumed;
  }

  protected boolean onNodeMouseEvent(MouseEvent e, Tree item, Widget widget)
  {
    return false;
  }

  protected void onShowPopup(int mouseX, int mouseY)
  {

  }

  protected void onSelectionChanged()
  { }

  public final boolean removeTreeListener(TreeListener listener)
  {
    return listeners.remove(listener);
  }

  public final void select(Tree node, boolean addToCurrentSelection)
  {
    Array also = new Array(1);
    also.add(node);
    select(also, addToCurrentSelection);
  }

  /**
   * Selects the given nodes; when 'addToCurrentSelection' is true (always in
   * single selection mode) the previous selection is cleared first.
   */
  public final void select(Iterable nodes, boolean addToCurrentSelection)
  {
    if(singleSelection)
      addToCurrentSelection = true;

    // select nodes
    HashSet<TreeWidgetItem> selection = new HashSet<TreeWidgetItem>();

    for(Object item : nodes)
    {
      // Nodes are matched by Tree identity and unknown ones skipped; elements must be Tree
      // instances or the cast fails.
      TreeWidgetItem node = findNode(root, (Tree)item);
      if(node == null)
        continue;

      selection.add(node);

      // Only the first found node is kept in single selection mode.
      if(singleSelection)
        break;
    }

    // quick check
    if(addToCurrentSelection)
    {
      boolean optimized = true;
      for(TreeWidgetItem node : selection)
      {
        if(!node.isSelected())
        {
          optimized = false;
          break;
        }
      }
      // When the requested nodes are exactly the current selection, nothing is cleared or fired.
      if(optimized && selection.size() == getNumSelected())
        return; // already this selection
    }

    // change selection
    boolean changed;
    if(addToCurrentSelection)
      changed = unselectAll(root);
    else
      changed = false;

    // HashSet order is unspecified and each call with keepAnchorIndex false moves lastSelected, so
    // the anchor ends on whichever node the set yields last.
    for(TreeWidgetItem node : selection)
      changed |= setSelected(node, true, false, false);
    if(changed)
      fireSelectionChanged();
  }

  protected final boolean selectInterval(TreeWidgetItem one, TreeWidgetItem two)
  {
    // Range selection is refused in single selection mode.
    if(singleSelection)
      throw new IllegalStateException();

    // The first end becomes the anchor, so later Shift extensions keep pivoting on it.
    lastSelected = one;
    selectRange(root, one, two, 0);
    // Always true, even when every node in the range was already selected.
    return true;
  }

  public synchronized final void set(Tree item)
  {
    // cleanup
    if(root != null)
      unselectAll();
    // The old selection is cleared first, firing a change if anything was selected, so numSelected
    // starts from 0 for the new items.
    root = new TreeWidgetItem(this, item);
    // Builds the whole item hierarchy below the root recursively; with no old children there is no
    // state to carry over.
    root.refreshChilds();

    // Only checked when assertions are enabled.
    assert(getNumSelected() == 0);
    removeAll();
    add(root);

    // refresh
    numSelected.set(countSelected(root));
    // Reapplies root visibility to the freshly built root row.
    buildNotifyEventIndexMap();
  }

  public final void setExpandToSelection(boolean value)
  {
    expandToSelection = value;
  }

  public final void setExpanded(int depth, boolean expand)
  {
    // A negative depth or a missing root does nothing.
    if(root != null && depth >= 0)
      setExpandedAtDepth(root, -1, depth, expand);
  }

  public final boolean setExpanded(Tree node, boolean expand)
  {
    // Identity lookup; returns false when the Tree has no item.
    TreeWidgetItem item = findNode(root, node);
    if(item != null)
    {
      item.setExpanded(expand);
      return true;
    }
    return false;
  }

  public final void setInsetDecal(int insetDecal)
  {
    this.insetDecal = insetDecal;
  }

  public final void setRendererDataProvider(TreeRendererDataProvider rendererDataProvider)
  {
    this.rendererDataProvider = rendererDataProvider;
  }

  public final void setRootVisible(boolean rootVisible)
  {
    // Layout is reapplied only on an actual change.
    if(this.rootVisible != rootVisible)
    {
      this.rootVisible = rootVisible;
      buildNotifyEventIndexMap();
    }
  }

  /**
   * Changes the selection state of a node and returns whether it changed.
   */
  protected final boolean setSelected(TreeWidgetItem node, boolean selected, boolean silent, boolean keepAnchorIndex)
  {
    // manage anchor
    if((singleSelection || !keepAnchorIndex) && selected)
    {
      // This runs before the early return, so re-selecting an already selected node still moves
      // the anchor; deselection never touches it.
      lastSelected = node;
      selectionAnchorIndex = 0;
    }

    // update state
    if(node.isSelected() == selected)
      return false;

    node.setSelected(selected);
    // Only real state changes reach here, so the count moves by exactly one per changed item.
    numSelected.addAndGet(selected ? 1 : -1);

    // Silent calls, such as those from syncWith, skip expandTo.
    if(selected && !silent && expandToSelection)
      expandTo(node.tree);

    return true;
  }

  public final void setSingleSelection(boolean singleSelection)
  {
    this.singleSelection = singleSelection;
  }

  public final void unselectAll()
  {
    // Listeners hear about it only if at least one item was selected.
    if(unselectAll(root))
      fireSelectionChanged();
  }

  protected final boolean unselectAll(TreeWidgetItem tree)
  {
    boolean changed = false;
    // With lastSelected cleared, a following Shift-click has no anchor and selects just the
    // clicked item.
    lastSelected = null;
    changed |= setSelected(tree, false, false, false);
    for(int i=0; i<tree.getChildCount(); i++)
      changed |= unselectAll(tree.getChild(i));
    return changed;
  }

  public final synchronized void update()
  {
    // Rebuilds the whole hierarchy, keeping selection and expansion of children whose values still
    // match; root must already be set.
    boolean changed = root.refreshChilds();
    // The count drifts during refreshChilds, so it is rebuilt from the items here.
    numSelected.set(countSelected(root));
    if(changed)
      fireSelectionChanged();
  }

  public final synchronized boolean update(Tree item)
  {
    // The node is found by value, so a fresh Tree instance holding an equal value still refreshes
    // the displayed one; only its subtree is rebuilt but the whole tree is recounted.
    TreeWidgetItem node = findItemByValue(root, item.get());
    boolean found = node != null;
    if(found)
    {
      boolean changed = node.refreshChilds();
      numSelected.set(countSelected(root));
      if(changed)
        fireSelectionChanged();
    }
    return found;
  }
}
