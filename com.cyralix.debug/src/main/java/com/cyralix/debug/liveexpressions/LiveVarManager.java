/*
 * Keeps the list of watched expressions, each backed by a GDB variable object created through an
 * IGDBVarManagerService, and pushes value changes to registered listeners. Expressions are created
 * and typed through the service, and entries whose type checkType reports as an array keep only
 * their text. A VarUpdateThread, started by the constructor, polls the in-context entries in one
 * batched call per period and routes each change to the matching entry or child. Nearly all list
 * edits and the polling call synchronize on the manager, so a poll never overlaps an add, remove
 * or format change.
 */
package com.cyralix.debug.liveexpressions;

import com.cyralix.debug.utils.GdbDebugUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Semaphore;
import java.util.regex.Pattern;

import org.eclipse.cdt.dsf.mi.service.command.output.MIVar;
import org.eclipse.cdt.dsf.mi.service.command.output.MIVarAssignInfo;
import org.eclipse.cdt.dsf.mi.service.command.output.MIVarChange;
import org.eclipse.cdt.dsf.mi.service.command.output.MIVarCreateInfo;
import org.eclipse.cdt.dsf.mi.service.command.output.MIVarListChildrenInfo;
import org.eclipse.cdt.dsf.mi.service.command.output.MIVarSetFormatInfo;
import org.eclipse.cdt.dsf.mi.service.command.output.MIVarShowAttributesInfo;
import org.eclipse.cdt.dsf.mi.service.command.output.MIVarUpdateInfo;

public class LiveVarManager {

	/**
	 * Saved expressions come first and the placeholder (null expression) last; inserts at size() -
	 * 1 rely on that order, and the removal methods skip null-expression entries so the
	 * placeholder survives.
	 */
	private  ArrayList<LiveVariable> expVarList;
	/**
	 * Read only through getLiveService, which hides it unless it reports isRegistered; every
	 * caller treats null as no session.
	 */
	private IGDBVarManagerService liveService;
	//default Natural
	private  int numberFormat = 0;
	public VarUpdateThread updateThread = null;
	private CopyOnWriteArrayList<ILiveVarListener> listeners;
	
	public LiveVarManager(){
		expVarList = new ArrayList<>();
		//get saved expressions
		expVarList.addAll(ExpVarLoadAndSave.loadExpVarList());
		// placeholder entry, always kept last
		expVarList.add(new LiveVariable(null,null));
		
		listeners = new CopyOnWriteArrayList<ILiveVarListener>();
		
		// The thread starts in state 1 and blocks on its semaphore until setAutoUpdate(2) releases
		// it.
		updateThread = new VarUpdateThread();
		updateThread.start();	
	}
	//-------------------------------------------
	public  ArrayList<LiveVariable> getExpressions(){
		// Returns the live list itself, placeholder included.
		return expVarList;
	}
	//-------------------------------------------
	public synchronized boolean addExpression(String exprStr){
		// A one-element array lets createExpVar report failure as an out-parameter; empty or null
		// text adds nothing and returns true.
		boolean[] success = new boolean[1];;
		success[0]= true;
		if(exprStr != null&& !exprStr.isEmpty()){
			// When the service is missing, the type is an array or creation fails, a text-only
			// entry is still kept so reCreateVar can retry it later; with no service success stays
			// true.
			LiveVariable expr = getNewExpression(exprStr, success);
			if(null != expr){
				addExpression(expr);
			}else{
				addExpression(new LiveVariable(exprStr, null));
			}
		}
		return success[0];
	}
	
	public synchronized void addExpression(LiveVariable expr){
		// With [a, b, placeholder], size 3 gives index 2, so the new entry lands just ahead of the
		// placeholder; listeners are passed null, not the entry.
		expVarList.add(expVarList.size() - 1, expr);
		
		notifyExpressionUpdate(null);
	}
	//-------------------------------------------

