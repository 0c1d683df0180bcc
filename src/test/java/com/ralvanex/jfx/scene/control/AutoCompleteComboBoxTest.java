/*
 * Drives a real AutoCompleteComboBox and its skin on the JavaFX thread through key, mouse and
 * property changes, then reads the result from the combo, its editor and the popup list. Each test
 * body runs inside fx, which queues it with Platform.runLater and waits, so steps and assertions
 * that follow a deferred action go in a later fx call. The popup list is found through the open
 * windows, since the skin keeps it private. A fresh combo with three Displayable items and one
 * String is built for each test, and its stage is closed after it.
 */
package com.ralvanex.jfx.scene.control;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ralvanex.util.formatting.Displayable;

import java.util.List;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.collections.FXCollections;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.VBox;
import javafx.stage.Popup;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Each test runs on a combo shown in a Stage, so that its stylesheet installs the real skin.
 */
class AutoCompleteComboBoxTest
{
    /**
     * Lambdas give each item a display text, and assertSame later checks these exact instances.
     */
    private final Displayable apple = () -> "Apple";
    private final Displayable grape = () -> "Grape";
    private final Displayable pineapple = () -> "Pineapple";

    private AutoCompleteComboBox<Object> combo;
    private TextField next;
    private Stage stage;

    @BeforeAll
    static void startToolkit()
    {
        // The toolkit can be started once per JVM, and turning off implicit exit keeps it alive
        // when each test's stage closes.
        Platform.startup(() -> {});
        Platform.setImplicitExit(false);
    }

    @BeforeEach
    void showCombo() throws Exception
    {
        fx(() ->
        {
            combo = new AutoCompleteComboBox<>(FXCollections.observableArrayList(apple, grape, pineapple, "Banana"));
            // A second focusable node, so that Tab has somewhere to go.
            next = new TextField();
            stage = new Stage();
            stage.setScene(new Scene(new VBox(combo, next), 300, 200));
            stage.show();
        });
    }

    @AfterEach
    void closeStage() throws Exception
    {
        fx(() -> stage.close());
    }

    @Test
    void typingListsTheMatchingItemsAndPickingOneSetsTheValue() throws Exception
    {
        ObjectProperty<Object> model = new SimpleObjectProperty<>();
        fx(() ->
        {
            // The model follows the combo value through the NodeModel property, as a binding
            // framework would.
            model.bind(combo.getNodeModelValueProperty(combo));
            combo.requestFocus();
            // Each typed key is fired on the combo, whose skin filter forwards it to the editor;
            // the text change filters the list and opens it.
            type("aP");
            assertEquals(List.of("Apple", "Grape", "Pineapple"), shownTexts());
            // Filtering cleared the highlight to index -1, so DOWN, DOWN, DOWN, UP moves 0, 1, 2,
            // 1, and ENTER picks row 1 of Apple, Grape, Pineapple.
            press(KeyCode.DOWN);
            press(KeyCode.DOWN);
            press(KeyCode.DOWN);
            press(KeyCode.UP);
            press(KeyCode.ENTER);
        });
        fx(() ->
        {
            assertSame(grape, combo.getValue());
            assertSame(grape, model.get());
            // Grape is also index 1 of the full items list, which is what the selection model
            // reports.
            assertEquals(1, combo.getSelectionModel().getSelectedIndex());
            assertEquals("Grape", combo.getEditor().getText());
            assertFalse(combo.isShowing());
            // Null means no Popup window is showing.
            assertNull(shownList());
        });
    }

    @Test
    void aTextThatMatchesNothingShowsThePlaceholder() throws Exception
    {
        Label placeholder = new Label("none");
        fx(() ->
        {
            combo.setPlaceholder(placeholder);
            // Setting the text directly runs the skin's text listener, as typing would.
            combo.getEditor().setText("xyz");
        });
        fx(() ->
        {
            assertTrue(shownList().getItems().isEmpty());
            assertTrue(placeholder.isVisible());
            // The placeholder is bound into the popup's list view, so it shows in the popup's
            // scene.
            assertSame(shownList().getScene(), placeholder.getScene());
        });
    }

