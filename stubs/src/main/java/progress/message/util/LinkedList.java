// Stand-in for the client runtime: a plain doubly linked list (not the real product).
package progress.message.util;

/**
 * A doubly linked list with O(1) append and node removal. Not synchronized.
 */
public class LinkedList
{
    private ListNode m_head;
    private ListNode m_tail;

    /** @return the first node, or null when the list is empty */
    public ListNode head()
    {
        return m_head;
    }

    /**
     * Appends an element at the tail.
     *
     * @param o the element
     */
    public void append(Object o)
    {
        ListNode node = new ListNode(o);
        node.m_prev = m_tail;
        if (m_tail == null)
            m_head = node;
        else
            m_tail.m_next = node;
        m_tail = node;
    }

    /**
     * Removes a node of this list. The removed node keeps its links, so a walk that holds it can
     * still go on with next().
     *
     * @param node a node returned by this list
     */
    public void remove(ListNode node)
    {
        if (node.m_prev == null)
            m_head = node.m_next;
        else
            node.m_prev.m_next = node.m_next;
        if (node.m_next == null)
            m_tail = node.m_prev;
        else
            node.m_next.m_prev = node.m_prev;
    }
}
