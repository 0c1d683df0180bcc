package com.ralvanex.jfx.internal.scene.control.skin;

import com.ralvanex.jfx.scene.control.AutoCompleteComboBox;
import com.ralvanex.util.formatting.Displayable;

import javafx.application.Platform;
import javafx.beans.binding.Bindings;
import javafx.beans.value.ChangeListener;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.collections.transformation.FilteredList;
import javafx.geometry.Point2D;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.SkinBase;
import javafx.scene.control.TextField;
import javafx.scene.control.TextInputControl;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.stage.Popup;
import javafx.util.Callback;

/**
 * The default skin of the {@link AutoCompleteComboBox}: the editor with an arrow button beside it, and a drop down
 * list with the items that match the editor text.
 *
 * @param <T> The item type
 */
public class AutoCompleteComboBoxSkin<T> extends SkinBase<AutoCompleteComboBox<T>>
{
    /**
     * The height of a row in the drop down list
     */
    private static final double CELL_SIZE = 24;

    private final StackPane arrowButton = new StackPane();

    private final ListView<T> listView = new ListView<>();

    private final Popup popup = new Popup();

    /**
     * The items of the combo that match the last text typed in the editor
     */
    private FilteredList<T> filteredItems;

    /**
     * A flag set while the skin writes the editor text itself, so that the change does not filter the list.
     */
    private boolean updatingText = false;

    /**
     * Only text the user changes filters the list; text the skin writes itself while the flag is
     * set is ignored.
     */
    private final ChangeListener<String> textListener = (ov, oldText, newText) ->
    {
        if (!updatingText)
        {
            filter(newText);
        }
    };

    /**
     * Used when the combo has no cell factory of its own. Empty cells get null text, so a reused
     * cell keeps no old text.
     */
    private final Callback<ListView<T>, ListCell<T>> displayCellFactory = lv -> new ListCell<T>()
    {
        @Override
        protected void updateItem(T item, boolean empty)
        {
            super.updateItem(item, empty);
            setText(empty ? null : displayText(item));
        }
    };

    /**
     * Constructor
     *
     * @param combo the skinned combo
     */
    public AutoCompleteComboBoxSkin(AutoCompleteComboBox<T> combo)
    {
        super(combo);
        Region arrow = new Region();
        arrow.getStyleClass().add("arrow");
        arrow.setMaxSize(Region.USE_PREF_SIZE, Region.USE_PREF_SIZE);
        arrowButton.getStyleClass().add("arrow-button");
        arrowButton.getChildren().add(arrow);
        // The combo takes the focus first, so the keys typed after the click reach its editor.
        arrowButton.setOnMousePressed(e ->
        {
            combo.requestFocus();
            if (combo.isShowing())
            {
                combo.hide();
            }
            else
            {
                combo.show();
            }
        });
        getChildren().add(arrowButton);

        listView.setFocusTraversable(false);
        listView.setFixedCellSize(CELL_SIZE);
        listView.placeholderProperty().bind(combo.placeholderProperty());
        // A null cell factory on the combo falls back to the display text cell factory.
        listView.cellFactoryProperty().bind(Bindings.createObjectBinding(() ->
                combo.getCellFactory() == null ? displayCellFactory : combo.getCellFactory(),
                combo.cellFactoryProperty()));
        listView.setOnMouseClicked(e -> pick());
        popup.getContent().add(listView);
        popup.setAutoHide(true);
        // Auto hide closes the popup on a click outside it, so this keeps the showing state of the
        // combo in step with it.
        popup.setOnHidden(e -> combo.hide());

        // Must run before setEditor: setEditor writes the editor text, which sets the predicate of
        // filteredItems.
        updateItems();
        // No old editor on the first install.
        setEditor(null, combo.getEditor());
        combo.editorProperty().addListener((ov, oldEditor, newEditor) -> setEditor(oldEditor, newEditor));
        combo.addEventFilter(KeyEvent.ANY, this::handleKey);
        registerChangeListener(combo.valueProperty(), o -> updateEditorText());
        registerChangeListener(combo.focusedProperty(), o -> updateFocus());
        registerChangeListener(combo.showingProperty(), o -> updateShowing());
    }

    /**
     * Takes the suggestions from the items list of the combo, after it was replaced.
     */
    public void updateItems()
    {
        ObservableList<T> items = getSkinnable().getItems();
        // A null items list is treated as empty. The filtered list wraps the items list itself, so
        // items added or removed later show up, but a replaced list needs this call again.
        filteredItems = new FilteredList<>(items == null ? FXCollections.observableArrayList() : items);
        listView.setItems(filteredItems);
    }

    private void setEditor(TextInputControl oldEditor, TextInputControl newEditor)
    {
        if (oldEditor != null)
        {
            oldEditor.textProperty().removeListener(textListener);
            getChildren().remove(oldEditor);
        }
        // The combo itself is the one tab stop.
        newEditor.setFocusTraversable(false);
        newEditor.textProperty().addListener(textListener);
        // Index 0 keeps the editor before the arrow button.
        getChildren().add(0, newEditor);
        updateEditorText();
        updateFocus();
    }

    /**
     * Writes the display text of the combo value to the editor, and shows all the items again.
     */
    private void updateEditorText()
    {
        updatingText = true;
        getSkinnable().getEditor().setText(displayText(getSkinnable().getValue()));
        getSkinnable().getEditor().end();
        updatingText = false;
        // Shows all the items again, as the editor now holds a value rather than a search.
        filteredItems.setPredicate(null);
    }

