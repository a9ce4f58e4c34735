/*
 * Keeps a set of peripheral registers keyed by address, groups them into contiguous address
 * regions, and runs a background thread that reads each region as one memory block through the
 * live GDB variable service. The thread decodes each register's bytes, stores the value in the
 * register, and then notifies the listeners. updatePeriRegs changes the register set and rebuilds
 * the regions under the manager's lock, and the reader copies the region list under that same
 * lock. The state passed to setThreadState decides whether the thread waits on its semaphore,
 * reads once, or keeps reading every updateTimer milliseconds.
 */
package com.cyralix.debug.ui;

import com.cyralix.debug.liveexpressions.IGDBVarManagerService;
import com.cyralix.debug.utils.GdbDebugUtil;
import com.cyralix.debug.utils.TreePeripheral;
import com.cyralix.debug.utils.TreeRegister;
import com.cyralix.debug.utils.TreeUnit;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Semaphore;

import org.eclipse.swt.widgets.Display;

public class PeripheralsViewManager {
	private List<IPeriRegListener> listeners;
	private PeriRegUpdateThread updateThread = null;
	/**
	 * Keyed by the decimal string of the register address, so two registers at one address share a
	 * single entry.
	 */
	private Map<String, TreeRegister> periRegs = new HashMap<String, TreeRegister>();
	/**
	 * Replaced as a whole on every updatePeriRegs; the reader thread reaches it only through
	 * getReadRegionsSnapshot.
	 */
	private List<ReadRegion> readRegions = new ArrayList<ReadRegion>();

	private IGDBVarManagerService liveService;

	public PeripheralsViewManager() {
		listeners = new CopyOnWriteArrayList<>();
		// The thread starts in WAIT_UPDATE, so it blocks on its semaphore until setThreadState
		// asks for a read.
		updateThread = new PeriRegUpdateThread();
		updateThread.start();
	}

	public synchronized void updatePeriRegs(TreeUnit pelement, int oper) {
		// The element must be a TreePeripheral whose children are all TreeRegister, or a
		// ClassCastException is thrown. An oper of 0 adds the children, and any other value
		// removes them.
		TreeUnit[] childUnits = ((TreePeripheral) pelement).getChildUnits();
		for (TreeUnit telement : childUnits) {
			String addrKey = Long.toString(((TreeRegister) telement).getRegisterAddr());
			if (oper == 0) { // add
				// A register already stored at the same address is kept, not replaced.
				if (!periRegs.containsKey(addrKey)) {
					periRegs.put(addrKey, (TreeRegister) telement);
				}
			} else { // delete
				if (periRegs.containsKey(addrKey)) {
					periRegs.remove(addrKey);
				}
			}
		}
		// The regions are rebuilt from the whole map on every call, even when nothing changed.
		readRegions = buildReadRegions(periRegs);
	}

	public synchronized void clearPeriRegs() {
		periRegs.clear();
		readRegions.clear();
	}

	public synchronized long getMemoryValue(String address, int iByteCount) {
		// The status is thrown away, so a failed read and a real value of 0 look the same to the
		// caller.
		boolean[] success = new boolean[1];
		return getMemoryValue(address, iByteCount, success);
	}

	public synchronized long getMemoryValue(String address, int iByteCount, boolean[] pStatus) {
		long iRet = 0;
		// Failure is set before the call, so when no registered service exists the caller still
		// sees false.
		pStatus[0] = false;

		IGDBVarManagerService service = getLiveService();
		if (service != null) {
			iRet = service.getMemoryValue(address, iByteCount, pStatus);
		}

		return iRet;
	}

	public synchronized byte[] getMemoryBlock(String address, int iByteCount, boolean[] pStatus) {
		byte[] iRet = new byte[0];
		pStatus[0] = false;

		IGDBVarManagerService service = getLiveService();
		if (service != null) {
			iRet = service.getMemoryBlock(address, iByteCount, pStatus);
		}

		return iRet;
	}

	public synchronized int setMemory(String address, String m_sValue, int iByteCount) {
		int iRet = -1;
		IGDBVarManagerService service = getLiveService();
		if (service != null) {
			iRet = service.setMemory(address, m_sValue, iByteCount);
		}
		return iRet;
	}
	/**
	 * Set the liveService instance
	 * 
	 * @param liveService The IGDBVarManagerService to use for this manager
	 */
	public synchronized void setLiveService(IGDBVarManagerService liveService) {
		this.liveService = liveService;
	}
	 
