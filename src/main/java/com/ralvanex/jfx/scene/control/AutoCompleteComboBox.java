package com.ralvanex.jfx.scene.control;

import com.ralvanex.jfx.bind.nodemodel.NodeModel;
import com.ralvanex.jfx.internal.scene.control.skin.AutoCompleteComboBoxSkin;
import com.ralvanex.util.formatting.Displayable;

import javafx.beans.DefaultProperty;
import javafx.beans.InvalidationListener;
import javafx.beans.property.DoubleProperty;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.Property;
import javafx.beans.property.ReadOnlyObjectProperty;
import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.scene.Node;
import javafx.scene.control.ComboBoxBase;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.SingleSelectionModel;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.control.TextInputControl;
import javafx.scene.layout.Region;
import javafx.util.Callback;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The Autocompleting Combo.
 *
 * todo: if the user selects an unexpected value, write it to the editor, not always to the combo. at this point is not
 * necesarioly handling te combo value, but rather the ediotr text value.
 *
 * @param <T> The item type
 */
@DefaultProperty("items")
public class AutoCompleteComboBox<T> extends ComboBoxBase<T> implements NodeModel<AutoCompleteComboBox, Property>
{
    private static final Logger log = LoggerFactory.getLogger(AutoCompleteComboBox.class);
    
    private static final String DEFAULT_STYLE_CLASS = "autocomplete-combo-box";

    /**
     * The items to show in the combo
     *
     * @defaultValue null
     */
    private final ObjectProperty<ObservableList<T>> items
                = new SimpleObjectProperty<ObservableList<T>>(this, "items")
        {
            @Override
            protected void invalidated()
            {
                // The skin is only told to refresh when it is the autocomplete skin; with no skin
                // yet, or another skin, a change of list is just stored.
                if (getSkin() instanceof AutoCompleteComboBoxSkin)
                {
                    AutoCompleteComboBoxSkin skin = (AutoCompleteComboBoxSkin) getSkin();
                    skin.updateItems();
                }
            }
        };

    /**
     * The factory to create cell instances for the list
     *
     * @defaultValue null
     */
    private final ObjectProperty<Callback<ListView<T>, ListCell<T>>> cellFactory
            = new SimpleObjectProperty(this, "cellFactory");

    /**
     * The strategy to filter items in the list based on the text on the editor.
     *
     * @defaultValue a filter that check if the {@link Displayable#getDisplayValue()} or the ToString of the Instance
     * contains the text
     */
    private final ObjectProperty<DataFilter<T>> dataFilter = new SimpleObjectProperty(this, "filter");

    /**
     * Nunmber of rows to show dropdown
     *
     * @defaultValue 10
     */
    private final IntegerProperty visibleRowCount = new SimpleIntegerProperty(this, "visibleRowCount", 10);

    /**
     * Placeholder node to show in drop down if no items are available
     *
     * @defaultValue null
     */
    private ObjectProperty<Node> placeholder;

    /**
     * A SingleSelectionModel which is used to unselect a selected item
     *
     * @defaultValue A {@link AutoComboBoxSelectionModel} backed by this {@code ComboBox}
     */
    private final ObjectProperty<SingleSelectionModel<T>> selectionModel
            = new SimpleObjectProperty<SingleSelectionModel<T>>()
            {
                @Override
                protected void invalidated()
                {
                    super.invalidated();

                    SingleSelectionModel<T> sm = get();
                    if (sm != null)
                    {
                        // todo: propertly remove this listener when the combo is
                        // discarded.
                        sm.selectedItemProperty().addListener(selectedItemListener);
                    }
                }
            };
    /**
     * The preferred width of the drop down list view when visible.
     *
     * @defaultValue The with of the combo
     */
    private DoubleProperty prefListViewWidth;

    /**
     * The text field used to filter the data
     */
    private TextField textField;

    /**
     * The text input control used to filter data.
     *
     * @defaultValue the inner text field
     */
    private ReadOnlyObjectWrapper<TextInputControl> editor;

    /**
     * A flag used to block invlidation of the selectionModel when a new value is selected, to avoid selecting by index
     * when a "selected valued" changes.
     */
    private boolean block = false;
    
    private final InvalidationListener selectedItemListener = o ->
    {
        log.trace("invalidated");
        // The selected item is copied into the combo value; the value listener then looks the item
        // up again, and re-selecting the same index does not loop.
        T item = getSelectionModel().getSelectedItem();
        updateValue(item);
    };

    /**
     * Constructor using a blank list
     */
    public AutoCompleteComboBox()
    {
        this(FXCollections.observableArrayList());
    }

    /**
     * Constructor using a given list
     *
     * @param items the items
     */
    public AutoCompleteComboBox(ObservableList<T> items)
    {
        getStyleClass().add(DEFAULT_STYLE_CLASS);
        setItems(items);
        setEditable(true);
        // init() runs after setItems(), so creating the selection model can read the items, and
        // before initListeners(), so value changes find a model to select in.
        init();
        initListeners();
    }

