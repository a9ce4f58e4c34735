/*
 * Finds the live CDT DSF/GDB debug session behind the Eclipse debug selection and reads or writes
 * target memory through GDB MI commands. getSession and isSessionTerminated turn the selected
 * element into a DsfSession, or null once its launch has ended; getExecutor also depends on that
 * selection. getMemory queues a read on the session executor, blocks for the reply
 * and records in the shared static fSuspended whether the target was stopped. The static flag
 * isNonStop changes how getMemory treats a running target.
 */
package com.cyralix.debug.utils;

import com.cyralix.logging.ide.LogManager;

import java.math.BigInteger;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.eclipse.cdt.dsf.concurrent.DataRequestMonitor;
import org.eclipse.cdt.dsf.concurrent.DsfExecutor;
import org.eclipse.cdt.dsf.concurrent.Query;
import org.eclipse.cdt.dsf.datamodel.DMContexts;
import org.eclipse.cdt.dsf.datamodel.IDMContext;
import org.eclipse.cdt.dsf.debug.service.IRunControl;
import org.eclipse.cdt.dsf.debug.service.command.BufferedCommandControl;
import org.eclipse.cdt.dsf.debug.service.command.CommandCache;
import org.eclipse.cdt.dsf.debug.service.command.ICommand;
import org.eclipse.cdt.dsf.gdb.internal.GdbPlugin;
import org.eclipse.cdt.dsf.gdb.launching.GdbLaunch;
import org.eclipse.cdt.dsf.gdb.service.command.IGDBControl;
import org.eclipse.cdt.dsf.mi.service.IMICommandControl;
import org.eclipse.cdt.dsf.mi.service.IMIProcesses;
import org.eclipse.cdt.dsf.mi.service.command.CommandFactory;
import org.eclipse.cdt.dsf.mi.service.command.output.MIDataReadMemoryInfo;
import org.eclipse.cdt.dsf.mi.service.command.output.MIDataWriteMemoryInfo;
import org.eclipse.cdt.dsf.service.DsfServicesTracker;
import org.eclipse.cdt.dsf.service.DsfSession;
import org.eclipse.cdt.dsf.ui.viewmodel.datamodel.IDMVMContext;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.model.IProcess;
import org.eclipse.debug.core.model.MemoryByte;
import org.eclipse.debug.ui.DebugUITools;

/***
 * 
 * GDB debug utils
 *
 */
public class GdbDebugUtil {
	// Whether the target was found suspended on the last memory read
	public static boolean fSuspended = true;
	
	public static boolean fGDBDebug = true;

	// Mark the debug mode whether NonStop or StopOnAll
	public static boolean isNonStop = true;

	public static String topView = "";

	public static IRunControl.IExecutionDMContext executionDMContext;
	
	public static final int THREAD_DISPOSED = 0;
	public static final int WAIT_UPDATE = 1;
	public static final int REALTIMER_UPDATE = 2; 
	public static final int SINGLE_UPDATE = 3;
	
	/**
	 * Turns the current selection into a session: a DsfSession is taken as is, a process is
	 * swapped for its launch, a GdbLaunch gives its session, and a view-model element gives the
	 * session named by its data-model context's ID. Any other selection, or a session whose launch
	 * has ended, yields null.
	 */
	public static Object getSession() {
		Object context = DebugUITools.getDebugContext();
		Object session = null;
		if (context != null) {
			if (context instanceof DsfSession)
				session = context;
			if (context instanceof IProcess)
				context = ((IProcess) context).getLaunch();
			if (context instanceof GdbLaunch)
				session = ((GdbLaunch) context).getSession();
			else if (context instanceof IDMVMContext) {
				IDMContext dmContext = ((IDMVMContext) context).getDMContext();
				if (dmContext == null)
					return null;
				else
					session = DsfSession.getSession(dmContext.getSessionId());
			}
		}
		if (session != null && isSessionTerminated(session))
			return null;

		return session;
	}

	/**
	 * Matches by identity against the session of each GdbLaunch in the launch manager; a session
	 * with no matching launch counts as terminated.
	 */
	public static boolean isSessionTerminated(Object session) {
		ILaunch[] launches = DebugPlugin.getDefault().getLaunchManager().getLaunches();
		for (int i = 0; i < launches.length; i++) {
			if (launches[i] instanceof GdbLaunch) {
				if (session == ((GdbLaunch) launches[i]).getSession()) {
					return launches[i].isTerminated();
				}
			}
		}
		return true;
	}

	/**
	 * Queues one MI memory write and returns without waiting for GDB's reply. It returns -1 for a
	 * null or inactive session or no GDB control service, otherwise THREAD_DISPOSED (0), which
	 * only means the write was sent.
	 */
	public static int setMemory(final Object sessionObj, String address,final String value,final int iByteCount,
			int maximumTimeToWait) throws TimeoutException {
		if (sessionObj == null) {
			return -1;
		}
		if (sessionObj instanceof DsfSession) {
			DsfSession session = (DsfSession) sessionObj;
			if (!session.isActive()) {
				return -1;
			}
			DsfServicesTracker tracker = new DsfServicesTracker(GdbPlugin.getBundleContext(), session.getId());
			IGDBControl gdbControl = tracker.getService(IGDBControl.class);
			tracker.dispose();
			if (gdbControl == null) {
				return -1;
			}

			// The buffered control and cache are built on every call, with their executor and
			// session taken from sessionObj.
			final BufferedCommandControl bufferedCommandControl = new BufferedCommandControl(gdbControl, session.getExecutor(), 2);
			final CommandCache commandCache = new CommandCache(session, bufferedCommandControl);
			commandCache.setContextAvailable(gdbControl.getContext(), true);

			CommandFactory factory = gdbControl.getCommandFactory();
			int format;
			// A value containing an x, such as 0x1F, selects format 0 and anything else format 3.
			if(value.contains("x")) {
				format = 0;
			} else {
				format = 3;
			}
			final ICommand<MIDataWriteMemoryInfo> writeMemoryCommand = factory.createMIDataWriteMemory(gdbControl.getContext(), 0L, address, format, iByteCount, value);
			commandCache.execute(writeMemoryCommand, new DataRequestMonitor<MIDataWriteMemoryInfo>(session.getExecutor(), null));
		}
		return THREAD_DISPOSED;
	}

