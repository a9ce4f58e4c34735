/*
 * Exposes GDB/MI variable-object and memory commands as a registered DSF service that callers use
 * synchronously. Each public method first checks that initialization has filled the session,
 * command-control and expressions fields. It then builds an MI command from the command factory,
 * wraps it in a Query run on the session executor, and blocks on the Query's result with a fixed
 * timeout, a caller-given timeout or none. Failures, MI error replies and most exceptions become a
 * null, empty or zero result rather than propagating. Because the calling thread blocks on the
 * query, these methods must not run on the session executor thread that the query itself needs.
 */
package com.cyralix.debug.liveexpressions;

import com.cyralix.debug.Activator;
import com.cyralix.debug.utils.ToolUtil;
import com.cyralix.logging.ide.LogManager;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.eclipse.cdt.dsf.concurrent.DataRequestMonitor;
import org.eclipse.cdt.dsf.concurrent.DsfExecutor;
import org.eclipse.cdt.dsf.concurrent.ImmediateRequestMonitor;
import org.eclipse.cdt.dsf.concurrent.Query;
import org.eclipse.cdt.dsf.concurrent.RequestMonitor;
import org.eclipse.cdt.dsf.debug.service.IExpressions;
import org.eclipse.cdt.dsf.debug.service.command.BufferedCommandControl;
import org.eclipse.cdt.dsf.debug.service.command.CommandCache;
import org.eclipse.cdt.dsf.debug.service.command.ICommand;
import org.eclipse.cdt.dsf.gdb.internal.GdbPlugin;
import org.eclipse.cdt.dsf.gdb.service.command.IGDBControl;
import org.eclipse.cdt.dsf.mi.service.IMICommandControl;
import org.eclipse.cdt.dsf.mi.service.command.CommandFactory;
import org.eclipse.cdt.dsf.mi.service.command.output.MIDataReadMemoryInfo;
import org.eclipse.cdt.dsf.mi.service.command.output.MIDataWriteMemoryInfo;
import org.eclipse.cdt.dsf.mi.service.command.output.MIVarAssignInfo;
import org.eclipse.cdt.dsf.mi.service.command.output.MIVarCreateInfo;
import org.eclipse.cdt.dsf.mi.service.command.output.MIVarDeleteInfo;
import org.eclipse.cdt.dsf.mi.service.command.output.MIVarEvaluateExpressionInfo;
import org.eclipse.cdt.dsf.mi.service.command.output.MIVarListChildrenInfo;
import org.eclipse.cdt.dsf.mi.service.command.output.MIVarSetFormatInfo;
import org.eclipse.cdt.dsf.mi.service.command.output.MIVarShowAttributesInfo;
import org.eclipse.cdt.dsf.mi.service.command.output.MIVarUpdateInfo;
import org.eclipse.cdt.dsf.service.AbstractDsfService;
import org.eclipse.cdt.dsf.service.DsfServicesTracker;
import org.eclipse.cdt.dsf.service.DsfSession;
import org.eclipse.debug.core.model.MemoryByte;
import org.osgi.framework.BundleContext;

@SuppressWarnings("restriction")
public class GDBVarManagerService extends AbstractDsfService implements IGDBVarManagerService {
	/**
	 * These three fields are null until doInitialize sets them, and stay null if a service was not
	 * found. The methods check them for null, so calls made before initialization return their
	 * failure value early.
	 */
	private IMICommandControl fCommandControl;
	private DsfSession fSession;
	private IExpressions fExpressions;

	public GDBVarManagerService(DsfSession session) {
		super(session);
	}

	@Override
	public void initialize(final RequestMonitor rm) {
		// The service lookups and registration run only after the base class has initialized
		// successfully; if base initialization fails, the wrapping monitor passes the failure on
		// to rm and doInitialize never runs.
		super.initialize(new RequestMonitor(getExecutor(), rm) {
			@Override
			protected void handleSuccess() {
				doInitialize(rm);
			}
		});
	}

	private void doInitialize(RequestMonitor rm) {
		// Initialization code
        fSession = getSession();
        // Both lookups go through this session's services tracker, so they resolve to services of
        // the same GDB session; either may come back null.
        fCommandControl = getServicesTracker().getService(IMICommandControl.class);
        fExpressions = getServicesTracker().getService(IExpressions.class);
		
		// Register the service
		register(new String[] { IGDBVarManagerService.class.getName() }, new Hashtable<String, String>());

		rm.done();
	}