    private void init()
    {
        // Holds a DefaultDataFilter, which matches on display text or toString() ignoring case,
        // until a caller sets another filter.
        setDataFilter(new DefaultDataFilter());
        setSelectionModel(new AutoComboBoxSelectionModel(this));
    }

    private void initListeners()
    {
        //Synchronizing selectionModel And value 
        valueProperty().addListener((ov, oldValue, newValue) ->
        {
            log.trace("valueChanged oldValue={} newValue={}", oldValue, newValue);
            // With no item list there is nothing to select, so a value change is ignored rather
            // than failing on a null list.
            if (getItems() == null)
            {
                return;
            }
            SingleSelectionModel<T> sm = getSelectionModel();
            int index = getItems().indexOf(newValue);
            log.trace("index= {}", index);

            // A value that is not in the items (indexOf gives -1) leaves the selection as it was,
            // so the editor may hold free text with no matching item selected.
            if (index != -1)
            {                
                sm.select(index);
            }
        });
    }

    /*
     =========================================================================
     Items
     =========================================================================
     */
    public final void setItems(ObservableList<T> value)
    {
        itemsProperty().set(value);
    }

    public final ObservableList<T> getItems()
    {
        return items.get();
    }

    public ObjectProperty<ObservableList<T>> itemsProperty()
    {
        return items;
    }

    /*
     =========================================================================
     CellFactory
     =========================================================================
     */
    public final void setCellFactory(Callback<ListView<T>, ListCell<T>> value)
    {
        cellFactoryProperty().set(value);
    }

    public final Callback<ListView<T>, ListCell<T>> getCellFactory()
    {
        return cellFactoryProperty().get();
    }

    public ObjectProperty<Callback<ListView<T>, ListCell<T>>> cellFactoryProperty()
    {
        return cellFactory;
    }

    /*
     =========================================================================
     DataFilter
     =========================================================================
     */
    public final void setDataFilter(DataFilter<T> value)
    {
        dataFilterProperty().set(value);
    }

    public final DataFilter<T> getDataFilter()
    {
        return dataFilterProperty().get();
    }

    public ObjectProperty<DataFilter<T>> dataFilterProperty()
    {
        return dataFilter;
    }

    /*
     =========================================================================
     VisibleRowCount
     =========================================================================
     */
    public final void setVisibleRowCount(int value)
    {
        visibleRowCount.set(value);
    }

    public final int getVisibleRowCount()
    {
        return visibleRowCount.get();
    }

    public final IntegerProperty visibleRowCountProperty()
    {
        return visibleRowCount;
    }

    /*
     =========================================================================
     Placeholder
     =========================================================================
     */
    public final ObjectProperty<Node> placeholderProperty()
    {
        if (placeholder == null)
        {
            placeholder = new SimpleObjectProperty(this, "placeholder");
        }
        return placeholder;
    }

    public final void setPlaceholder(Node node)
    {
        placeholderProperty().set(node);
    }

    public final Node getPlaceholder()
    {
        // Reading does not create the property, so a placeholder that was never set stays null
        // without allocating one.
        return placeholder == null ? null : placeholder.get();
    }

    /*
     =========================================================================
        SelectionModel
     =========================================================================
     */
    public final ObjectProperty<SingleSelectionModel<T>> selectionModelProperty()
    {
        return selectionModel;
    }

    public final SingleSelectionModel<T> getSelectionModel()
    {
        return selectionModel.get();
    }

    public final void setSelectionModel(SingleSelectionModel<T> value)
    {
        selectionModel.set(value);
    }

    public final void clearSelection()
    {
        log.trace("clearSelection");
        // The flag keeps the index listener in AutoComboBoxSelectionModel from writing a null item
        // while the selection is cleared, so the combo value survives a clearSelection() call.
        block = true;
        selectionModel.get().clearSelection();
        // The flag is reset without a finally block, so an exception thrown by clearSelection()
        // leaves block set and later index changes no longer update the selected item.
        block = false;        
    }

    // --- prefListViewWidth
    /**
     * The preferred width for the list view. If set to Region.USE_COMPUTED_SIZE, the ComboBox pref width will be used.
     * If set to Region.USE_PREF_SIZE the ListView's pref width will be used.
     */
    public final DoubleProperty prefListViewWidthProperty()
    {
        if (prefListViewWidth == null)
        {
            prefListViewWidth = new SimpleDoubleProperty(this, "prefListViewWidth", Region.USE_COMPUTED_SIZE);
        }
        return prefListViewWidth;
    }

    public final double getPrefListViewWidth()
    {
        // USE_COMPUTED_SIZE, the combo's width, is returned while the property was never touched, and is also
        // the default of the property once it is created.
        return prefListViewWidth == null ? Region.USE_COMPUTED_SIZE : prefListViewWidth.get();
    }

    public final void setPrefListViewWidth(double value)
    {
        prefListViewWidthProperty().set(value);
    }

    // --- editor
    /**
     * The editor for this ComboBox. It is only relevant if {@link #editableProperty() } is true.
     */
    public final TextInputControl getEditor()
    {
        return editorProperty().get();
    }

