package dravetro.guifx.view;

import javafx.beans.value.ObservableValue;
import javafx.scene.control.TreeItem;

import dravetro.data.LDIData;

/**
 * A tab of the window: told about the workspace selection, changed items, its tab and the context.
 */
public interface LDIView {

	/**
	 * The context (colours, sources, settings) was changed.
	 */
	public void contextChanged();

	/**
	 * The item was changed, reloaded or rebuilt.
	 */
	public void invalidateItem(TreeItem<LDIData> invalid);

	/**
	 * The view's tab was selected (true) or left (false).
	 */
	public void onTabSelection(boolean state);

	/**
	 * The workspace selection changed; <code>active</code> tells whether the view's tab is selected.
	 */
	public void selUpdated(ObservableValue<? extends TreeItem<LDIData>> obs, TreeItem<LDIData> oldSel,
			TreeItem<LDIData> newSel, boolean active);
}
