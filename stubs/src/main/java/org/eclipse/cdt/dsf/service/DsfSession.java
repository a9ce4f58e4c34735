/*
 * Stand-in for CDT's DSF class of the same name (CDT can't be had here; see README).
 */
package org.eclipse.cdt.dsf.service;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Dictionary;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.eclipse.cdt.dsf.concurrent.DsfExecutor;
import org.eclipse.cdt.dsf.gdb.internal.GdbPlugin;
import org.osgi.framework.Filter;

/**
 * A DSF session: an id, the executor its services use, the listeners of its service events and
 * its model adapters. Started and ended sessions are announced to static listeners.
 */
public class DsfSession {

	public interface SessionStartedListener {
		void sessionStarted(DsfSession session);
	}

	public interface SessionEndedListener {
		void sessionEnded(DsfSession session);
	}

	private static int fgSessionIdCounter;
	private static final Map<String, DsfSession> fgActiveSessions = new LinkedHashMap<>();
	private static final List<SessionStartedListener> fgStartedListeners = new CopyOnWriteArrayList<>();
	private static final List<SessionEndedListener> fgEndedListeners = new CopyOnWriteArrayList<>();

	private final String fId;
	private final String fOwnerId;
	private final DsfExecutor fExecutor;
	private volatile boolean fActive = true;
	private int fServiceStartupCounter;
	private final Map<Object, Filter> fListeners = new LinkedHashMap<>();
	private final Map<Class<?>, Object> fAdapters = new ConcurrentHashMap<>();

	private DsfSession(String id, String ownerId, DsfExecutor executor) {
		fId = id;
		fOwnerId = ownerId;
		fExecutor = executor;
	}

	public static DsfSession startSession(DsfExecutor executor, String ownerId) {
		DsfSession session;
		synchronized (fgActiveSessions) {
			session = new DsfSession(Integer.toString(fgSessionIdCounter++), ownerId, executor);
			fgActiveSessions.put(session.getId(), session);
		}
		for (SessionStartedListener listener : fgStartedListeners) {
			listener.sessionStarted(session);
		}
		return session;
	}

	public static void endSession(DsfSession session) {
		synchronized (fgActiveSessions) {
			if (fgActiveSessions.remove(session.getId()) == null) {
				return;
			}
		}
		session.fActive = false;
		for (SessionEndedListener listener : fgEndedListeners) {
			listener.sessionEnded(session);
		}
		synchronized (session.fListeners) {
			session.fListeners.clear();
		}
		session.fAdapters.clear();
	}

	public static boolean isSessionActive(String sessionId) {
		synchronized (fgActiveSessions) {
			return sessionId != null && fgActiveSessions.containsKey(sessionId);
		}
	}

	public static DsfSession getSession(String sessionId) {
		synchronized (fgActiveSessions) {
			return sessionId != null ? fgActiveSessions.get(sessionId) : null;
		}
	}

	public static DsfSession[] getActiveSessions() {
		synchronized (fgActiveSessions) {
			return fgActiveSessions.values().toArray(new DsfSession[0]);
		}
	}

	public static void addSessionStartedListener(SessionStartedListener listener) {
		fgStartedListeners.add(listener);
	}

	public static void removeSessionStartedListener(SessionStartedListener listener) {
		fgStartedListeners.remove(listener);
	}

	public static void addSessionEndedListener(SessionEndedListener listener) {
		fgEndedListeners.add(listener);
	}

	public static void removeSessionEndedListener(SessionEndedListener listener) {
		fgEndedListeners.remove(listener);
	}

	public String getId() {
		return fId;
	}

	public DsfExecutor getExecutor() {
		return fExecutor;
	}

	public boolean isActive() {
		return fActive;
	}

	public synchronized int getAndIncrementServiceStartupCounter() {
		return fServiceStartupCounter++;
	}

	/**
	 * Adds a listener whose public {@link DsfServiceEventHandler} methods receive this session's
	 * events.
	 *
	 * @param filter if not null, only events of services whose properties match it are delivered
	 */
	public void addServiceEventListener(Object listener, Filter filter) {
		synchronized (fListeners) {
			fListeners.put(listener, filter);
		}
	}

	public void removeServiceEventListener(Object listener) {
		synchronized (fListeners) {
			fListeners.remove(listener);
		}
	}

	/**
	 * Delivers the event on the session's executor to each listener's handler methods whose
	 * parameter type the event is an instance of.
	 *
	 * @param serviceProperties the properties of the service sending the event, matched against the
	 *            listeners' filters
	 */
	public void dispatchEvent(final Object event, final Dictionary<?, ?> serviceProperties) {
		fExecutor.execute(() -> doDispatchEvent(event, serviceProperties));
	}

	@SuppressWarnings("unchecked")
	private void doDispatchEvent(Object event, Dictionary<?, ?> serviceProperties) {
		List<Map.Entry<Object, Filter>> listeners;
		synchronized (fListeners) {
			listeners = new ArrayList<>(fListeners.entrySet());
		}
		for (Map.Entry<Object, Filter> entry : listeners) {
			Filter filter = entry.getValue();
			if (filter != null && serviceProperties != null
					&& !filter.match((Dictionary<String, ?>) serviceProperties)) {
				continue;
			}
			Object listener = entry.getKey();
			for (Method m : listener.getClass().getMethods()) {
				if (!m.isAnnotationPresent(DsfServiceEventHandler.class) || m.getParameterCount() != 1
						|| !m.getParameterTypes()[0].isInstance(event)) {
					continue;
				}
				synchronized (fListeners) {
					if (!fListeners.containsKey(listener)) {
						break;
					}
				}
				try {
					m.setAccessible(true);
					m.invoke(listener, event);
				} catch (InvocationTargetException e) {
					GdbPlugin.log(e.getCause());
				} catch (IllegalAccessException | RuntimeException e) {
					GdbPlugin.log(e);
				}
			}
		}
	}

	public void registerModelAdapter(Class<?> adapterType, Object adapter) {
		fAdapters.put(adapterType, adapter);
	}

	/**
	 * Returns the adapter registered for the given type, e.g. the session's ILaunch.
	 */
	public <T> T getModelAdapter(Class<T> adapterType) {
		return adapterType.cast(fAdapters.get(adapterType));
	}

	@Override
	public String toString() {
		return "DSF Session " + fId + " (" + fOwnerId + ")"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	}
}