    public final void setEditor(TextInputControl tic)
    {
        // Builds the wrapper first, with its default text field, so the null check below is passed
        // before the given control replaces it.
        editorProperty();
        editor.set(tic);
    }

    public final ReadOnlyObjectProperty<TextInputControl> editorProperty()
    {
        if (editor == null)
        {
            editor = new ReadOnlyObjectWrapper(this, "editor");
            // The default editor is created lazily, on first use of the editor property, and a
            // FakeFocusTextField is kept in textField even after setEditor() swaps in another
            // control.
            textField = new AutoCompleteComboBoxSkin.FakeFocusTextField();
            editor.set(textField);
        }
        return editor.getReadOnlyProperty();
    }

    @Override
    public Property getNodeModelValueProperty(AutoCompleteComboBox node)
    {
        // The node model binds to the combo value, not to the editor text or the selection.
        return valueProperty();
    }

    public String getUserAgentStylesheet()
    {
        // The stylesheet path is built from the runtime class name, so a subclass looks for its
        // own .css file next to this one, not AutoCompleteComboBox.css.
        return "/com/ralvanex/jfx/internal/scene/control/" + getClass().getSimpleName() + ".css";
    }

    /*
    =========================================================================
        Inner Classes
    =========================================================================
     */
    private void updateValue(T item)
    {
        log.trace("combo updateValue={}", item);
        setValue(item);
    }
    
    /**
     * Custom selectionModel- Needed to override setSelectedItem.
     *
     * @param <T> The instance Type
     */
    private class AutoComboBoxSelectionModel<T> extends SingleSelectionModel<T>
    {
        private final AutoCompleteComboBox<T> combo;

        public AutoComboBoxSelectionModel(AutoCompleteComboBox<T> combo)
        {
            // The model reads items through the combo on each call, so it follows later setItems()
            // calls without being rebuilt.
            Validate.notNull(combo, "Combo cant be null.");
            this.combo = combo;

            selectedIndexProperty().addListener(o ->
            {
                log.trace("selectedIndex invalidated");
                if (!block)
                {
                    // Only index changes made outside clearSelection() push an item; while block
                    // is set, clearing the index leaves the selected item, and so the combo value,
                    // untouched.
                    setSelectedItem(getModelItem(getSelectedIndex()));
                }
            });
        }

        protected T getModelItem(int index)
        {
            final ObservableList<T> items = combo.getItems();
            if (items == null)
            {
                return null;
            }

            // Out-of-range indexes, including -1 after clearing, map to a null item instead of
            // throwing.
            if (index < 0 || index >= items.size())
            {
                return null;
            }

            return items.get(index);
        }

        protected int getItemCount()
        {
            final ObservableList<T> items = combo.getItems();
            // A null list counts as zero items, so the model sees an empty combo rather than
            // failing.
            return items == null ? 0 : items.size();
        }
    }

    /**
     * The Data filtering strategy
     *
     * @param <T> The Item Type
     */
    @FunctionalInterface
    public static interface DataFilter<T>
    {
        /**
         * Decides if the instance maches the filter text
         *
         * @param instance the instance to evaluate
         * @param filter The filter text
         * @return true of the instance maches the filter text
         */
        public boolean matches(T instance, String filter);
    }

    /**
     * The default filter that ussese the {@link Displayable#getDisplayValue()} if available or the ToString of the
     * instance.
     *
     * @param <T> The item type
     */
    private static class DefaultDataFilter<T> implements DataFilter<T>
    {
        @Override
        public boolean matches(T instance, String filter)
        {
            boolean match = false;
            // A null instance never matches, whatever the filter text.
            if (instance != null)
            {                
                if (instance instanceof Displayable)
                {
                    log.trace("DefaultDataFilter filtering displayable={}", instance);                    
                    Displayable displayable = (Displayable) instance;
                    // containsIgnoreCase gives false when the display value or the filter is null,
                    // and true for an empty filter on any non-null text; e.g. "Apple" matches
                    // "PP".
                    match = StringUtils.containsIgnoreCase(displayable.getDisplayValue(), filter);
                }
                else
                {
                    log.trace("DefaultDataFilter filtering instance={}", instance);
                    match = StringUtils.containsIgnoreCase(instance.toString(), filter);
                }
            }
            return match;
        }
    }
    
    /**
     * Builds a new combo whose editor is a wrapping TextArea in place of the default text field.
     */
    public static <T> AutoCompleteComboBox<T> withTextArea() {
        log.debug("creating with text area.");        
        AutoCompleteComboBox<T> combo = new AutoCompleteComboBox<>();
        TextArea textArea = new TextArea();
        textArea.setWrapText(true);
        combo.setEditor(textArea);
        return combo;
    }

    /**
     * Swaps the editor of an existing combo for a wrapping TextArea with the "combo-editor" style
     * class; the combo's own style class and default filter are kept.
     */
    public static <T> void withTextAreaEditor(AutoCompleteComboBox<T> combo) {
        log.trace("creating with text area Editor.");
        TextArea textArea = new TextArea();
        textArea.setWrapText(true);        
        textArea.getStyleClass().add("combo-editor");
        combo.setEditor(textArea);
    }
}