	@Override
	public void shutdown(RequestMonitor requestMonitor) {
		// unregister runs only after the base shutdown has succeeded, and the caller's monitor
		// completes after that.
		super.shutdown(new ImmediateRequestMonitor(requestMonitor) {
			@Override
			protected void handleSuccess() {
				// Perform shutdown operations
				unregister();

				requestMonitor.done();
			}
		});
	}

	@Override
	protected BundleContext getBundleContext() {
		return Activator.getBundleContext();
	}
	@Override
	public MIVarCreateInfo createExpVar(String expression, boolean[] checkResult) {
		// checkResult[0] stays true for every outcome except a timeout, so a caller receiving null
		// can tell a GDB that did not answer in time (false) from a rejected or failed command
		// (true).
		checkResult[0] = true;
        if (fSession == null || fCommandControl == null || fExpressions == null)
        	return null;
		if (expression == null) {
			return null;
		}
        DsfExecutor executor = fSession.getExecutor();
        if (executor == null)
            return null;
		CommandFactory comFac = fCommandControl.getCommandFactory();
        // The expression context is created under the command control's context, and the same
        // expression text is passed with it to -var-create.
        IExpressions.IExpressionDMContext iexprDmContext =
                fExpressions.createExpression(fCommandControl.getContext(), expression);
        final ICommand<MIVarCreateInfo> commandCreate = comFac.createMIVarCreate(iexprDmContext, expression);
        Query<MIVarCreateInfo> q = new Query<MIVarCreateInfo>() {
            @Override
            protected void execute(DataRequestMonitor<MIVarCreateInfo> rm) {
            	fCommandControl.queueCommand(commandCreate, rm);
            }
        };
		executor.execute(q);
        try {
            // Waits at most 2000 ms, twice the 1000 ms limit used by the other fixed-timeout
            // methods.
            MIVarCreateInfo vcinfo = q.get(2000, TimeUnit.MILLISECONDS);
        	if (vcinfo == null)
        		return null;
        	if (vcinfo.isError())
        		return null;
        	return vcinfo;
        } catch (InterruptedException | ExecutionException | RejectedExecutionException e) {
        	return null;
        } catch (TimeoutException e) {
        	// A timeout is reported to the caller as a failed check
        	checkResult[0] = false;
        	e.printStackTrace();
        }
        return null;
	}
	
	@Override
	public MIVarUpdateInfo updateExpVarValue(String varName, long timeoutMs) {
		if (fSession == null || fCommandControl == null)
			return null;
		if (varName == null) {
			return null;
		}
        DsfExecutor executor = fSession.getExecutor();
        if (executor == null)
            return null;
		CommandFactory comFac = fCommandControl.getCommandFactory();
        final ICommand<MIVarUpdateInfo> commandVarUpdate = comFac.createMIVarUpdate(fCommandControl.getContext(), varName);

        Query<MIVarUpdateInfo> q = new Query<MIVarUpdateInfo>() {
            @Override
            protected void execute(DataRequestMonitor<MIVarUpdateInfo> rm) {
            	fCommandControl.queueCommand(commandVarUpdate, rm);
            }
        };
        executor.execute(q);
        try {
            // The timeout comes from the caller. Every exception, including a timeout, is
            // swallowed and yields null, so unlike createExpVar a timeout cannot be told apart
            // from an error.
            MIVarUpdateInfo updateInfo = q.get(timeoutMs, TimeUnit.MILLISECONDS);
        	if (updateInfo == null)
        		return null;
        	if (updateInfo.isError())
        		return null;
        	return updateInfo;
        } catch (InterruptedException e) {
        	Thread.currentThread().interrupt();
        } catch (RejectedExecutionException | ExecutionException | TimeoutException e) {
        }
        return null;		
	}

