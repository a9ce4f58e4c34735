/*
 * Turns launch configuration attributes into GDB and monitor command strings, each ending in the
 * platform line separator, and appends them to a list the caller supplies. The reset phase runs in
 * this order: first reset and init commands, then options specific to the debugger, then symbols,
 * then the flash image, then the extra ELF. Start and restart both go through
 * addStartRestartCommands. It issues the second reset, a halt, the RAM image load, the user run
 * commands, the PC setting, a temporary breakpoint and a register dump. A failed configuration
 * read is logged, and the method still returns with the commands added before the failure.
 */
package com.cyralix.debug.dsf;

import com.cyralix.debug.utils.DebugUtil;
import com.cyralix.logging.ide.LogManager;
import com.cyralix.utils.constants.DebugConstants;

import java.util.List;

import org.eclipse.cdt.dsf.gdb.service.IGDBBackend;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Status;
import org.eclipse.debug.core.ILaunchConfiguration;

/** Implement command list for debug servers. 
 */



public class DebugCommandsService implements IDebugCommandsService {
	/**
	 * The backend supplies the GDB process and the project's program path, which the symbol and
	 * image methods read.
	 */
	public DebugCommandsService (ILaunchConfiguration lc, String mode, IGDBBackend backend) {
		config = lc;
		fMode = mode;
		fGdbBackend = backend;
	}
	
	@Override
	public IStatus addGdbInitCommandsCommands(List<String> commands) {
		// Adds no commands and always reports OK.
		return Status.OK_STATUS;
	}

	@Override
	public IStatus addGnuMcuSelectRemoteCommands(List<String> commands) {
		try{
			String remoteTcpHost = config.getAttribute("com.cyralix.debug.launch.ipAddress", "localhost");
			Integer remoteTcpPort = config.getAttribute("com.cyralix.debug.launch.portNumber", 5099);
			// With the defaults this gives "target remote localhost:5099".
			String	connectBody = "target remote "+remoteTcpHost + ":"+String.valueOf(remoteTcpPort)+System.lineSeparator();				
			commands.add(connectBody);
		}
		catch(CoreException e)
		{
			LogManager.getInstance().logThrowable("GDLogTest", e);
		}
		
		return Status.OK_STATUS;
	}

	@Override
	public IStatus addGnuMcuResetCommands(List<String> commands) {
		try{
			String debuggerName = config.getAttribute("com.cyralix.debug.launch.jtagDevice", "GD-Link");
			// Only when the configured debugger name equals the JLink enum name are the flash
			// download and extra reset lines below added.
			boolean isJLinkDebug = debuggerName.equals(DebugConstants.debuggerEnum.JLink.toString());
			// The first reset and init commands go first, and any non-OK status from a helper
			// stops the remaining phases.
			IStatus resetStatus = addFirstResetCommands(commands);
			if (!resetStatus.isOK()) 
				return resetStatus;
			
			if(isJLinkDebug)
			{
				if(!DebugUtil.getCodeinRAMBooleanValue(config))
					commands.add("monitor flash download = 1" + System.lineSeparator());
				String resetType = config.getAttribute("com.cyralix.debug.launch.resettype", "");
				// Only whether a reset type is set matters here; its value never appears in the
				// emitted "monitor reset 1".
				if (resetType.length() > 0 && config.getAttribute("com.cyralix.debug.launch.doFirstReset", true))
					commands.add("monitor reset 1"+System.lineSeparator());
			}
			
			resetStatus = addLoadSymbolsCommands(commands);
			if (!resetStatus.isOK()) 
				return resetStatus;
			
			
			// This condition and the one in addStartRestartCommands differ only in the code-in-RAM
			// test, so the image is loaded in exactly one phase: here for flash targets, after the
			// start reset for RAM targets.
			if (config.getAttribute("com.cyralix.debug.launch.loadImage", true) && !DebugUtil.getCodeinRAMBooleanValue(config))
			{
				resetStatus = addLoadImageCommands(commands);
				if (!resetStatus.isOK()) 
					return resetStatus;
			}
			
			
			// The extra ELF is handled last, after the main symbols and image.
			resetStatus = addExtraElfLoadCommands(commands);
			if (!resetStatus.isOK()) 
				return resetStatus;
		}
		catch(CoreException e)
		{
			LogManager.getInstance().logThrowable("GDLogTest", e);
		}
		
		return Status.OK_STATUS;
	}

	@Override
	public IStatus addGnuMcuStartCommands(List<String> commands) {

		// Starting always requests the second reset; restart uses the same path.
		return addStartRestartCommands(true, commands);
	}


