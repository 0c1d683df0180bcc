package com.ralvanex.jfx.example;

import com.ralvanex.jfx.navigation.Navigator;
import com.ralvanex.jfx.scene.control.AutoCompleteComboBox;
import com.ralvanex.util.formatting.Displayable;

import javafx.application.Application;
import javafx.collections.FXCollections;
import javafx.geometry.Insets;
import javafx.scene.Scene;
import javafx.scene.control.Label;
import javafx.scene.control.TextArea;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;

/**
 * The example window: an AutoCompleteComboBox, one whose editor is a TextArea, and a Navigator that keeps the window
 * open while the first combo has no value.
 */
public class Example
{
    public static void main(String[] args)
    {
        // The main class does not extend Application, so JavaFX may be on the class path.
        Application.launch(ExampleWindow.class, args);
    }

    /**
     * Launched by main; the Application subclass is nested so that main can stay in a class that
     * does not extend Application.
     */
    public static class ExampleWindow extends Application
    {
        @Override
        public void start(Stage stage)
        {
            // Countries show through getDisplayValue, and plain strings show through toString.
            AutoCompleteComboBox<Object> combo = new AutoCompleteComboBox<>(FXCollections.observableArrayList(
                    new Country("Spain"), new Country("France"), new Country("Portugal"), new Country("Germany"),
                    "Lisbon", "Madrid", "Paris", "Berlin"));
            combo.setPlaceholder(new Label("No match"));
            combo.setVisibleRowCount(5);

            AutoCompleteComboBox<String> textAreaCombo = AutoCompleteComboBox.withTextArea();
            textAreaCombo.getItems().addAll("Red", "Green", "Blue", "Yellow", "Light green", "Dark blue");
            ((TextArea) textAreaCombo.getEditor()).setPrefRowCount(2);

            // Created with new, as a CDI container would create it.
            Navigator navigator = new Navigator();
            // Refuses while the first combo has no value.
            navigator.registerConfirmation(() -> combo.getValue() != null);
            stage.setOnCloseRequest(e ->
            {
                if (!navigator.canNavigate())
                {
                    // Consuming the close request keeps the window open.
                    e.consume();
                }
            });

            VBox root = new VBox(8, new Label("A country or a city (needed to close the window)"), combo,
                    new Label("A colour, in a text area"), textAreaCombo);
            root.setPadding(new Insets(12));
            stage.setScene(new Scene(root, 360, 260));
            stage.setTitle("AutoCompleteComboBox example");
            stage.show();
        }
    }

    private static class Country implements Displayable
    {
        private final String name;

        Country(String name)
        {
            this.name = name;
        }

        @Override
        public String getDisplayValue()
        {
            return name;
        }
    }
}