    @Test
    void aCustomFilterAndCellFactoryAreUsed() throws Exception
    {
        fx(() ->
        {
            // A filter that accepts only Strings leaves Banana whatever the text is.
            combo.setDataFilter((item, text) -> item instanceof String);
            combo.setCellFactory(lv -> new ListCell<Object>()
            {
                @Override
                protected void updateItem(Object item, boolean empty)
                {
                    super.updateItem(item, empty);
                    setText(empty ? null : "cell " + item);
                }
            });
            combo.getEditor().setText("p");
        });
        fx(() ->
        {
            assertEquals(List.of("Banana"), shownList().getItems());
            // The combo's cell factory replaces the skin's default one that shows the display
            // text.
            assertTrue(cellTexts().contains("cell Banana"));
        });
    }

    @Test
    void theSuggestionsFollowTheItemsList() throws Exception
    {
        fx(() ->
        {
            combo.setItems(FXCollections.observableArrayList("Apricot", "Cherry"));
            // Suggestions wrap the new list itself, so an add and a remove after setItems still
            // show.
            combo.getItems().add("Pear");
            combo.getItems().remove("Cherry");
            combo.getEditor().setText("r");
            // The test expects Apricot and Pear for "r"; Cherry would match too, but it was
            // removed.
            assertEquals(List.of("Apricot", "Pear"), shownTexts());
        });
    }

    @Test
    void aTextAreaEditorOnAShownComboFiltersAndPicks() throws Exception
    {
        fx(() ->
        {
            // The skin adds the new editor as a child of the combo, which is why its parent is the
            // combo.
            AutoCompleteComboBox.withTextAreaEditor(combo);
            TextArea editor = (TextArea) combo.getEditor();
            assertSame(combo, editor.getParent());
            combo.applyCss();
            // A TextArea is no FakeFocusTextField, so the skin hands it the real focus later
            // through Platform.runLater, and the check waits for the next fx call.
            combo.requestFocus();
        });
        fx(() ->
        {
            TextArea editor = (TextArea) combo.getEditor();
            assertTrue(editor.isFocused());
            editor.fireEvent(new KeyEvent(KeyEvent.KEY_TYPED, "n", "", KeyCode.UNDEFINED, false, false, false, false));
            assertEquals(List.of("Pineapple", "Banana"), shownTexts());
            // The key starts at the focused TextArea and passes through the combo's event filter,
            // where the skin moves the highlight to row 0, Pineapple.
            press(KeyCode.DOWN);
            press(KeyCode.ENTER);
            assertSame(pineapple, combo.getValue());
            assertEquals("Pineapple", editor.getText());
        });
    }

    @Test
    void visibleRowCountCapsTheRows() throws Exception
    {
        fx(() ->
        {
            combo.setVisibleRowCount(2);
            combo.getEditor().setText("a");
            // Rows are max(1, min(2, matches)) and the height is rows * 24 + 2, so 50 / 24
            // truncates to 2, and for "ban" 26 / 24 truncates to 1.
            assertEquals(2, (int) (shownList().prefHeight(-1) / shownList().getFixedCellSize()));
            combo.getEditor().setText("ban");
            assertEquals(1, (int) (shownList().prefHeight(-1) / shownList().getFixedCellSize()));
        });
    }

    @Test
    void aValueSetOrSelectedByTheProgramShowsInTheEditorWithoutOpeningTheList() throws Exception
    {
        fx(() ->
        {
            combo.setValue(grape);
            // A value change writes the editor while the skin's flag is set, so no filtering opens
            // the list.
            assertEquals("Grape", combo.getEditor().getText());
            combo.getSelectionModel().select(3);
            assertEquals("Banana", combo.getEditor().getText());
            combo.setValue(null);
            assertEquals("", combo.getEditor().getText());
            assertFalse(combo.isShowing());
        });
    }

    @Test
    void theListIsAsWideAsTheComboUnlessAWidthIsSet() throws Exception
    {
        fx(() ->
        {
            combo.prefListViewWidthProperty();
            combo.show();
            // The test expects that without a set width the list gets the combo's own width; it is
            // applied when the list opens.
            assertEquals(combo.getWidth(), shownList().prefWidth(-1));
            // Hiding first makes the next show a change of showing, so the list is sized again
            // with the new width.
            combo.hide();
            combo.setPrefListViewWidth(120);
            combo.show();
            assertEquals(120, shownList().prefWidth(-1));
        });
    }