	/**
	 * Batch update of variable values. A -var-update query is queued for every variable,
	 * then all responses are collected under a single total-timeout budget shared by the
	 * whole batch.
	 *
	 * @param varNames array of GDB variable object names; {@code null} entries are skipped
	 * @param timeoutMs total timeout in milliseconds for the entire batch
	 * @return array parallel to input; result is {@code null} for failed or skipped items
	 */
	@Override
	public MIVarUpdateInfo[] updateExpVarValues(String[] varNames, long timeoutMs) {
		// The array is allocated before any check, so every early return still gives an array the
		// same length as varNames, with null in each slot that was not filled.
		MIVarUpdateInfo[] results = new MIVarUpdateInfo[varNames.length];
		if (fSession == null || fCommandControl == null)
			return results;
		DsfExecutor executor = fSession.getExecutor();
		if (executor == null)
			return results;
		CommandFactory comFac = fCommandControl.getCommandFactory();

		// Build and queue one query per variable.
		// If the executor rejects a query (RejectedExecutionException),
		// cancel all already-submitted queries before returning.
		List<Query<MIVarUpdateInfo>> queries = new ArrayList<>(varNames.length);
		// Null names get a null placeholder, so queries stays index-aligned with varNames and
		// results; the collection loop skips those slots and leaves their results null.
		for (final String varName : varNames) {
			if (varName == null) {
				queries.add(null);
				continue;
			}
			final ICommand<MIVarUpdateInfo> command =
					comFac.createMIVarUpdate(fCommandControl.getContext(), varName);
			Query<MIVarUpdateInfo> q = new Query<MIVarUpdateInfo>() {
				@Override
				protected void execute(DataRequestMonitor<MIVarUpdateInfo> rm) {
					fCommandControl.queueCommand(command, rm);
				}
			};
			try {
				executor.execute(q);
			} catch (RejectedExecutionException e) {
				// Executor rejected the task — cancel everything submitted so far.
				cancelQueries(queries);
				return results;
			}
			queries.add(q);
		}

		// Collect all results under a single total-timeout budget.
		boolean timedOut = false;
		// One deadline covers the whole batch. With timeoutMs 500, if the first reply takes 300
		// ms, the second may wait only the remaining 200 ms, and any query reached after the
		// deadline waits 0 ms.
		long deadline = System.currentTimeMillis() + timeoutMs;
		for (int i = 0; i < queries.size(); i++) {
			Query<MIVarUpdateInfo> q = queries.get(i);
			if (q == null)
				continue;
			try {
				// After any timeout, remaining is forced to 0, so later queries only return
				// replies that have already arrived. A query still pending throws TimeoutException
				// again and is also cancelled.
				long remaining = timedOut ? 0 : Math.max(deadline - System.currentTimeMillis(), 0);
				MIVarUpdateInfo info = q.get(remaining, TimeUnit.MILLISECONDS);
				// Replies carrying an MI error are left null, the same as skipped or failed
				// entries.
				if (info != null && !info.isError()) {
					results[i] = info;
				}
			} catch (TimeoutException e) {
				// Cancel this query; the remaining ones are only polled without waiting.
				q.cancel(false);
				timedOut = true;
			} catch (InterruptedException e) {
				// Restores the interrupt flag for the caller, cancels every queued query and
				// returns whatever results were gathered before the interrupt.
				Thread.currentThread().interrupt();
				cancelQueries(queries);
				return results;
			} catch (ExecutionException | RejectedExecutionException e) {
				// Query completed with error or was rejected — continue with partial results
			}
		}
		if (timedOut) {
			System.err.println("LiveExpressions: -var-update timed out after " + timeoutMs + " ms");
		}
		return results;
	}

	/**
	 * Used on rejection and on interrupt; the null placeholders for null names are skipped.
	 */
	private static void cancelQueries(List<Query<MIVarUpdateInfo>> queries) {
		for (Query<MIVarUpdateInfo> q : queries) {
			if (q != null)
				q.cancel(false);
		}
	}

