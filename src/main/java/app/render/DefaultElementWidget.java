package app.render;

import com.ixledex.ui.Theme;
import com.ixledex.ui.widget.List;
import com.ixledex.ui.widget.ListElementLabel;
import com.ixledex.ui.widget.Widget;

/**
 * Default element widget of a List: a label per element, styled after its state with the
 * theme's list label styles.
 */
public final class DefaultElementWidget extends ListElementLabel {

	@Override
	public Widget createWidgetFromElement(List list, int index, Object element) {
		final Widget w = super.createWidgetFromElement(list, index, element);
		w.setStyle(Theme.styleLabelList);
		return w;
	}

	@Override
	public void updateElementWidgetState(List list, int index, List.ElementState state) {
		final Widget w = list.getWidget(index);
		if (w != null) {
			w.setStyle(state == List.ElementState.selected ? Theme.styleLabelListSelected
				: state == List.ElementState.preSelected ? Theme.styleLabelListPreSelected : Theme.styleLabelList);
		}
	}
}