	@Override
	public IStatus addFirstResetCommands(List<String> commands) {
		
		try{			
			if (config.getAttribute("com.cyralix.debug.launch.doFirstReset", true))
			{
				String commandStr = ("monitor reset ");
				String resetType = config.getAttribute("com.cyralix.debug.launch.firstResetType", "init");
				// With the defaults this adds "monitor reset init" followed by "monitor halt".
				commands.add(commandStr+resetType+System.lineSeparator());
				commandStr = ("monitor halt"+System.lineSeparator());
				commands.add(commandStr);
			}
			String otherInits = config.getAttribute("com.cyralix.debug.launch.otherInitCommands", "").trim();
			if (!otherInits.isEmpty())
			{
				// Variables in the user's init text are resolved before DebugUtil.addMultiLine
				// adds it to the list.
				otherInits = DebugUtil.resolveAll(otherInits);
				DebugUtil.addMultiLine(otherInits, commands);
			}
		}
		catch(CoreException e)
		{
			LogManager.getInstance().logThrowable("GDLogTest", e);
		}
		
		return Status.OK_STATUS;
	}

	@Override
	public IStatus addStartRestartCommands(boolean applyReset, List<String> commands) {
		try{
			// The second reset defaults to type "halt", which gives "monitor reset halt"; when
			// applyReset is false, only the halt below is issued.
			if (applyReset && config.getAttribute("com.cyralix.debug.launch.doSecondReset", true)) {
				String commandStr = ("monitor reset ");
				String resetType = config.getAttribute("com.cyralix.debug.launch.secondResetType", "halt");
				commands.add(commandStr+resetType+System.lineSeparator());
			}
			
			// The halt is issued even when no reset was requested.
			String commandStr = ("monitor halt"+System.lineSeparator());
			commands.add(commandStr);
			
			if (config.getAttribute("com.cyralix.debug.launch.loadImage",true) && DebugUtil.getCodeinRAMBooleanValue(config))//CodeinRAM
			{
				IStatus resetStatus = addLoadImageCommands(commands);
				if (!resetStatus.isOK()) 
					return resetStatus;
			}
			
			String userCmd = config.getAttribute("com.cyralix.debug.launch.otherRunCommands", "").trim();
			if (!userCmd.isEmpty())
			{
				userCmd = DebugUtil.resolveAll(userCmd);
				DebugUtil.addMultiLine(userCmd, commands);
			}
			// The PC is set after the image and user commands and before the temporary breakpoint,
			// and "monitor reg" always comes last.
			addSetPcCommands(commands);
			
			addStopAtCommands(commands);
			commands.add("monitor reg"+System.lineSeparator());
		}
		catch(CoreException e)
		{
			LogManager.getInstance().logThrowable("GDLogTest", e);
		}
		return Status.OK_STATUS;
	}


	@Override
	public IStatus addGnuMcuRestartCommands(List<String> commands) {
		return addStartRestartCommands(true,	commands);
	}

	@Override
	public IStatus addLoadSymbolsCommands(List<String> commands) {
		// Without a GDB process no symbol command is added.
		final Process process = fGdbBackend.getProcess();
		try{
			
			if (config.getAttribute("com.cyralix.debug.launch.loadSymbols", true))
			{
				String symbolsFileName = "";
				// The symbol source is either the project's program path from the backend or the
				// configured file name.
				if(config.getAttribute("com.cyralix.debug.launch.useProjBinaryForSymbols", true))
				{
					IPath execPath = fGdbBackend.getProgramPath();
					symbolsFileName = execPath.toPortableString();
				}
				else
					symbolsFileName = config.getAttribute("com.cyralix.debug.launch.symbolsFileName", "");
				
				if(process!=null && !symbolsFileName.isEmpty()){
					symbolsFileName = DebugUtil.resolveAll(symbolsFileName);
					//When assigning to Command Line, this path string should use '/' for directory separator, which is not adopted by Windows OS.
					symbolsFileName = symbolsFileName.replace("\\", "/");
					String symbolsOffset = config.getAttribute("com.cyralix.debug.launch.symbolsOffset", "");
					
					// The offset is stored as bare hex digits: "1000" gives add-symbol-file
					// "app.elf" 0x1000. With no offset, symbol-file loads the file instead.
					if(!symbolsOffset.isEmpty())
					{
						symbolsOffset = "0x" + symbolsOffset;
						commands.add("add-symbol-file "+"\"" + symbolsFileName + "\"" + " "+symbolsOffset +System.lineSeparator());
					}
					else{
						commands.add("symbol-file "+"\"" + symbolsFileName + "\""+System.lineSeparator()); 
					}
				}
			}
		}
		catch(CoreException e)
		{
			LogManager.getInstance().logThrowable("GDLogTest", e);
		}
		return Status.OK_STATUS;
	}