	public synchronized void updateExpression(LiveVariable expr , String newExprStr){
		boolean[] success = new boolean[1];
		LiveVariable newExpr = getNewExpression(newExprStr, success);
		if (null == newExpr) {
			newExpr = new LiveVariable(newExprStr, null);
		}
		deleteGdbVariable(expr);
		// expr must already be in the list, otherwise indexOf gives -1 and set throws
		// IndexOutOfBoundsException.
		int index = expVarList.indexOf(expr);
		expVarList.set(index, newExpr);
		
	}
	//-------------------------------------------
	public synchronized void removeExpression(LiveVariable expr){
		// The null-expression check keeps the placeholder in place.
		if(null!= expr && null!=expr.getExpression()){
			deleteGdbVariable(expr);
			expVarList.remove(expr);
		}
	}
	
	/* Deletes all expressions except the placeholder entry */
	public synchronized void removeAllExpressions() {
		Iterator<LiveVariable> it = expVarList.iterator();
		while (it.hasNext()) {
			LiveVariable expr = it.next();
			if(null != expr.getExpression()){
				// The placeholder is skipped because its expression is null.
				deleteGdbVariable(expr);
				it.remove();
			}
		}
	}

	/* Deletes the entry's GDB variable; only in-context entries have one */
	private void deleteGdbVariable(LiveVariable expr) {
		if(expr.inContext()){
			IGDBVarManagerService service = getLiveService();
			if(null != service){
				service.deleteExpVar(expr.getGdbVarName());
			}
		}
	}
	//-------------------------------------------

	private synchronized LiveVariable getNewExpression(String expr, boolean[] success) {
		LiveVariable expression;
		MIVarCreateInfo varInfo = null;
		if(null!=expr && !expr.isEmpty()){
			IGDBVarManagerService service = getLiveService();
			if(null==service){
				return null;
			}
			
			varInfo = service.createExpVar(expr, success);
			
			if(null != varInfo) {
				
				int typeFlag = checkType(varInfo.getType());//0->array; 2->pointer; 3->other
				// Array types (flag 0) fall through to return null, so the caller stores a
				// text-only entry.
				if(typeFlag!=0){			
					expression = new LiveVariable(expr,null);
					expression.setValue(varInfo.getValue());
					expression.setType(varInfo.getType());
					expression.setGdbVarName(varInfo.getName());
					expression.setNumChildren(varInfo.getNumChildren());
		
					//test is the variable editable
					MIVarShowAttributesInfo varAttributes =  service.showExpVarAttr(varInfo.getName());
					// Defaults to not editable when GDB returns no attributes.
					boolean editable = false;
					if(null != varAttributes){
						editable =  varAttributes.isEditable();
					}
					expression.setEditable(editable);
					
					// Applies the current non-natural format right away so a new entry matches the
					// rest of the list.
					if(numberFormat != 0){
						changeNumberFormat(expression);
					}
					return expression;
				}	
			}
		}
		return null;
	}
	
	/**
	 * Uses find, so the pattern may match anywhere: "int [4]" gives 0, "int (*)[4]" also gives 0
	 * because the array test runs first, "char *" gives 2, and "int" or null gives 3; the leading
	 * .+ needs at least one character, and 1 is never returned.
	 */
	public static int checkType(String type){
		int typeFlag;//0->array; 2->pointer; 3->other
		if(null!=type){
			Pattern arrayPattern = Pattern.compile(".+\\[\\d+\\]");
			java.util.regex.Matcher arrayMatcher = arrayPattern.matcher(type);
			if(arrayMatcher.find()){
				typeFlag = 0;
				return typeFlag;
			}
			Pattern ptrPattern = Pattern.compile(".+\\*+");
			java.util.regex.Matcher ptrMatcher = ptrPattern.matcher(type);
			if(ptrMatcher.find()){
				typeFlag = 2;
				return typeFlag;
			}
		}
		typeFlag = 3;
		return typeFlag;
	}
	//-------------------------------------------
	

	public synchronized void updateExpressionListInNotNOStopMode(){
		for (LiveVariable expr : expVarList)
		{
			// Every entry, the placeholder included, gets the status text; children are visited
			// one level deep and only when getNumChildren is positive.
			expr.setValue("Non-stop mode is disable,target not available!");
			notifyExpressionUpdate(expr);
			if (expr.getNumChildren()>0) {
				ArrayList<LiveVariable> childs = expr.getExpressions();
				for (LiveVariable child : childs)
				{
					child.setValue("Non-stop mode is disable,target not available!");
					notifyExpressionUpdate(child);
				}
			}
		}
	}

