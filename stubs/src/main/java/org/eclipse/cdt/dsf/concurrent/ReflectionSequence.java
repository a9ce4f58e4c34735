/*
 * Stand-in for CDT's DSF class of the same name (CDT can't be had here; see README).
 */
package org.eclipse.cdt.dsf.concurrent;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * A sequence whose steps are public methods annotated with {@link Execute}, each taking a
 * RequestMonitor. {@link #getExecutionOrder(String)} names them in order; a name that is not such
 * a method is a group, whose own order is asked for in turn, starting with
 * {@link #GROUP_TOP_LEVEL}.
 */
public abstract class ReflectionSequence extends Sequence {

	public static final String GROUP_TOP_LEVEL = "GROUP_TOP_LEVEL"; //$NON-NLS-1$

	/**
	 * Marks a step method of a reflection sequence.
	 */
	@Retention(RetentionPolicy.RUNTIME)
	@Target(ElementType.METHOD)
	public @interface Execute {
	}

	private Step[] fReflectionSteps;

	public ReflectionSequence(DsfExecutor executor, RequestMonitor rm) {
		super(executor, rm);
	}

	public ReflectionSequence(DsfExecutor executor, IProgressMonitor pm, String taskName, String rollbackTaskName) {
		super(executor, pm, taskName, rollbackTaskName);
	}

	public ReflectionSequence(DsfExecutor executor, RequestMonitorWithProgress rm, String taskName,
			String rollbackTaskName) {
		super(executor, rm, taskName, rollbackTaskName);
	}

	/**
	 * Returns the step method and group names of a group, or null for an unknown group.
	 */
	protected abstract String[] getExecutionOrder(String groupName);

	@Override
	public Step[] getSteps() {
		if (fReflectionSteps == null) {
			List<Step> steps = new ArrayList<>();
			addSteps(GROUP_TOP_LEVEL, steps);
			fReflectionSteps = steps.toArray(new Step[steps.size()]);
		}
		return fReflectionSteps;
	}

	private void addSteps(String group, List<Step> steps) {
		String[] order = getExecutionOrder(group);
		if (order == null) {
			throw new IllegalArgumentException("Unknown step or group: " + group); //$NON-NLS-1$
		}
		for (String name : order) {
			Method execute = findMethod(name);
			if (execute != null) {
				steps.add(new ReflectionStep(execute));
			} else {
				addSteps(name, steps);
			}
		}
	}

	private Method findMethod(String name) {
		for (Method m : getClass().getMethods()) {
			if (m.getName().equals(name) && m.isAnnotationPresent(Execute.class) && m.getParameterCount() == 1
					&& m.getParameterTypes()[0] == RequestMonitor.class) {
				return m;
			}
		}
		return null;
	}

	private class ReflectionStep extends Step {
		private final Method fExecute;

		ReflectionStep(Method execute) {
			fExecute = execute;
		}

		@Override
		public void execute(RequestMonitor rm) {
			try {
				fExecute.setAccessible(true);
				fExecute.invoke(ReflectionSequence.this, rm);
			} catch (InvocationTargetException e) {
				Throwable cause = e.getCause();
				throw cause instanceof RuntimeException ? (RuntimeException) cause : new RuntimeException(cause);
			} catch (IllegalAccessException e) {
				throw new RuntimeException(e);
			}
		}
	}
}