	@Override
	public MIVarShowAttributesInfo showExpVarAttr(String varName) {
		// Check parameters
		if (fSession == null || fCommandControl == null)
			return null;

		if (varName == null) {
			return null;
		}

		// Get associated info
		DsfExecutor executor = fSession.getExecutor();
		if (executor == null)
			return null;

		// Create command
		CommandFactory comFac = fCommandControl.getCommandFactory();
		final ICommand<MIVarShowAttributesInfo> command =
				comFac.createMIVarShowAttributes(fCommandControl.getContext(), varName);

		// Queue
		Query<MIVarShowAttributesInfo> q = new Query<MIVarShowAttributesInfo>() {
			@Override
			protected void execute(DataRequestMonitor<MIVarShowAttributesInfo> rm) {
				fCommandControl.queueCommand(command, rm);
			}
		};

		try {
			executor.execute(q);
			// get() has no timeout, so it blocks until GDB replies or the query fails; an
			// unresponsive GDB holds the caller indefinitely.
			MIVarShowAttributesInfo info = q.get();
        	if (info == null)
        		return null;
        	if (info.isError())
        		return null;
        	return info;
        } catch (RejectedExecutionException | InterruptedException | ExecutionException e) {
        	// Ignore
        }
        return null;
	}
	@Override
	public MIVarAssignInfo setExpVarValue(String varName, String expression) {
		// Check parameters
		if (fSession == null || fCommandControl == null)
			return null;

		if (varName == null || expression == null) {
			return null;
		}

		// Get associated info
		DsfExecutor executor = fSession.getExecutor();
		if (executor == null)
			return null;

		// Create command
		CommandFactory comFac = fCommandControl.getCommandFactory();
		final ICommand<MIVarAssignInfo> command =
				comFac.createMIVarAssign(fCommandControl.getContext(), varName, expression);

		// Queue
		Query<MIVarAssignInfo> q = new Query<MIVarAssignInfo>() {
			@Override
			protected void execute(DataRequestMonitor<MIVarAssignInfo> rm) {
				fCommandControl.queueCommand(command, rm);
			}
		};
		
        
		try {
			executor.execute(q);
			// 1000 ms limit. A timeout is logged through LogManager while other exceptions are
			// dropped silently; both cases return null.
			MIVarAssignInfo info = q.get(1000, TimeUnit.MILLISECONDS);
	    	if (info == null)
	    		return null;
	    	if (info.isError())
	    		return null;
	    	return info;
        } catch (RejectedExecutionException | InterruptedException | ExecutionException e) {
        	// Ignore
        } catch (TimeoutException e) {
        	LogManager.getInstance().logThrowable("GDLogTest", e);
        }
        return null;
	}
	
	@Override
	public MIVarDeleteInfo deleteExpVar(String varName) {
		if (fSession == null || fCommandControl == null)
			return null;
		if (varName == null) {
			return null;
		}
        DsfExecutor executor = fSession.getExecutor();
        if (executor == null)
            return null;
		CommandFactory comFac = fCommandControl.getCommandFactory();
        final ICommand<MIVarDeleteInfo> commandDelete = comFac.createMIVarDelete(fCommandControl.getContext(), varName);

        Query<MIVarDeleteInfo> q = new Query<MIVarDeleteInfo>() {
            @Override
            protected void execute(DataRequestMonitor<MIVarDeleteInfo> rm) {
            	fCommandControl.queueCommand(commandDelete, rm);
            }
        };
		
        
        try {
            executor.execute(q);
            // 1000 ms limit. A timeout prints its stack trace, and other failures return null
            // directly.
            MIVarDeleteInfo info = q.get(1000, TimeUnit.MILLISECONDS);
        	if (info == null)
        		return null;
        	if (info.isError())
        		return null;
        	return info;
        } catch (InterruptedException | ExecutionException | RejectedExecutionException e) {
        	return null;
        } catch (TimeoutException e) {
        	e.printStackTrace();
        }
        return null;
	}

	@Override
	public MIVarListChildrenInfo listExpVarChildren(String varName, int from, int to) {
		// Check parameters
		if (fSession == null || fCommandControl == null)
			return null;

		if (varName == null) {
			return null;
		}

		// Get associated info
		DsfExecutor executor = fSession.getExecutor();
		if (executor == null)
			return null;

		// Create command; from == to == 0 lists all children
		CommandFactory comFac = fCommandControl.getCommandFactory();
		final ICommand<MIVarListChildrenInfo> commandVarListChild;
		// Any other pair, for example (0, 10), goes to the ranged form of the command with from
		// and to passed through.
		if (from == 0 && to == 0) {
			commandVarListChild = comFac.createMIVarListChildren(fCommandControl.getContext(), varName);
		} else {
			commandVarListChild = comFac.createMIVarListChildren(fCommandControl.getContext(), varName, from, to);
		}

		// Queue
		Query<MIVarListChildrenInfo> listChildQuery = new Query<MIVarListChildrenInfo>() {
			@Override
			protected void execute(DataRequestMonitor<MIVarListChildrenInfo> rm) {
				fCommandControl.queueCommand(commandVarListChild, rm);
			}
		};

		try {
			executor.execute(listChildQuery);
			// Like showExpVarAttr, this blocks with no timeout.
			MIVarListChildrenInfo varInfo = listChildQuery.get();
        	if (varInfo == null)
        		return null;
        	if (varInfo.isError())
        		return null;
        	return varInfo;
        } catch (RejectedExecutionException | InterruptedException | ExecutionException e) {
        	// Ignore
        }

		return null;
	}
	