	public synchronized void updateExpressionListInGDBServerNullMode(){
		for (LiveVariable expr : expVarList)
		{
			expr.setValue("Restart debugging, target available!");
			notifyExpressionUpdate(expr);
			if (expr.getNumChildren()>0) {
				ArrayList<LiveVariable> childs = expr.getExpressions();
				for (LiveVariable child : childs)					
				{
					child.setValue("Restart debugging, target available!");
					notifyExpressionUpdate(child);
				}
			}
		}
	}
	
	//-------------------------------------------
	public synchronized void updateExpressionList() {
		IGDBVarManagerService service = getLiveService();
		if(null == service){
			return;
		}
		ArrayList<LiveVariable> inContextList = getInContext();
		if(inContextList.isEmpty()){
			return ;
		}
		String[] varNames = new String[inContextList.size()];
		for (int i = 0; i < varNames.length; i++) {
			varNames[i] = inContextList.get(i).getGdbVarName();
		}
		
		// Results are matched to entries by position, so the service must return one slot per name
		// in the same order; a null slot is ignored by updateExpression.
		MIVarUpdateInfo[] updateInfos = service.updateExpVarValues(varNames, updateThread.getUpdateTimer());		
		for (int i = 0; i < varNames.length; i++) {
			updateExpression(inContextList.get(i), updateInfos[i]);
		}
		
	}

	private ArrayList<LiveVariable> getInContext() {
		ArrayList<LiveVariable> inContextList = new ArrayList<>();
		Iterator<LiveVariable> it =  expVarList.iterator();
		while(it.hasNext()){
			LiveVariable expr = it.next();
			if(expr.inContext()){
				inContextList.add(expr);
			}
		}
		return inContextList;
	}

	public void updateExpression(LiveVariable expr , MIVarUpdateInfo updateInfo){
		if(null != updateInfo){
			for(MIVarChange change : updateInfo.getMIVarChanges()){
				// findExpression looks up the changed GDB variable name within expr's tree, so a
				// change reported for a child updates that child; only entries that changed are
				// notified.
				LiveVariable changedExpr = expr.findExpression(change.getVarName());
				if(null!=changedExpr){
					changedExpr.setValue(change.getValue());
					notifyExpressionUpdate(changedExpr);
				}
			}
		}
	}

	private void notifyExpressionUpdate(LiveVariable expr){
		// Listeners run on the calling thread, which is VarUpdateThread during polling, and from
		// synchronized callers while the manager's lock is held.
		for(ILiveVarListener listener :  listeners){
			listener.varUpdate(expr);
		}
	}

	//-------------------------------------------
	public synchronized boolean setExpressionValue(LiveVariable expr, String value){
		boolean ret = false;
		if(expr.isEditable()){
			IGDBVarManagerService service = getLiveService();
			if(null == service){
				return ret;
			}
			
			// On success the stored value is GDB's reply rather than the input text, so the
			// display shows the value as GDB reads it back.
			MIVarAssignInfo info = service.setExpVarValue(expr.getGdbVarName(), value);
			if(null!=info && !info.isError()){
				expr.setValue(info.getValue());
				notifyExpressionUpdate(expr);
				ret = true;
			}
		}
		return ret;
	}
	
	//-------------------------------------------
	public synchronized void setNumberFormat(int numberFormat){
		// Stored before reformatting because changeNumberFormat(LiveVariable) reads the field; ids
		// follow getGdbFmt.
		this.numberFormat = numberFormat;
		changeNumberFormat(expVarList);
	}
	
	
	public synchronized void changeNumberFormat(ArrayList<LiveVariable> list){
		Iterator<LiveVariable> it = list.iterator();
		while(it.hasNext()){
			LiveVariable expr = it.next();
			changeNumberFormat(expr);
			// Only one level of children is reformatted.
			if (expr.getNumChildren()>0) {
				ArrayList<LiveVariable> childs = expr.getExpressions();
				for (LiveVariable child : childs)
				{
					changeNumberFormat(child);
				}
			}
		}
		
	}
	
	
	public int getNumberFormat(){
		return numberFormat;
	}
	
