/*
 * Dispatches events to handlers registered as OSGi services, matching on their event.topics
 * property and an optional event.filter. Topics ending in "*" are stored in a tree of
 * "/"-separated tokens rooted at mTreeHandlerList, and all other topics in mExactHandlerList keyed
 * by the full topic string. emitEvent collects exact matches, then root handlers, then handlers on
 * each tree node along the event's topic path, skipping any whose filter rejects the event's
 * properties, and calls them in that order on the caller's thread. Concurrent maps and
 * copy-on-write lists let registration and removal run while events are dispatched.
 */
package com.ibm.form.builder.events;

import com.ibm.form.builder.service.events.Event;
import com.ibm.form.builder.service.events.IEventEmitter;
import com.ibm.form.builder.service.events.IEventHandler;
import com.ibm.form.platform.service.framework.exception.ServicesPlatformException;
import com.ibm.icu.util.StringTokenizer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.osgi.framework.Filter;
import org.osgi.framework.FrameworkUtil;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceReference;
import org.osgi.service.component.ComponentContext;

public class EventManager implements IEventEmitter
{

    /**
     * One tree level: children keyed by the next topic token, and the handlers whose wildcard ends
     * at this level; in the exact map only the handler list is used.
     */
    private static class HandlerNode
    {

        public final ConcurrentMap<String, HandlerNode> mChildren;

        public final Collection<HandlerInfo>            mHandlers;

        public HandlerNode()
        {
            mChildren = new ConcurrentHashMap<String, EventManager.HandlerNode>();
            mHandlers = new CopyOnWriteArrayList<EventManager.HandlerInfo>();
        }
    }

    /**
     * Pairs a handler with its parsed filter; a null filter accepts every event.
     */
    private static class HandlerInfo
    {

        public final Filter        mFilter;

        public final IEventHandler mHandler;

        public HandlerInfo(Filter pFilter, IEventHandler pHandler)
        {
            mFilter = pFilter;
            mHandler = pHandler;
        }
    }

    /**
     * Maps the full topic string to the node holding handlers registered for exactly that topic.
     */
    private final ConcurrentMap<String, HandlerNode> mExactHandlerList;

    /**
     * Root of the wildcard tree; handlers registered with topic "*" sit here and receive every
     * event.
     */
    private final HandlerNode                        mTreeHandlerList;

    private volatile ComponentContext                mContext;

    public EventManager()
    {
        mExactHandlerList =
                new ConcurrentHashMap<String, EventManager.HandlerNode>();

        mTreeHandlerList = new HandlerNode();
    }

    public void activate(ComponentContext pContext)
    {
        // Held in a volatile field so threads dispatching events see the value set at activation.
        mContext = pContext;
    }

    @Override
    public void emitEvent(Event pEvent)
    {
        String topic = pEvent.getTopic();
        // Created only when a first handler matches, so events with no listeners allocate no list.
        Collection<IEventHandler> toBeCalled = null;
        HandlerNode node;

        // First call exact matches
        if ((node = mExactHandlerList.get(topic)) != null)
        {
            for (HandlerInfo info : node.mHandlers)
            {
                // Filter.match tests the LDAP filter against the event's property dictionary.
                if (info.mFilter != null
                        && !info.mFilter.match(pEvent.getProperties()))
                    continue;
                if (toBeCalled == null)
                    toBeCalled = new ArrayList<IEventHandler>();
                toBeCalled.add(info.mHandler);
            }
        }

        // Wildcard match for root
        node = mTreeHandlerList;
        for (HandlerInfo info : node.mHandlers)
        {
            if (info.mFilter != null
                    && !info.mFilter.match(pEvent.getProperties()))
                continue;
            if (toBeCalled == null)
                toBeCalled = new ArrayList<IEventHandler>();
            toBeCalled.add(info.mHandler);
        }

        StringTokenizer tokenizer = new StringTokenizer(topic, "/");
        while (tokenizer.hasMoreElements())
        {
            String token = tokenizer.nextToken();
            HandlerNode nextNode = node.mChildren.get(token);

            if (nextNode == null)
                break;

            for (HandlerInfo info : nextNode.mHandlers)
            {
                if (info.mFilter != null
                        && !info.mFilter.match(pEvent.getProperties()))
                    continue;
                if (toBeCalled == null)
                    toBeCalled = new ArrayList<IEventHandler>();
                toBeCalled.add(info.mHandler);
            }

            node = nextNode;
        }

        // Handlers run only after all matching is done, so a change to the registrations during
        // dispatch does not alter who receives this event; a handler registered under several
        // matching topics is called once for each.
        if (toBeCalled != null)
            for (IEventHandler handler : toBeCalled)
                handler.handleEvent(pEvent);
    }