	@Override
	public String evaluateVarExpression(String expression) {
		if (fSession == null || fCommandControl == null)
			return null;
		if (expression == null) {
			return null;
		}
        DsfExecutor executor = fSession.getExecutor();
        if (executor == null)
            return null;
		CommandFactory comFac = fCommandControl.getCommandFactory();
        final ICommand<MIVarEvaluateExpressionInfo> commandEval =
        		comFac.createMIVarEvaluateExpression(fCommandControl.getContext(), expression);
        Query<MIVarEvaluateExpressionInfo> q = new Query<MIVarEvaluateExpressionInfo>() {
            @Override
            protected void execute(DataRequestMonitor<MIVarEvaluateExpressionInfo> rm) {
            	fCommandControl.queueCommand(commandEval, rm);
            }
        };
		
        
        try {
        	executor.execute(q);
        	MIVarEvaluateExpressionInfo exprInfo =
        			q.get(1000, TimeUnit.MILLISECONDS);
        	if (exprInfo == null)
        		return null;
        	if (exprInfo.isError())
        		return null;
        	// Only the value string is returned; a reply without a value maps to null, just as an
        	// error does.
        	String retVal = exprInfo.getValue();
        	if (retVal == null)
        		return null;
        	return retVal;
        } catch (RejectedExecutionException | InterruptedException | ExecutionException e) {
        	// Ignore
        } catch (TimeoutException e) {
        	LogManager.getInstance().logThrowable("GDLogTest", e);
        }
        return null;		
	}

	@Override
	public String evaluateExpression(String expression) {
		return null;
	}

	@Override
	public MIVarSetFormatInfo setExpVarFormat(String varName, String fmt) {
		// Check parameters
		if (fSession == null || fCommandControl == null)
			return null;

		if (varName == null || fmt == null) {
			return null;
		}

		// Get associated info
		DsfExecutor executor = fSession.getExecutor();
		if (executor == null)
			return null;

		// Create command
		CommandFactory comFac = fCommandControl.getCommandFactory();
		final ICommand<MIVarSetFormatInfo> commandSetFormat =
				comFac.createMIVarSetFormat(fCommandControl.getContext(), varName, fmt);

		// Queue
		Query<MIVarSetFormatInfo> q = new Query<MIVarSetFormatInfo>() {
			@Override
			protected void execute(DataRequestMonitor<MIVarSetFormatInfo> rm) {
				fCommandControl.queueCommand(commandSetFormat, rm);
			}
		};
		
        
		try {
			executor.execute(q);
			// 1000 ms limit; as in setExpVarValue, only a timeout is logged.
			MIVarSetFormatInfo formatInfo = q.get(1000, TimeUnit.MILLISECONDS);
	    	if (formatInfo == null)
	    		return null;
	    	if (formatInfo.isError())
	    		return null;
	    	return formatInfo;
        } catch (RejectedExecutionException | InterruptedException | ExecutionException e) {
        	// Ignore
        } catch (TimeoutException e) {
        	LogManager.getInstance().logThrowable("GDLogTest", e);
        }
        return null;
	}

	@Override
	public long getMemoryValue(String address, int iByteCount, boolean[] checkResult) {
		// Returns 0 when the read fails or yields no bytes, so a zero result is only meaningful
		// when checkResult[0] is true.
		long ret = 0;
		byte[] bytes = getMemoryBlock(address, iByteCount, checkResult);
		if (!checkResult[0] || bytes == null || bytes.length == 0) {
			return ret;
		}

		byte[] reversed = Arrays.copyOf(bytes, bytes.length);

		// Reverse the byte order so the most significant byte comes first
		for (int i = 0, j = reversed.length - 1; i < j; i++, j--) {
			byte temp = reversed[i];
			reversed[i] = reversed[j];
			reversed[j] = temp;
		}
		// Worked example: bytes read as {0x34, 0x12} are reversed to {0x12, 0x34}. Signum 1 makes
		// BigInteger read them as the non-negative value 0x1234 = 4660, even when the top bit of
		// the first byte is set.
		BigInteger bigInteger = new BigInteger(1, reversed);
		bigInteger = ToolUtil.toUnsigned(bigInteger);
		// The low 64 bits are kept, so 8 bytes with the top bit set give a negative long.
		ret = bigInteger.longValue();
		return ret;
	}