	private synchronized void changeNumberFormat(LiveVariable expr){
			String gdbFmt = getGdbFmt(numberFormat);
			IGDBVarManagerService service = getLiveService();
			if(null == service || !expr.inContext()){
				return;
			}
			
			// A null reply triggers local formatting of the current value parsed as a decimal int:
			// "255" becomes "0xff" in hex, "11111111" in binary and "377" in octal, while decimal
			// and natural leave it unchanged, as does a value that is not a plain decimal int.
			MIVarSetFormatInfo formatInfo = service.setExpVarFormat(expr.getGdbVarName(), gdbFmt);
			if(null != formatInfo){
				expr.setValue(formatInfo.getValue());
				notifyExpressionUpdate(expr);
			}else{
				// fall back to formatting the current value locally
				String value = expr.getValue();
				try {
					if (gdbFmt.equals("HEX.Format")) {
						value = "0x"+Integer.toHexString(Integer.valueOf(expr.getValue()));
					} else if(gdbFmt.equals("BINARY.Format")) {
						value = Integer.toBinaryString(Integer.valueOf(expr.getValue()));
					} else if(gdbFmt.equals("OCTAL.Format")){
						value = Integer.toOctalString(Integer.valueOf(expr.getValue()));
					}
				} catch (NumberFormatException e) {
					// not a plain decimal int, e.g. already formatted: left as is
				}
			
				expr.setValue(value);
				
				notifyExpressionUpdate(expr);
			}		
	}
	
	private String getGdbFmt(int fmtId) {

		// 0 and 5 both map to natural; any other unknown id yields "natural", which matches none
		// of the fallback branches, so the value is left as is.
		switch (fmtId) {
		case 0:
			return "NATURAL.Format";
		case 1:
			return "HEX.Format";
		case 2:
			return "DECIMAL.Format";
		case 3:
			return "OCTAL.Format";
		case 4:
			return "BINARY.Format";
		case 5:
			return "NATURAL.Format";
		default:
			return "natural";
		}
		
	}
	
	public  synchronized void setLiveService(IGDBVarManagerService liveService){
		this.liveService = liveService;
	}	
	
	public IGDBVarManagerService getLiveService(){
		
		if(liveService!=null && liveService.isRegistered()){
			return liveService;
		}
		return null;
	}

	//-------------------------------------------
	public void setAutoUpdate(int state){
		// 0 stops the thread, 1 pauses it and 2 starts polling.
		updateThread.setThreadState(state);
	}
	
	
	public void addExpressionListener(ILiveVarListener listener){
		if(!listeners.contains(listener)){
			listeners.add(listener);
		}
	}
	
	public void removeExpressionListener(ILiveVarListener listener){
		listeners.remove(listener);
	}

	public class VarUpdateThread extends Thread {
	
		/**
		 * Period in milliseconds; volatile so run and the sleep computation read it without taking
		 * the thread's lock.
		 */
		private volatile int updateTimer = 500;
		/**
		 * Holds no permits at first; a permit is released only on the 1 to 2 transition and
		 * consumed by the paused loop.
		 */
		private Semaphore  semaphore = new Semaphore(0);
		// 0 -> stopped, 1 -> paused, 2 -> updating
		private int state;
		
		public VarUpdateThread(){
			state = 1;
		}
		
	
		public synchronized int getThreadState(){
			return state;
		}
		
		public synchronized void setThreadState(int newState){
			// Setting the current state again is ignored, so repeated setAutoUpdate(2) calls do
			// not pile up permits; 0 also interrupts to break out of a sleep or acquire.
			if(newState!=state){
				if(0 == newState){
					state = newState;
					this.interrupt();
				}else if(1 == newState){
					state = newState;
				}else if(2 == newState){
					if(1 == state){
						state = newState;
						semaphore.release();
					}else{
						state = newState;
					}
				}
			}
			
		}
		
		public synchronized void setUpdateTimer(int value){
			updateTimer = value;
		}
		
		public int getUpdateTimer(){
			return updateTimer;
		}
		
		private static final long MIN_IDLE_MS = 10;
		