    public void addEventHandler(ServiceReference pHandlerRef)
    {
        // A service without event.topics is ignored, and a malformed event.filter throws
        // ServicesPlatformException before anything is registered.
        String eventTopic = (String) pHandlerRef.getProperty("event.topics");
        String eventFilter = (String) pHandlerRef.getProperty("event.filter");
        if (eventTopic == null)
            return;

        Filter filter = null;
        if (eventFilter != null)
            try
            {
                filter = FrameworkUtil.createFilter(eventFilter);
            }
            catch (InvalidSyntaxException ex)
            {
                throw new ServicesPlatformException(ex);
            }

        // Declarative Services binds the handlers present at activation before activate() runs,
        // so the handler is fetched through the bundle that registered it.
        IEventHandler handler =
                (IEventHandler) pHandlerRef.getBundle().getBundleContext().getService(
                        pHandlerRef);

        HandlerInfo info = new HandlerInfo(filter, handler);
        if (eventTopic.endsWith("*"))
        {
            HandlerNode currentNode = mTreeHandlerList;
            StringTokenizer tokenizer = new StringTokenizer(eventTopic, "/");
            while (tokenizer.hasMoreElements())
            {
                String token = tokenizer.nextToken();
                if (token.equals("*"))
                {
                    currentNode.mHandlers.add(info);
                    continue;
                }

                HandlerNode nextNode = currentNode.mChildren.get(token);
                if (nextNode == null)
                {
                    HandlerNode newNode = new HandlerNode();
                    // putIfAbsent makes concurrent registrations of the same token share one node:
                    // the thread that loses the race uses the node already stored.
                    nextNode = currentNode.mChildren.putIfAbsent(token, newNode);
                    if (nextNode == null)
                        nextNode = newNode;
                }
                currentNode = nextNode;
            }
        }
        else
        {
            HandlerNode node = mExactHandlerList.get(eventTopic);
            if (node == null)
            {
                HandlerNode newNode = new HandlerNode();
                // Same race handling as in the tree, so one node per exact topic is ever stored.
                node = mExactHandlerList.putIfAbsent(eventTopic, newNode);
                if (node == null)
                    node = newNode;
            }
            node.mHandlers.add(info);
        }
    }

    /**
     * Follows the same token path as addEventHandler to reach the node the handler was added to;
     * only the handler is compared, not its filter.
     */
    public void removeEventHandler(ServiceReference pHandlerRef)
    {
        String eventTopic = (String) pHandlerRef.getProperty("event.topics");
        // handlers without a topic were never registered
        if (eventTopic == null)
            return;

        IEventHandler handler =
                (IEventHandler) pHandlerRef.getBundle().getBundleContext().getService(
                        pHandlerRef);

        if (eventTopic.endsWith("*"))
        {
            HandlerNode currentNode = mTreeHandlerList;
            StringTokenizer tokenizer = new StringTokenizer(eventTopic, "/");
            while (tokenizer.hasMoreElements())
            {
                String token = tokenizer.nextToken();
                if (token.equals("*"))
                {
                    removeFromNode(currentNode, handler);
                    continue;
                }

                HandlerNode nextNode = currentNode.mChildren.get(token);
                if (nextNode == null)
                {
                    HandlerNode newNode = new HandlerNode();
                    nextNode = currentNode.mChildren.putIfAbsent(token, newNode);
                    if (nextNode == null)
                        nextNode = newNode;
                }
                currentNode = nextNode;
            }
        }
        else
        {
            HandlerNode node = mExactHandlerList.get(eventTopic);
            if (node == null)
            {
                HandlerNode newNode = new HandlerNode();
                node = mExactHandlerList.putIfAbsent(eventTopic, newNode);
                if (node == null)
                    node = newNode;
            }
            removeFromNode(node, handler);
        }
    }

    /**
     * Removes only the first entry whose handler equals pHandler, so a handler added twice to one
     * node needs two removals. Removal goes through the list rather than the iterator because
     * copy-on-write iterators do not support remove.
     */
    private void removeFromNode(HandlerNode pNode, IEventHandler pHandler)
    {
        Iterator<HandlerInfo> iterator = pNode.mHandlers.iterator();
        while (iterator.hasNext())
        {
            HandlerInfo info = iterator.next();
            if (pHandler.equals(info.mHandler))
            {
                pNode.mHandlers.remove(info);
                break;
            }
        }
    }
}