	public static DsfExecutor getExecutor() {
		return ((DsfSession) getSession()).getExecutor();
	}

	/**
	 * Returns the bytes at address as one number, lowest address least significant (8 bytes with
	 * the highest bit set give the negative long of the same bits). Returns -1 for
	 * a null or inactive session or no GDB control, 0 on a failed or timed-out read or a
	 * non-DsfSession, and a fixed negative sentinel for a running target in all-stop mode.
	 */
	public static long getMemory(final Object sessionObj, String address, final int iByteCount, int maximumTimeToWait) throws TimeoutException {

		if (sessionObj == null) {
			return -1;
		}

		if (sessionObj instanceof DsfSession) {
			final DsfSession session = (DsfSession) sessionObj;
			if (!session.isActive()) {
				return -1;
			}
			
			long ret = -1;
			DsfServicesTracker tracker = new DsfServicesTracker(GdbPlugin.getBundleContext(), session.getId());
			IRunControl rc = tracker.getService(IRunControl.class);
			Object context = DebugUITools.getDebugContext();

			// The execution context comes from the current selection when it is a view-model
			// element of this session, else it is the session's thread group i1 (the one the
			// launch tracks); it sets fSuspended before any read.
			IMIProcesses processes = tracker.getService(IMIProcesses.class);
			IGDBControl gdbControl = tracker.getService(IGDBControl.class);
			final IMICommandControl commandControl = tracker.getService(IMICommandControl.class);
			tracker.dispose();
			IDMContext dmc = context instanceof IDMVMContext ? ((IDMVMContext) context).getDMContext() : null;
			if ((dmc == null || !session.getId().equals(dmc.getSessionId())) && processes != null && gdbControl != null) {
				dmc = processes.createContainerContextFromGroupId(gdbControl.getContext(), "i1");
			}
			if (rc != null && rc instanceof IRunControl  && rc.isSuspended(DMContexts.getAncestorOfType(dmc, IRunControl.IExecutionDMContext.class))) {
				fSuspended = true;
			} else {
				fSuspended = false;
				// With isNonStop false a running target is not read at all; in non-stop mode the
				// read goes ahead while it runs.
				if (!isNonStop) {
					return -19088744L;
				}			
			}
			if (gdbControl == null) {
				return -1;
			}

			DsfExecutor executor = session.getExecutor();
			if (executor == null) {
				return ret;
			}

			final CommandFactory comFac = commandControl.getCommandFactory();
			final ICommand<MIDataReadMemoryInfo> readMemoryCommand = comFac.createMIDataReadMemory(gdbControl.getContext(), 0L, address, 0, 1, 1, iByteCount, null);
			Query<MIDataReadMemoryInfo> query = new Query<MIDataReadMemoryInfo>() {
				protected void execute(DataRequestMonitor<MIDataReadMemoryInfo> drm) {
					commandControl.queueCommand(readMemoryCommand, drm);
				}
			};
			ret = 0;
			// The query runs on the session executor while this thread blocks in get for up to
			// 2000 ms, so this must not be called on that executor's thread.
			executor.execute(query);
			try {
				MIDataReadMemoryInfo memoryInfo = query.get(2000, TimeUnit.MILLISECONDS);
				MemoryByte[] bytes = memoryInfo.getMIMemoryBlock();
				byte[] arraybytes = new byte[bytes.length];
				for (int i = 0; i < bytes.length; i++) {
					// Reversal makes the lowest-address byte least significant: memory 78 56 34 12
					// gives 0x12345678.
					arraybytes[i] = bytes[bytes.length - 1 - i].getValue();
				}

				BigInteger big = new BigInteger(1, arraybytes);
				big = ToolUtil.toUnsigned(big);
				System.out.println("register value " + big.toString(16) + System.getProperty("line.separator")); 
				ret = big.longValue();
			} catch (RejectedExecutionException | InterruptedException | ExecutionException | TimeoutException e) {
				ret = 0;
			}
			return ret;
		}
		return 0;
	}

	public static void terminateAllLaunches() {
		terminateAllLaunches(null);
	}

	/**
	 * Terminates every still-running launch except currentLaunch, compared by identity, so null
	 * ends them all; a failure on one is logged and the loop continues.
	 */
	public static void terminateAllLaunches(ILaunch currentLaunch) {
		ILaunch[] launches = DebugPlugin.getDefault().getLaunchManager().getLaunches();
		for (ILaunch launch : launches) {
			try {
				if (launch != currentLaunch && !launch.isTerminated()) {
					launch.terminate();
				}
			} catch (Exception e) {
				LogManager.getInstance().logThrowable("GDLogTest", e);
			}
		}
	}
}