		@Override
		public void run(){
			try {
				while(true){
					// This local shadows the field; the inner loop re-reads the field through
					// getThreadState.
					int state = getThreadState();
					if(0 == state){
						return;
					}else if(1 == state){
						semaphore.acquire();
					}else if(2 == state){
						while (2 == getThreadState()){
							// Outside non-stop mode, the thread posts a status once and pauses
							// itself; it runs again only on a new setAutoUpdate(2).
							if (!GdbDebugUtil.isNonStop) {
								updateExpressionListInNotNOStopMode();
								setThreadState(1);
								break;
							}
							// With no service, it posts a status and retries after one timer
							// period for as long as the state stays 2.
							if(getLiveService()==null){
								updateExpressionListInGDBServerNullMode();
								Thread.sleep(updateTimer);
								state = 1;
								continue;
							}
							long start = System.currentTimeMillis();
							updateExpressionList();
							long elapsed = System.currentTimeMillis() - start;
							
							// With a 500 ms timer and a 120 ms update it sleeps 380 ms; if the
							// update took 600 ms it still sleeps MIN_IDLE_MS, so the manager lock
							// is free between polls.
							Thread.sleep(Math.max(updateTimer - elapsed, MIN_IDLE_MS));						
						}
					}
				}
			} catch (InterruptedException e) {
				return;
			}
		}
	
	}

	public int getSize() {		
		// Includes the placeholder, so a list with no user expressions has size 1.
		return expVarList.size();
	}

	public void dispose(){
		// Stops polling before saving the list.
		updateThread.setThreadState(0);
		//save expVarList
		ExpVarLoadAndSave.saveExpVarList(expVarList);
	}

	//-------------------------
	/**
	 * Resets all expressions.
	 */
	public synchronized void reset()
	{
		Iterator<LiveVariable> it = expVarList.iterator();
		while(it.hasNext())
		{
			LiveVariable expr = it.next();
			expr.reset();
		}
	}
	
	//------------------------
	public synchronized void reCreateVar(){
		// The list is copied before removeAllExpressions clears it, then each expression is
		// re-added in its old order with a fresh GDB variable; the nested synchronized calls work
		// because Java monitors are reentrant.
		ArrayList<LiveVariable> tmpList = new ArrayList<LiveVariable>(expVarList);
		removeAllExpressions();
		for(LiveVariable expr : tmpList){
			String s = expr.getExpression();
			if(null!=s && !s.isEmpty()){
				addExpression(s);
			}
		}
	}
	
	public void setDelay(int value){
		updateThread.setUpdateTimer(value);
	}

	/*
	 * Lists the children of 'parent' and adds them to it
	 */
	public synchronized void listChildren(LiveVariable parent){
		MIVarListChildrenInfo childInfo = null;
		IGDBVarManagerService service = getLiveService();
		if(null != service){
			childInfo = service.listExpVarChildren(parent.getGdbVarName(),0,0);
		}
		if(null != childInfo){
			for(MIVar miVar : childInfo.getMIVars()){
				LiveVariable childExpression = null;
				String name = miVar.getExp();
				int typeFlag = checkType(miVar.getType());
				// val is non-null only when a service was found, so service can be used for the
				// attribute query; with no value the child shows an empty string and stays not
				// editable.
				if(typeFlag != 0){
					childExpression = new LiveVariable(name,parent);
					String val = null;
					service = getLiveService();
					if(null != service){
						val = service.evaluateVarExpression(miVar.getVarName());
					}
					if(null != val){
						childExpression.setValue(val);
						MIVarShowAttributesInfo varAttributes =  service.showExpVarAttr(miVar.getVarName());
						boolean editable = false;
						if(null != varAttributes){
							editable =  varAttributes.isEditable();
						}
						childExpression.setEditable(editable);
					}else{
						childExpression.setValue("");
					}
				}
				if(null == childExpression){
					// array children are not shown
					continue;
				}
				// Set after the array filter, so only non-array children get a GDB name, a child
				// count and the current format before being attached to parent.
				childExpression.setType(miVar.getType());
				childExpression.setGdbVarName(miVar.getVarName());
				childExpression.setNumChildren(miVar.getNumChild());
				if(numberFormat != 0){
					changeNumberFormat(childExpression);
				}
				parent.addChildExpression(childExpression);
			}
		}
	}

	public void getFormatValue(String value, int Format)
	{
	}
}
