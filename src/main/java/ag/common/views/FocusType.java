package ag.common.views;

/**
 * Why ApiViewAdapter.onSelectItem.select fires: the item got focus, it was made the selected item
 * (by the list restoring its selection), or it was clicked.
 */
public enum FocusType {
    focus,
    select,
    click
}