    @Test
    void theListOpensAndCloses() throws Exception
    {
        fx(() ->
        {
            combo.getEditor().setText("ban");
            press(KeyCode.ESCAPE);
            assertFalse(combo.isShowing());
            // The new value writes the editor and drops the filter, so the arrow opens the list
            // with all four items.
            combo.setValue(apple);
            combo.lookup(".arrow-button").fireEvent(mousePressed());
            assertEquals(List.of("Apple", "Grape", "Pineapple", "Banana"), shownTexts());
            combo.show();
            // Hiding the popup window itself must close the combo as well, through the popup's
            // hidden handler.
            shownList().getScene().getWindow().hide();
            assertFalse(combo.isShowing());
        });
    }

    @Test
    void theComboIsOneTabStopThatShowsItsFocusOnTheTextField() throws Exception
    {
        fx(() ->
        {
            // The fake-focus text field passes the request to the combo and only shows the combo's
            // focus.
            combo.getEditor().requestFocus();
            assertTrue(combo.isFocused());
            assertTrue(combo.getEditor().isFocused());
            // The skin does not forward Tab to the editor, so it moves the focus on.
            press(KeyCode.TAB);
            assertTrue(next.isFocused());
            assertFalse(combo.getEditor().isFocused());
            // Shift+Tab from the next field must land on the combo, the single tab stop.
            next.fireEvent(new KeyEvent(KeyEvent.KEY_PRESSED, "", "", KeyCode.TAB, true, false, false, false));
            assertTrue(combo.isFocused());
        });
    }

    private void type(String text)
    {
        for (char c : text.toCharArray())
        {
            // Fired on the combo rather than on the editor, so that each key goes through the
            // skin's forwarding.
            combo.fireEvent(new KeyEvent(KeyEvent.KEY_TYPED, String.valueOf(c), "", KeyCode.UNDEFINED,
                    false, false, false, false));
        }
    }

    private void press(KeyCode code)
    {
        // With the default editor the focus owner is the combo itself, and with a TextArea editor
        // it is the editor.
        Node target = combo.getScene().getFocusOwner();
        target.fireEvent(new KeyEvent(KeyEvent.KEY_PRESSED, "", "", code, false, false, false, false));
    }

    private static MouseEvent mousePressed()
    {
        // A primary-button press with one click at the origin, as the arrow button's handler
        // needs.
        return new MouseEvent(MouseEvent.MOUSE_PRESSED, 0, 0, 0, 0, MouseButton.PRIMARY, 1,
                false, false, false, false, true, false, false, true, false, false, null);
    }

    private static ListView<?> shownList()
    {
        // The skin puts only its ListView into the popup, so the first content node is the list.
        return Window.getWindows().stream()
                .filter(w -> w instanceof Popup && w.isShowing())
                .map(w -> (ListView<?>) ((Popup) w).getContent().get(0))
                .findFirst().orElse(null);
    }

    private static List<String> shownTexts()
    {
        // Mirrors the skin's display text: a Displayable's own text, or else toString.
        return shownList().getItems().stream()
                .map(item -> item instanceof Displayable ? ((Displayable) item).getDisplayValue() : item.toString())
                .collect(Collectors.toList());
    }

    private static List<String> cellTexts()
    {
        // Only cells that have already been created and laid out are found.
        return shownList().lookupAll(".list-cell").stream()
                .map(cell -> ((ListCell<?>) cell).getText())
                .collect(Collectors.toList());
    }

    /**
     * Runs on the JavaFX thread, and waits for it.
     */
    private static void fx(Runnable run) throws Exception
    {
        // Queuing the task in order behind earlier runLater calls lets a later fx call see their
        // effects.
        FutureTask<Void> task = new FutureTask<>(run, null);
        Platform.runLater(task);
        // A failed assertion inside comes back from get as an ExecutionException, and a JavaFX
        // thread that never runs the task gives a timeout after five seconds.
        task.get(5, TimeUnit.SECONDS);
    }
}