	/**
	 * Get the liveService, with automatic registration verification and retry
	 * mechanism
	 * 
	 * @return Live service if available, null otherwise
	 */
	public IGDBVarManagerService getLiveService() {
		// First check if current service is available
		if (liveService != null && liveService.isRegistered()) {
			return liveService;
		}

		// If not available, attempt to retry getting the service
		retryGetLiveService();

		// Check again after retry
		if (liveService != null && liveService.isRegistered()) {
			return liveService;
		}

		return null;
	}

	/**
	 * Retry getting the live service when it's not available.
	 * Currently only logs the retry attempt.
	 */
	private void retryGetLiveService() {
		try {
			// Log that we're attempting to retry getting the live service
			System.out.println("PeripheralsViewManager: Attempting to retry get liveService...");

		} catch (Exception e) {
			// Log any errors during retry attempt
			System.err.println("PeripheralsViewManager: Failed to retry get live service: " + e.getMessage());
		}
	}

	public void addListener(IPeriRegListener o) {
		// The contains check stops duplicate listeners. The copy-on-write list lets
		// notifyExpressionUpdate iterate while listeners are added or removed.
		if (!listeners.contains(o)) {
			listeners.add(o);
		}
	}

	public void removeListener(IPeriRegListener o) {
		listeners.remove(o);
	}

	/**
	 * Expression update notification
	 */
	private void notifyExpressionUpdate() {
		for (IPeriRegListener o : listeners) {
			// Runs on the reader thread, not on the SWT UI thread.
			o.periRegUpdate();
		}
	}

	public void setThreadState(int threadState) {
		updateThread.setThreadState(threadState);
	}

	public void setUpdateTimer(int timer) {
		updateThread.setUpdateTimer(timer);
	}

	/**
	 * Background reader thread. States: 0 = terminate, 1 = stopped (waits),
	 * 2 = running (periodic update), 3 = single update.
	 */
	public class PeriRegUpdateThread extends Thread {
		private int state;
		private int updateTimer = 1000;
		/**
		 * Starts with no permits. Each release in setThreadState wakes one acquire in run, and
		 * surplus permits only make a later wait return once before the loop checks the state
		 * again.
		 */
		private Semaphore semaphore = new Semaphore(0);

		public PeriRegUpdateThread() {
			super();
			state = GdbDebugUtil.WAIT_UPDATE;
		}

		public synchronized int getThreadState() {
			return state;
		}

		public synchronized void setThreadState(int threadState) {
			// A single update always releases a permit, even when one is already pending.
			if (GdbDebugUtil.SINGLE_UPDATE == threadState) {
				state = threadState;
				semaphore.release();
			} else if (threadState != state) {
				if (threadState == GdbDebugUtil.THREAD_DISPOSED) {
					state = threadState;
					// The interrupt breaks a pending acquire or sleep, and run then returns
					// through its InterruptedException handler.
					this.interrupt();
				} else if (GdbDebugUtil.WAIT_UPDATE == threadState) {
					state = threadState;
				} else if (GdbDebugUtil.REALTIMER_UPDATE == threadState) {
					// A permit is needed only when coming from a state in which the thread may be
					// blocked in acquire.
					if (GdbDebugUtil.WAIT_UPDATE == state || GdbDebugUtil.SINGLE_UPDATE == state) {
						state = threadState;
						semaphore.release();
					} else {
						state = threadState;
					}
				}
			}
		}

		public synchronized void setUpdateTimer(int timer) {
			updateTimer = timer;
		}