	@Override
	public byte[] getMemoryBlock(String address, int iByteCount, boolean[] checkResult) {
		// checkResult[0] starts false and becomes true only after a block has been copied, so
		// every early return and caught failure reports false along with an empty array.
		checkResult[0] = false;
		if (fSession == null || fCommandControl == null)
			return new byte[0];
		DsfExecutor executor = fSession.getExecutor();
		if (executor == null)
			return new byte[0];
		CommandFactory comFac = fCommandControl.getCommandFactory();
		IGDBControl gdbControl = getServicesTracker().getService(IGDBControl.class);

		// Requests one row of iByteCount one-byte words at offset 0 from address, with no
		// character column. It uses the GDB control's context rather than fCommandControl's.
		final ICommand<MIDataReadMemoryInfo> commandReadMemory =
				comFac.createMIDataReadMemory(gdbControl.getContext(), 0, address, 0, 1, 1, iByteCount, null);

		Query<MIDataReadMemoryInfo> q = new Query<MIDataReadMemoryInfo>() {
			@Override
			protected void execute(DataRequestMonitor<MIDataReadMemoryInfo> drm) {
				fCommandControl.queueCommand(commandReadMemory, drm);
			}
		};
		executor.execute(q);
		try {
			MIDataReadMemoryInfo readInfo = q.get(1000, TimeUnit.MILLISECONDS);

			MemoryByte[] bytes = readInfo.getMIMemoryBlock();
			byte[] block = new byte[bytes.length];
			// Each MemoryByte is reduced to its raw value byte; any flags it carries are dropped.
			for (int i = 0; i < bytes.length; i++) {
				block[i] = bytes[i].getValue();
			}
			checkResult[0] = true;
			return block;
		} catch (RejectedExecutionException | InterruptedException | ExecutionException | TimeoutException e) {
			// The failure is printed to standard error, and checkResult[0] stays false to report
			// it to the caller.
			System.err.println("Failed to read memory at address " + address + ": " + e.getMessage());
			return new byte[0];
		}

	}

	@Override
	public int setMemory(String address, String value, int iByteCount) {
		int ret = -1;
		if (fSession == null || fCommandControl == null)
			return ret;
		// No write is attempted once the session is no longer active.
		if (!fSession.isActive()) {
			return -1;
		}

		// A new tracker on the GDB plugin's bundle context, keyed by this session's id, finds the
		// IGDBControl for the same session.
		DsfServicesTracker dsfServicesTracker = new DsfServicesTracker(GdbPlugin.getBundleContext(), fSession.getId());
		final IGDBControl gdbControl =
				dsfServicesTracker.getService(IGDBControl.class);
		dsfServicesTracker.dispose();

		if (gdbControl == null) {
			return -1;
		}
		// The write goes through a CommandCache layered over a BufferedCommandControl built on the
		// GDB control, instead of through fCommandControl.
		BufferedCommandControl bufferedCommandControl = new BufferedCommandControl(gdbControl, getExecutor(), 2);
		CommandCache commandCache = new CommandCache(getSession(), bufferedCommandControl);
		// The cache only issues commands for contexts marked available, so the GDB context is
		// marked available before the write is executed.
		commandCache.setContextAvailable(gdbControl.getContext(), true);
		CommandFactory factory = gdbControl.getCommandFactory();
		// Hex values ("0x...") use format 0, everything else format 3
		int format = 0;
		// An "x" anywhere in value selects format 0: "0x1F" uses 0, while "255" uses 3.
		if (value.contains("x")) {
			format = 0;
		} else {
			format = 3;
		}
		// The write is queued asynchronously with a result monitor whose outcome is not inspected,
		// so the method returns 0 once it is sent, without waiting for the write to complete.
		commandCache.execute(factory.createMIDataWriteMemory(gdbControl.getContext(), 0, address, format, iByteCount,
						value),
				new DataRequestMonitor<MIDataWriteMemoryInfo>(getExecutor(),
						null));

		return 0;
	}
}