    private void filter(String text)
    {
        // With no highlight, the next Down selects index 0.
        listView.getSelectionModel().clearSelection();
        filteredItems.setPredicate(item -> getSkinnable().getDataFilter().matches(item, text));
        sizeList();
        getSkinnable().show();
    }

    /**
     * Sets the combo value to the highlighted item of the list, if any, and closes the list.
     */
    private void pick()
    {
        T item = listView.getSelectionModel().getSelectedItem();
        if (item != null)
        {
            getSkinnable().setValue(item);
            // Needed even though the value listener does the same, as picking the current value
            // again fires no change.
            updateEditorText();
            getSkinnable().hide();
        }
    }

    /**
     * Moves the highlight and picks with the keys while the list shows, and hands the keys that reach the combo on to
     * its editor, but for Tab, which leaves the combo.
     */
    private void handleKey(KeyEvent e)
    {
        TextInputControl editor = getSkinnable().getEditor();
        if (getSkinnable().isShowing() && e.getEventType() == KeyEvent.KEY_PRESSED)
        {
            if (e.getCode() == KeyCode.DOWN || e.getCode() == KeyCode.UP)
            {
                // From no highlight (-1), Down gives 0 and Up gives -2, which is ignored. At
                // either end the highlight stays, but the key is still consumed.
                int index = listView.getSelectionModel().getSelectedIndex() + (e.getCode() == KeyCode.DOWN ? 1 : -1);
                if (index >= 0 && index < filteredItems.size())
                {
                    listView.getSelectionModel().select(index);
                    listView.scrollTo(index);
                }
                e.consume();
            }
            else if (e.getCode() == KeyCode.ENTER && listView.getSelectionModel().getSelectedItem() != null)
            {
                pick();
                e.consume();
            }
        }
        // The combo holds the focus, so other keys are fired again on the editor. Keys aimed at
        // the editor already pass as they are, and Tab is left to move the focus.
        if (!e.isConsumed() && e.getTarget() != editor && e.getCode() != KeyCode.TAB)
        {
            editor.fireEvent(e.copyFor(editor, editor));
            e.consume();
        }
    }

    private void updateFocus()
    {
        TextInputControl editor = getSkinnable().getEditor();
        // Other editors, such as a TextArea, take the real focus.
        if (editor instanceof FakeFocusTextField)
        {
            ((FakeFocusTextField) editor).setFakeFocus(getSkinnable().isFocused());
        }
        else if (getSkinnable().isFocused())
        {
            // Later, as the scene does not take a new focus owner while it tells of this one.
            Platform.runLater(editor::requestFocus);
        }
    }

    private void updateShowing()
    {
        AutoCompleteComboBox<T> combo = getSkinnable();
        if (combo.isShowing())
        {
            sizeList();
            // The bottom left corner of the combo, in screen coordinates.
            Point2D point = combo.localToScreen(0, combo.getHeight());
            popup.show(combo, point.getX(), point.getY());
        }
        else
        {
            popup.hide();
        }
    }

    /**
     * Fits the list to at most the visible row count of the combo, and to the list view width it asks for.
     */
    private void sizeList()
    {
        AutoCompleteComboBox<T> combo = getSkinnable();
        // Between 1 and the visible row count. With a count of 5, no match gives 1 row for the
        // placeholder, and 8 matches give 5 rows, 5 * 24 + 2 = 122 px.
        int rows = Math.max(1, Math.min(combo.getVisibleRowCount(), filteredItems.size()));
        listView.setPrefHeight(rows * CELL_SIZE + 2);
        double width = combo.getPrefListViewWidth();
        // USE_COMPUTED_SIZE takes the combo width, USE_PREF_SIZE lets the list compute its own,
        // and any other value is used as it is.
        listView.setPrefWidth(width == Region.USE_COMPUTED_SIZE ? combo.getWidth()
                : width == Region.USE_PREF_SIZE ? Region.USE_COMPUTED_SIZE : width);
    }

    private static String displayText(Object item)
    {
        if (item instanceof Displayable)
        {
            return ((Displayable) item).getDisplayValue();
        }
        // A null item shows as an empty text.
        return item == null ? "" : item.toString();
    }

    @Override
    protected double computePrefWidth(double height, double top, double right, double bottom, double left)
    {
        return left + getSkinnable().getEditor().prefWidth(height) + arrowButton.prefWidth(height) + right;
    }

    @Override
    protected void layoutChildren(double x, double y, double w, double h)
    {
        // The arrow takes its snapped preferred width at the right, and the editor fills the rest.
        double arrowWidth = snapSizeX(arrowButton.prefWidth(h));
        getSkinnable().getEditor().resizeRelocate(x, y, w - arrowWidth, h);
        arrowButton.resizeRelocate(x + w - arrowWidth, y, arrowWidth, h);
    }

    /*
    =========================================================================
        Inner Classes
    =========================================================================
     */

    /**
     * The default editor of the combo. It never takes the real focus: a request gives it to the combo, and the skin
     * shows the focus of the combo on it, so the combo is one tab stop and the keys typed on the combo reach it.
     */
    public static class FakeFocusTextField extends TextField
    {
        @Override
        public void requestFocus()
        {
            // Without a parent the request is dropped.
            if (getParent() != null)
            {
                getParent().requestFocus();
            }
        }

        /**
         * Shows the focus of the combo on this text field.
         *
         * @param focused true if the combo has the focus
         */
        public void setFakeFocus(boolean focused)
        {
            // Changes only the focused state shown, not the focus owner of the scene.
            setFocused(focused);
        }
    }
}
