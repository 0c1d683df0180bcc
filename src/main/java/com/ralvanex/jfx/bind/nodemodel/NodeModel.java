package com.ralvanex.jfx.bind.nodemodel;

/**
 * Hands a binding framework the property that holds a node's value.
 *
 * @param <N> The node type
 * @param <P> The property type
 */
public interface NodeModel<N, P>
{
    /**
     * Gives the property that holds the value of the node.
     *
     * @param node the node
     * @return the property holding the node value
     */
    public P getNodeModelValueProperty(N node);
}