		@Override
		public void run() {
			try {
				while (true) {
					int state = getThreadState();
					if (state == GdbDebugUtil.THREAD_DISPOSED) {
						break;
					}

					if (GdbDebugUtil.WAIT_UPDATE == state) {
						semaphore.acquire();
						continue;
					}

					if (GdbDebugUtil.REALTIMER_UPDATE != state && GdbDebugUtil.SINGLE_UPDATE != state) {
						continue;
					}
					while (GdbDebugUtil.REALTIMER_UPDATE == getThreadState() || GdbDebugUtil.SINGLE_UPDATE == getThreadState()) {
						// Iterating a copy means a concurrent updatePeriRegs cannot change the
						// list during a pass.
						for (ReadRegion region : getReadRegionsSnapshot()) {
							boolean[] status = new boolean[1];
							byte[] blockBytes = getMemoryBlock(Long.toString(region.getStartAddress()),
									region.getLength(), status);
							// On a failed or short read, all-stop mode drops the rest of this
							// pass, while non-stop mode skips only this region. Listeners are
							// notified in both cases.
							if (!status[0] || blockBytes.length < region.getLength()) {
								System.out.println("Failed to read memory block at address: " + region.getStartAddress());
								if (!GdbDebugUtil.isNonStop) {
									break;
								}
								continue;
							}
							for (TreeRegister regObj : region.getRegisters()) {
								// For example, a region starting at 0x40000000 and a register at
								// 0x40000008 of size 4 give offset 8, so bytes 8 to 11 are
								// decoded.
								int offset = (int) (regObj.getRegisterAddr() - region.getStartAddress());
								long value = extractRegisterValue(blockBytes, offset, regObj.getSize());
								System.out.println(Long.toHexString((int) regObj.getRegisterAddr()) + " -register value "
										+ Long.toHexString(value) + System.getProperty("line.separator"));
								regObj.updateValue(value);
							}
						}

						notifyExpressionUpdate();

						// single update: read once, then go back to the stopped state
						if (GdbDebugUtil.SINGLE_UPDATE == getThreadState()) {
							// The state goes back to WAIT_UPDATE before the sleep. A single update
							// requested during the sleep is therefore seen by the outer loop,
							// which reads again.
							setThreadState(GdbDebugUtil.WAIT_UPDATE);
							Thread.sleep(updateTimer);
							break;
						} else {
							Thread.sleep(updateTimer);
							// In all-stop mode, continuous reading also falls back to waiting
							// after one pass.
							if (!GdbDebugUtil.isNonStop) {
								setThreadState(GdbDebugUtil.WAIT_UPDATE);
								break;
							}

							// The UI thread checks the mode again later and stops the thread for
							// good if non-stop mode has been switched off.
							Display.getDefault().asyncExec(new Runnable() {
								@Override
								public void run() {
									if (!GdbDebugUtil.isNonStop) {
										setThreadState(GdbDebugUtil.THREAD_DISPOSED);
									}
								}
							});
						}
					}
				}
			} catch (InterruptedException e) {
				return;
			}
		}
	}

	private synchronized List<ReadRegion> getReadRegionsSnapshot() {
		return new ArrayList<>(readRegions);
	}

	private static class ReadRegion {
		private final long startAddress;
		private int length;
		private final List<TreeRegister> registers;

		private ReadRegion(long startAddress) {
			this.startAddress = startAddress;
			this.length = 0;
			this.registers = new ArrayList<>();
		}

		private void addRegister(TreeRegister register, long registerEnd) {
			registers.add(register);
			// The length runs from the region start to the end of the register added last.
			length = (int) (registerEnd - startAddress);
		}

		private long getStartAddress() {
			return startAddress;
		}

		private int getLength() {
			return length;
		}

		private long getEndAddress() {
			return startAddress + length;
		}

		private List<TreeRegister> getRegisters() {
			return registers;
		}
	}

	// Groups the registers, sorted by address, into contiguous regions that can be read in one block
	private List<ReadRegion> buildReadRegions(Map<String, TreeRegister> registers) {
		List<TreeRegister> sortedRegisters = new ArrayList<>(registers.values());
		// Sorting by start address lets a single forward pass detect adjacency.
		Collections.sort(sortedRegisters, Comparator.comparingLong(TreeRegister::getRegisterAddr));

		List<ReadRegion> regions = new ArrayList<>();
		ReadRegion currentRegion = null;
		for (TreeRegister register : sortedRegisters) {
			long registerStart = register.getRegisterAddr();
			long registerEnd = registerStart + register.getSize();
			// A register that starts exactly at the current end joins the region. For example,
			// registers at 0x100 and 0x104, each 4 bytes, form one 8-byte region, while one at
			// 0x10C opens a new region.
			if (currentRegion == null || registerStart > currentRegion.getEndAddress()) {
				currentRegion = new ReadRegion(registerStart);
				regions.add(currentRegion);
			}
			currentRegion.addRegister(register, registerEnd);
		}
		System.out.println("Size: " + regions.size());
		return regions;
	}

	// Little-endian decode of size bytes starting at offset
	private long extractRegisterValue(byte[] blockBytes, int offset, int size) {
		long value = 0L;
		for (int i = 0; i < size; i++) {
			// The mask stops sign extension of negative bytes. For example, the bytes 78 56 34 12
			// with size 4 give 0x12345678.
			value |= ((long) (blockBytes[offset + i] & 0xFF)) << (8 * i);
		}
		return value;
	}
}
