package com.ralvanex.util.formatting;

/**
 * An item that knows the text to show for itself.
 */
public interface Displayable
{
    /**
     * @return the text that shows this item
     */
    public String getDisplayValue();
}