	@Override
	public IStatus addLoadImageCommands(List<String> commands) {
		final Process process = fGdbBackend.getProcess();
		try{
			if (config.getAttribute("com.cyralix.debug.launch.loadImage", true))
			{
				String execPathString = "";
				if(config.getAttribute("com.cyralix.debug.launch.useProjBinaryForImage", true))
				{
					IPath execPath = fGdbBackend.getProgramPath();
					execPathString = execPath.toPortableString();
				}
				else
					execPathString = config.getAttribute("com.cyralix.debug.launch.imageFileName", "");
				
				if(process!=null && !execPathString.isEmpty()){
					execPathString = DebugUtil.resolveAll(execPathString);
					//When assigning to Command Line, this path string should use '/' for directory separator, which is not adopted by Windows OS.
					execPathString = execPathString.replace("\\", "/");
					String imageOffset = config.getAttribute("com.cyralix.debug.launch.imageOffset", "");
					if(!imageOffset.isEmpty())
						imageOffset = execPathString.endsWith(".elf")?"":("0x" + imageOffset);
					String command = "load " +"\"" + execPathString + "\"" + " "+imageOffset + System.lineSeparator();
					commands.add(command);
				}
			}
		}
		catch(CoreException e)
		{
			LogManager.getInstance().logThrowable("GDLogTest", e);
		}
		return Status.OK_STATUS;
	}

	@Override
	public IStatus addExtraElfLoadCommands(List<String> commands) {
		final Process process = fGdbBackend.getProcess();
		try{
			// A disabled extra ELF, an empty path or a missing GDB process all return OK without
			// adding anything.
			if (!config.getAttribute("com.cyralix.debug.launch.extraElf.enabled", false))
				return Status.OK_STATUS;
			String programPath = config.getAttribute("com.cyralix.debug.launch.extraElf.programPath", "");
			if (programPath.isEmpty() || (process == null)) 
				return Status.OK_STATUS;
			
			programPath = DebugUtil.resolveAll(programPath);
			IPath resolvedPath = new Path(programPath);
			// A relative path is joined to the named project's location. If that project does not
			// exist or has no location, the path stays relative.
			if(!resolvedPath.isAbsolute())
			{
				String extraProjectName = config.getAttribute("com.cyralix.debug.launch.extraElf.project", "");
				IProject ePrj = ResourcesPlugin.getWorkspace().getRoot().getProject(extraProjectName);
				
				if(!ePrj.exists()|| ePrj.getLocation()==null)
					;//do nothing
				else
				{
					IPath projectLocation = ePrj.getLocation();
					resolvedPath = projectLocation.append(resolvedPath);
				}
			}
			programPath = resolvedPath.toOSString();
			
			programPath = programPath.replace("\\", "/");//ensure parse symbol file path correctly
			
			// Download and symbol loading are switched separately, so the extra ELF can be
			// flashed, have its symbols added, or both.
			if (config.getAttribute("com.cyralix.debug.launch.extraElf.download", true))
			{
				String downloadOffset = config.getAttribute("com.cyralix.debug.launch.extraElf.downloadOffset", "");
				
				if(!downloadOffset.isEmpty())
					downloadOffset = programPath.endsWith(".elf")?"":("0x" + downloadOffset);
				
				String command = "load " + "\""+programPath+"\" "+downloadOffset + System.lineSeparator();
				commands.add(command);
			}
			if (config.getAttribute("com.cyralix.debug.launch.extraElf.loadSymbols", true))
			{
				String symbolAddress = config.getAttribute("com.cyralix.debug.launch.extraElf.symbolAddress", "");
				if(!symbolAddress.isEmpty()){
					// For example, address "2000" gives add-symbol-file "path" 0x2000.
					commands.add("add-symbol-file \""+programPath+"\" 0x"+symbolAddress+System.lineSeparator()); 
				}
				else
					commands.add("add-symbol-file \""+programPath+"\""+System.lineSeparator()); 
			}
		}
		catch(CoreException e)
		{
			LogManager.getInstance().logThrowable("GDLogTest", e);
		}
		
		return Status.OK_STATUS;
	}

	@Override
	public IStatus addSetPcCommands(List<String> commands) {
		try{
			if (config.getAttribute("com.cyralix.debug.launch.setPcRegister", false))
			{
				String pcRegister = config.getAttribute("com.cyralix.debug.launch.pcRegister", "");
				if(!pcRegister.isEmpty()){
					// The register value is taken as hex digits, for example "400" gives "set
					// $pc=0x400".
					commands.add("set $pc=0x"+pcRegister + System.lineSeparator());
				}
			}
		}
		catch(CoreException e)
		{
			LogManager.getInstance().logThrowable("GDLogTest", e);
		}
		return null;
	}

	@Override
	public IStatus addStopAtCommands(List<String> commands) {
		try{
			// Only in a launch whose mode is "debug" (any case) is a one-shot tbreak set, for
			// example at "main".
			if (fMode.equalsIgnoreCase("debug") && config.getAttribute("com.cyralix.debug.launch.setStopAt", true))
			{
				String StopAt = config.getAttribute("com.cyralix.debug.launch.stopAt", "");
				if(!StopAt.isEmpty()){
					commands.add("tbreak "+StopAt+System.lineSeparator());
				}
			}
		}
		catch(CoreException e)
		{
			LogManager.getInstance().logThrowable("GDLogTest", e);
		}
		return Status.OK_STATUS;
	}
	
	/**
	 * Protected, so subclasses can read the same launch attributes and mode.
	 */
	protected ILaunchConfiguration config;
	protected String fMode;
	private IGDBBackend fGdbBackend;
}
