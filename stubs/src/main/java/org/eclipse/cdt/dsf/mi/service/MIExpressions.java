/*
 * Stand-in for CDT's MI class of the same name (CDT can't be had here; see README).
 */
package org.eclipse.cdt.dsf.mi.service;

import java.util.Hashtable;

import org.eclipse.cdt.dsf.concurrent.ImmediateRequestMonitor;
import org.eclipse.cdt.dsf.concurrent.RequestMonitor;
import org.eclipse.cdt.dsf.datamodel.AbstractDMContext;
import org.eclipse.cdt.dsf.datamodel.IDMContext;
import org.eclipse.cdt.dsf.debug.service.IExpressions;
import org.eclipse.cdt.dsf.gdb.internal.GdbPlugin;
import org.eclipse.cdt.dsf.service.AbstractDsfService;
import org.eclipse.cdt.dsf.service.DsfSession;
import org.osgi.framework.BundleContext;

/**
 * Expressions service of GDB/MI; here it creates expression contexts.
 */
public class MIExpressions extends AbstractDsfService implements IExpressions {

	/**
	 * An expression, child of the context it is evaluated in.
	 */
	public static class ExpressionDMC extends AbstractDMContext implements IExpressionDMContext {
		private final String fExpression;

		public ExpressionDMC(String sessionId, String expression, IDMContext parent) {
			super(sessionId, new IDMContext[] { parent });
			fExpression = expression;
		}

		@Override
		public boolean equals(Object obj) {
			return baseEquals(obj) && fExpression.equals(((ExpressionDMC) obj).fExpression);
		}

		@Override
		public int hashCode() {
			return baseHashCode() + fExpression.hashCode();
		}

		@Override
		public String toString() {
			return getParents()[0] + ".expr[" + fExpression + "]"; //$NON-NLS-1$ //$NON-NLS-2$
		}
	}

	public MIExpressions(DsfSession session) {
		super(session);
	}

	@Override
	protected BundleContext getBundleContext() {
		return GdbPlugin.getBundleContext();
	}

	@Override
	public void initialize(final RequestMonitor rm) {
		super.initialize(new ImmediateRequestMonitor(rm) {
			@Override
			protected void handleSuccess() {
				register(new String[] { IExpressions.class.getName(), MIExpressions.class.getName() },
						new Hashtable<String, String>());
				rm.done();
			}
		});
	}

	@Override
	public void shutdown(RequestMonitor rm) {
		unregister();
		super.shutdown(rm);
	}

	/**
	 * Creating contexts is all this stub's service does; CDT's MIExpressions also reads expression
	 * values, formats and subexpressions and writes values.
	 */
	@Override
	public IExpressionDMContext createExpression(IDMContext ctx, String expression) {
		return new ExpressionDMC(getSession().getId(), expression, ctx);
	}
}
