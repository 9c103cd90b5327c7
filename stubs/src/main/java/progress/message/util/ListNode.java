// Stand-in for the client runtime: a node of the plain linked list (not the real product).
package progress.message.util;

/**
 * A node of a {@link LinkedList}.
 */
public class ListNode
{
    /** The element held by this node. */
    public Object obj;

    ListNode m_next;
    ListNode m_prev;

    ListNode(Object o)
    {
        obj = o;
    }

    /** @return the following node, or null at the tail */
    public ListNode next()
    {
        return m_next;
    }
}
