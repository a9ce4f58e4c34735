/*
 * Exercises the plug-in's launch configuration tabs without the real dialog. Each test body goes
 * to Host.run, and inside it to ui, which runs the body on the UI thread and disposes the shells
 * it tagged. newConfiguration makes a project with part and toolchain preferences and two ELF
 * files under Debug, plus a working copy of the launch type. open builds the declared tab group on
 * a new shell against a proxy dialog, applies defaults for a new configuration and loads the
 * working copy. The bodies edit controls located by find, fire selection events by hand and check
 * the attributes that performApply writes, validation messages, reloads and launch-bar removals.
 */
package com.cyralix.debug.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cyralix.adapter.AdapterUtils;
import com.cyralix.debug.GdbServerFactory;
import com.cyralix.debug.utils.SVDUtil;

import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import org.eclipse.cdt.debug.core.ICDTLaunchConfigurationConstants;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ProjectScope;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.debug.internal.ui.launchConfigurations.LaunchConfigurationPresentationManager;
import org.eclipse.debug.ui.ILaunchConfigurationDialog;
import org.eclipse.debug.ui.ILaunchConfigurationTab;
import org.eclipse.debug.ui.ILaunchConfigurationTabGroup;
import org.eclipse.launchbar.core.ILaunchBarManager;
import org.eclipse.launchbar.core.internal.LaunchBarManager;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.PlatformUI;
import org.junit.jupiter.api.Test;
import org.osgi.framework.BundleContext;
import org.osgi.framework.Constants;
import org.osgi.framework.FrameworkUtil;
import org.osgi.framework.ServiceRegistration;

import host.Host;

/**
 * The launch configuration dialog of the plug-in's launch type, in the platform: the tab group's
 * tabs, each in a ScrolledComposite of a shell as the dialog makes them, for a dual-core project
 * (CX32H757ZI, cores 0-CM7 and 1-CM4; the project name picks CM4 as its core).
 */
public class LaunchDialogTest {

	/**
	 * Prefix of the launch attribute keys; the second core's keys append _1 to the name, as in
	 * coreIndex_1 or stopAt_1.
	 */
	private static final String L = "com.cyralix.debug.launch.";

	@Test
	public void appliesEveryTab() {
		Host.run(Apply.class);
	}

	@Test
	public void rejectsInvalidInput() {
		Host.run(Invalid.class);
	}

	@Test
	public void showsEachConfigurationLoaded() {
		Host.run(Reload.class);
	}

	@Test
	public void reopensSavedSettings() {
		Host.run(Reopen.class);
	}

	@Test
	public void keepsConfigurationsWithoutProjectOnLaunchBar() {
		Host.run(LaunchBar.class);
	}

	public static class Apply implements Runnable {
		@Override
		public void run() {
			ui(() -> {
				ILaunchConfigurationWorkingCopy wc = newConfiguration("Dual_CM4");
				// Opened as new, so the group's defaults fill the working copy before the tabs
				// load it.
				ILaunchConfigurationTab[] tabs = open(wc, true);
				// Read straight after the defaults, before any control is touched.
				assertEquals("3", wc.getAttribute(L + "apValue", ""));
				String shipped = wc.getAttribute(L + "svdpath", "");
				assertTrue(shipped.endsWith("svd/CX32H757.svd"));
				// Parses the default SVD path to show that it names a readable file whose first
				// peripheral is GPIOA.
				assertEquals("GPIOA", new SVDUtil().getPeripheralsTree(shipped).getChildUnits()[0].getName());
				// Main: the second core is switched off
				click(find(tabs[0], Button.class, "1-CM4"));
				// Debugger: J-Link instead of GD-Link, speed 1000
				Combo debugger = find(tabs[1], Combo.class, "GD-Link");
				// Combo.select does not notify listeners, so the event is sent next to make the
				// tab swap in the J-Link server panel, which is then checked to be visible.
				debugger.select(debugger.indexOf("J-Link"));
				debugger.notifyListeners(SWT.Selection, new Event());
				assertTrue(GdbServerFactory.getServer("J-Link").getControl().getVisible());
				// The speed field is found by its current value 4000; the new 1000 shows up in
				// serverParam after performApply.
				find(tabs[1], Text.class, "4000").setText("1000");
				// Scan reads the core ID through the J-Link Commander stand-in
				assertEquals("0x2BA01477", ((DebugTab) tabs[1]).getCoreID());
				// Startup: first reset of core 0 and stop symbol of core 1
				CTabFolder cores = find(tabs[2], CTabFolder.class, null);
				find(cores.getItem(0).getControl(), Text.class, "init").setText("halt");
				find(cores.getItem(1).getControl(), Text.class, "main").setText("start1");
				// SVD: a file of the user's
				String svd = ResourcesPlugin.getWorkspace().getRoot().getLocation() + "/h757.svd";
				// Written under the workspace root on disk so the typed path exists.
				Files.writeString(Paths.get(svd), "<device/>");
				// The SVD field is located by the path the configuration currently stores.
				find(tabs[3], Text.class, wc.getAttribute(L + "svdpath", "")).setText(svd);

				// Every tab writes its own part of the working copy, and the assertions below read
				// the combined result.
				for (ILaunchConfigurationTab tab : tabs) {
					tab.performApply(wc);
				}
				// With the name Dual_CM4, core 0 gets the CM4 program and the second core the CM7
				// one.
				assertEquals("Debug/app_cm4.elf", wc.getAttribute(ICDTLaunchConfigurationConstants.ATTR_PROGRAM_NAME, ""));
				assertEquals("Debug/app_cm7.elf", wc.getAttribute(ICDTLaunchConfigurationConstants.ATTR_PROGRAM_NAME + "_1", ""));
				assertEquals("true", wc.getAttribute(L + "debugIsActivated", ""));
				// The second core is deactivated by the click above, yet coreIndex_1 still records
				// it as 1-CM4.
				assertEquals("false", wc.getAttribute(L + "debugIsActivated_1", ""));
				assertEquals("1-CM4", wc.getAttribute(L + "coreIndex_1", ""));
				assertEquals(2, wc.getAttribute(L + "corecount", 0));
				assertEquals("J-Link", wc.getAttribute(L + "jtagDevice", ""));
				assertEquals("-port 2331 -s -device CX32H757ZI_M7 -endian little -speed 1000 -timeout 5000 -if swd",
						wc.getAttribute(L + "serverParam", ""));
				assertEquals(2332, wc.getAttribute(L + "portNumber", 0));
				assertEquals(AdapterUtils.getJlinkServerCLPath(), wc.getAttribute("com.cyralix.debug.jlink.location", ""));
				// The GDB path joins the toolchain path and prefix set in newConfiguration:
				// /opt/tc/bin, then arm-none-eabi-, then gdb.
				assertEquals("/opt/tc/bin/arm-none-eabi-gdb", wc.getAttribute("org.eclipse.cdt.dsf.gdb.DEBUG_NAME", ""));
				assertTrue(wc.getAttribute(L + "doFirstReset", false));
				assertEquals("halt", wc.getAttribute(L + "firstResetType", ""));
				assertEquals("halt", wc.getAttribute(L + "secondResetType_1", ""));
				assertEquals("start1", wc.getAttribute(L + "stopAt_1", ""));
				assertTrue(wc.getAttribute(L + "loadImage", false));
				assertTrue(wc.getAttribute(L + "useProjBinaryForImage", false));
				assertEquals(svd, wc.getAttribute(L + "svdpath", ""));

				// Reopened, the tabs show what was saved: applying it again changes nothing
				ILaunchConfiguration saved = wc.doSave();
				// A fresh working copy of the saved configuration, opened as not new so that no
				// defaults are applied.
				ILaunchConfigurationWorkingCopy again = saved.getWorkingCopy();
				for (ILaunchConfigurationTab tab : open(again, false)) {
					tab.performApply(again);
				}
				// Equal attribute maps show that every tab reloads and writes back exactly what
				// was saved.
				assertEquals(saved.getAttributes(), again.getAttributes());
				saved.delete();
			});
		}
	}

	public static class Invalid implements Runnable {
		@Override
		public void run() {
			ui(() -> {
				ILaunchConfigurationWorkingCopy wc = newConfiguration("Dual");
				// Freshly defaulted tabs must all be valid before any bad input is tried.
				ILaunchConfigurationTab[] tabs = open(wc, true);
				for (ILaunchConfigurationTab tab : tabs) {
					assertTrue(tab.isValid(wc), tab.getName() + ": " + tab.getErrorMessage());
				}
				// an image file that does not exist
				wc.setAttribute(L + "useProjBinaryForImage", false);
				wc.setAttribute(L + "imageFileName", "/no/such/app.hex");
				// Only the Startup tab is reloaded, so that its controls pick up the missing image
				// path before validation.
				tabs[2].initializeFrom(wc);
				assertFalse(tabs[2].isValid(wc));
				// Compared against the message constant, so rewording the message text does not
				// break the check.
				assertEquals(com.cyralix.debug.messages.Messages.SwitchLanguageHandler_ExecutableFileName_does_not_exist,
						tabs[2].getErrorMessage());
				// two cores with the same program, then no core activated
				Text second = find(tabs[0], Text.class, "Debug/app_cm7.elf");
				// Both cores now name app_cm4.elf, which the Main tab rejects as duplicate
				// programs.
				second.setText("Debug/app_cm4.elf");
				assertFalse(tabs[0].isValid(wc));
				assertEquals("two or more programs specified are the same", tabs[0].getErrorMessage());
				// Restored, so that the next check sees only the error for no activated core.
				second.setText("Debug/app_cm7.elf");
				// A click on each core button; with both cores off, validation reports that no
				// program is activated.
				click(find(tabs[0], Button.class, "0-CM7"));
				click(find(tabs[0], Button.class, "1-CM4"));
				assertFalse(tabs[0].isValid(wc));
				assertEquals("Requires at least one program activated", tabs[0].getErrorMessage());
			});
		}
	}

	public static class Reload implements Runnable {
		@Override
		public void run() {
			ui(() -> {
				// a single-core configuration with no program: core 0's settings are still saved
				ILaunchConfigurationWorkingCopy single = newConfiguration("Single");
				// Called after newConfiguration, so the single-core part replaces the dual-core
				// one before the tabs open.
				setPart("Single", "CX32F103C8", "ARM");
				ILaunchConfigurationTab[] tabs = open(single, true);
				// Core 0 has no program, yet the Startup tab must still save core 0's first reset
				// type.
				single.setAttribute(ICDTLaunchConfigurationConstants.ATTR_PROGRAM_NAME, "");
				tabs[2].initializeFrom(single);
				find(tabs[2], Text.class, "init").setText("halt");
				tabs[2].performApply(single);
				assertEquals("halt", single.getAttribute(L + "firstResetType", ""));
				// then a dual-core configuration on JTAG in the same tabs
				ILaunchConfigurationWorkingCopy dual = newConfiguration("Dual_Reload");
				// The same tab instances are reused for defaults, the JTAG interface and a reload,
				// so nothing from the single-core configuration may leak into the dual-core one.
				for (ILaunchConfigurationTab tab : tabs) {
					tab.setDefaults(dual);
				}
				dual.setAttribute(L + "interface", "jtag");
				for (ILaunchConfigurationTab tab : tabs) {
					tab.initializeFrom(dual);
				}
				for (ILaunchConfigurationTab tab : tabs) {
					assertTrue(tab.isValid(dual), tab.getName() + ": " + tab.getErrorMessage());
					tab.performApply(dual);
				}
				// The interface set before the reload survives a full apply, and the second core's
				// program is restored.
				assertEquals("jtag", dual.getAttribute(L + "interface", ""));
				assertEquals("Debug/app_cm7.elf", dual.getAttribute(ICDTLaunchConfigurationConstants.ATTR_PROGRAM_NAME + "_1", ""));
			});
		}
	}

	public static class Reopen implements Runnable {
		@Override
		public void run() {
			ui(() -> {
				// a RISC-V project's configuration, reopened: SWD stays off
				ILaunchConfigurationWorkingCopy riscv = newConfiguration("Riscv");
				setPart("Riscv", "CX32V103C8", "RISCV");
				// The RISC-V part is set before the tabs open, and a first apply saves attributes
				// built from the RISC-V defaults.
				for (ILaunchConfigurationTab tab : open(riscv, true)) {
					tab.performApply(riscv);
				}
				// Reopened as not new, the Debugger tab keeps its SWD button disabled.
				assertFalse(find(open(riscv, false)[1], Button.class, "SWD").isEnabled());
				// a dual-core one with only the first program set (its core derived from its name)
				// and no core indexes: the cores in the catalogue's order
				ILaunchConfigurationWorkingCopy dual = newConfiguration("Dual_Order");
				// First opened as new so that defaults exist; program and core attributes are then
				// changed before a second open.
				open(dual, true);
				dual.setAttribute(ICDTLaunchConfigurationConstants.ATTR_PROGRAM_NAME, "app_1-CM4/app_1-CM4.elf");
				dual.setAttribute(ICDTLaunchConfigurationConstants.ATTR_PROGRAM_NAME + "_1", "");
				dual.removeAttribute(L + "coreIndex");
				dual.removeAttribute(L + "coreIndex_1");
				// open with isNew false only calls initializeFrom, so the core indexes asserted
				// below were written back by loading the tabs.
				open(dual, false);
				assertEquals("0-CM7", dual.getAttribute(L + "coreIndex", ""));
				assertEquals("1-CM4", dual.getAttribute(L + "coreIndex_1", ""));
			});
		}
	}

	public static class LaunchBar implements Runnable {
		@Override
		public void run() {
			List<ILaunchConfiguration> removed = new ArrayList<>();
			// The replacement manager is registered through the bundle of TabLaunchConfiguration.
			BundleContext context = FrameworkUtil.getBundle(TabLaunchConfiguration.class).getBundleContext();
			// The highest service ranking makes OSGi hand this recording manager to
			// ILaunchBarManager lookups ahead of the platform's own.
			ServiceRegistration<ILaunchBarManager> registration = context.registerService(ILaunchBarManager.class,
					new LaunchBarManager() {
						@Override
						public void launchConfigurationRemoved(ILaunchConfiguration configuration) {
							removed.add(configuration);
						}
					}, new Hashtable<>(Map.of(Constants.SERVICE_RANKING, Integer.MAX_VALUE)));
			try {
				ui(() -> {
					// a configuration without the CDT project attribute
					ILaunchConfiguration other = DebugPlugin.getDefault().getLaunchManager()
							.getLaunchConfigurationType("com.cyralix.debug.launchConfigurationType")
							.newInstance(null, "NoProject").doSave();
					// Creating the tabs must not report the configuration that lacks a project
					// attribute as removed.
					new TabLaunchConfiguration().createTabs(null, "debug");
					assertFalse(removed.contains(other));
					other.delete();
				});
			} finally {
				// Unregistered in finally, so a failing body does not leave the recording manager
				// in place for later tests.
				registration.unregister();
			}
		}
	}

	private interface Body {
		void run() throws Exception;
	}

	/**
	 * Runs the body on the UI thread with a shell of its own, rethrowing what it throws.
	 */
	private static void ui(Body body) {
		// This one-slot array carries a failure out of the UI-thread lambda.
		Throwable[] failure = new Throwable[1];
		PlatformUI.getWorkbench().getDisplay().syncExec(() -> {
			try {
				body.run();
			} catch (Throwable e) {
				failure[0] = e;
			} finally {
				// Disposes only shells that open tagged with this class, after success or failure,
				// so tab controls from one body are gone before the next.
				for (Shell shell : PlatformUI.getWorkbench().getDisplay().getShells()) {
					if (shell.getData() == LaunchDialogTest.class) {
						shell.dispose();
					}
				}
			}
		});
		// Errors such as AssertionError are rethrown unchanged; any other exception is wrapped in
		// an AssertionError.
		if (failure[0] instanceof Error) {
			throw (Error) failure[0];
		} else if (failure[0] != null) {
			throw new AssertionError(failure[0]);
		}
	}

	/**
	 * Makes the project (CX32H757ZI, ARM toolchain, one ELF file per core under Debug) and a new
	 * configuration of the launch type for it.
	 */
	private static ILaunchConfigurationWorkingCopy newConfiguration(String name) throws Exception {
		// project.create fails if the project exists, so every body passes a name of its own.
		IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject(name);
		project.create(null);
		project.open(null);
		// Part number, toolchain type, path and prefix go into the project's com.cyralix.utils
		// node; the GDB path asserted in Apply is built from the last two.
		IEclipsePreferences preferences = new ProjectScope(project).getNode("com.cyralix.utils");
		preferences.put(AdapterUtils.KEY_PART_NO, "CX32H757ZI");
		preferences.put(AdapterUtils.KEY_TOOLCHAIN_TYPE, "ARM");
		preferences.put(AdapterUtils.KEY_TOOLCHAIN_PATH, "/opt/tc/bin");
		preferences.put(AdapterUtils.KEY_TOOLCHAIN_PREFIX, "arm-none-eabi-");
		// flush persists the node, so later reads by the tabs see the values.
		preferences.flush();
		IFolder debug = project.getFolder("Debug");
		debug.create(true, true, null);
		for (String core : new String[] { "cm4", "cm7" }) {
			// Each ELF file gets the bytes of /bin/true, so both programs exist in the Debug
			// folder.
			debug.getFile("app_" + core + ".elf").create(Files.newInputStream(Paths.get("/bin/true")), true, null);
		}
		ILaunchConfigurationWorkingCopy wc = DebugPlugin.getDefault().getLaunchManager()
				.getLaunchConfigurationType("com.cyralix.debug.launchConfigurationType").newInstance(null, name);
		// Ties the configuration to the project; the LaunchBar body uses a configuration that
		// lacks this attribute.
		wc.setAttribute(ICDTLaunchConfigurationConstants.ATTR_PROJECT_NAME, name);
		return wc;
	}

	/**
	 * Sets the part and toolchain type of the project.
	 */
	private static void setPart(String project, String part, String toolchain) throws Exception {
		IEclipsePreferences preferences = new ProjectScope(ResourcesPlugin.getWorkspace().getRoot().getProject(project))
				.getNode("com.cyralix.utils");
		preferences.put(AdapterUtils.KEY_PART_NO, part);
		preferences.put(AdapterUtils.KEY_TOOLCHAIN_TYPE, toolchain);
		preferences.flush();
	}

	/**
	 * Creates the tab group's tabs on a new shell, each in a ScrolledComposite, and loads the
	 * configuration into them (after the defaults for a new one).
	 */
	private static ILaunchConfigurationTab[] open(ILaunchConfigurationWorkingCopy wc, boolean isNew) throws CoreException {
		// The proxy answers generateName through the launch manager and getMode with "debug";
		// every other dialog call gets null.
		ILaunchConfigurationDialog dialog = (ILaunchConfigurationDialog) Proxy.newProxyInstance(
				LaunchDialogTest.class.getClassLoader(), new Class<?>[] { ILaunchConfigurationDialog.class },
				(proxy, method, args) -> method.getName().equals("generateName")
						? DebugPlugin.getDefault().getLaunchManager().generateLaunchConfigurationName((String) args[0])
						: method.getName().equals("getMode") ? "debug" : null);
		// the tab group plugin.xml declares for the type, as the dialog finds it
		ILaunchConfigurationTabGroup group = LaunchConfigurationPresentationManager.getDefault().getTabGroup(wc, "debug");
		// The group is the one that the presentation manager returns for this configuration in
		// debug mode.
		group.createTabs(dialog, "debug");
		Shell shell = new Shell(PlatformUI.getWorkbench().getDisplay());
		// Tags the shell so that ui disposes it when the body ends.
		shell.setData(LaunchDialogTest.class);
		for (ILaunchConfigurationTab tab : group.getTabs()) {
			// Each tab gets its own ScrolledComposite on the one shell, and find starts from the
			// tab's control.
			ScrolledComposite scrolled = new ScrolledComposite(shell, SWT.H_SCROLL | SWT.V_SCROLL);
			// The dialog is set before createControl, so code run while building the controls can
			// reach it.
			tab.setLaunchConfigurationDialog(dialog);
			tab.createControl(scrolled);
			scrolled.setContent(tab.getControl());
		}
		if (isNew) {
			// Defaults apply only to a new configuration; a reopened one keeps its stored
			// attributes, which the reopen checks compare.
			group.setDefaults(wc);
		}
		// Loads the configuration only after every tab's controls exist.
		group.initializeFrom(wc);
		return group.getTabs();
	}

	/**
	 * Returns the first control of the type under the tab's (or control's) control showing the
	 * text (any text for null).
	 */
	private static <T extends Control> T find(Object where, Class<T> type, String text) {
		List<Control> controls = new ArrayList<>();
		controls.add(where instanceof ILaunchConfigurationTab ? ((ILaunchConfigurationTab) where).getControl() : (Control) where);
		// Breadth-first: composites append their children while the index loop runs, so shallower
		// controls are checked first and the first match wins.
		for (int i = 0; i < controls.size(); i++) {
			Control control = controls.get(i);
			if (type.isInstance(control) && (text == null || text.equals(text(control)))) {
				return type.cast(control);
			}
			if (control instanceof Composite) {
				controls.addAll(List.of(((Composite) control).getChildren()));
			}
		}
		// Without a match the test fails and names the type and text it looked for.
		throw new AssertionError("no " + type.getSimpleName() + " " + text);
	}

	private static String text(Control control) {
		// Only Text, Button and Combo give a text; any other control yields null and matches only
		// when no text is asked for.
		return control instanceof Text ? ((Text) control).getText()
				: control instanceof Button ? ((Button) control).getText()
						: control instanceof Combo ? ((Combo) control).getText() : null;
	}

	private static void click(Button button) {
		// Fires SWT.Selection without changing the button's selection state, so the listener sees
		// the state the button already had.
		button.notifyListeners(SWT.Selection, new Event());
	}

	@Test
	public void readsGdlinkOptions() {
		Host.run(GdlinkOptions.class);
	}

	/**
	 * The GD-Link panel loads stored options in another order or letter case, and takes the
	 * OpenOCD cfg path as typed.
	 */
	public static class GdlinkOptions implements Runnable {
		@Override
		public void run() {
			ui(() -> {
				ILaunchConfigurationWorkingCopy wc = newConfiguration("Servers_GD");
				ILaunchConfigurationTab[] tabs = open(wc, true);
				// options on two lines, the port in capitals
				wc.setAttribute(L + "serverParam", "-device CX32H757ZI -speed 4000 -if swd -PORT\n5099");
				tabs[1].initializeFrom(wc);
				// A device and speed that already match the tab's values leave the stored string
				// untouched, line break and case included.
				assertEquals("-device CX32H757ZI -speed 4000 -if swd -PORT\n5099", wc.getAttribute(L + "serverParam", ""));
				wc.setAttribute(L + "serverParam", "-speed 2000 -device CX32F103C8 -if swd");
				tabs[1].initializeFrom(wc);
				// Option order is kept while the speed and device are rewritten to 4000 and
				// CX32H757ZI.
				assertEquals("-speed 4000 -device CX32H757ZI -if swd", wc.getAttribute(L + "serverParam", ""));
				wc.setAttribute(L + "serverParam", "-DEVICE CX32F103C8 -SPEED 2000 -IF SWD");
				tabs[1].initializeFrom(wc);
				// Upper-case option names are matched too, and their case is kept in the rewritten
				// string.
				assertEquals("-DEVICE CX32H757ZI -SPEED 4000 -IF SWD", wc.getAttribute(L + "serverParam", ""));
				// OpenOCD with a cfg file in a folder named "my-files"
				Combo server = find(tabs[1], Combo.class, "GDLinkGDBServer");
				server.select(server.indexOf("Openocd"));
				// The selection event is sent by hand, because select alone does not notify the
				// tab to switch the GD-Link server.
				server.notifyListeners(SWT.Selection, new Event());
				// The first Text of the GD-Link panel takes the OpenOCD options; the hyphen in
				// my-files must not cut the stored path short.
				find(GdbServerFactory.getServer("GD-Link").getControl(), Text.class, null).setText("-f /cfg/my-files/board.cfg");
				tabs[1].performApply(wc);
				assertEquals("/cfg/my-files/board.cfg", wc.getAttribute(L + "OpenocdFilePath", ""));
			});
		}
	}

	@Test
	public void keepsJlinkOptions() {
		Host.run(JlinkOptions.class);
	}

	/**
	 * Options typed into the J-Link panel stay when the configuration is opened again, and a new
	 * speed or device goes into them.
	 */
	public static class JlinkOptions implements Runnable {
		@Override
		public void run() {
			ui(() -> {
				ILaunchConfigurationWorkingCopy wc = newConfiguration("Servers_JL");
				ILaunchConfigurationTab[] tabs = open(wc, true);
				Combo debugger = find(tabs[1], Combo.class, "GD-Link");
				debugger.select(debugger.indexOf("J-Link"));
				debugger.notifyListeners(SWT.Selection, new Event());
				// The J-Link panel's first Text holds the whole option string, and -nogui is
				// appended to it.
				Text options = find(GdbServerFactory.getServer("J-Link").getControl(), Text.class, null);
				options.setText(options.getText() + " -nogui");
				for (ILaunchConfigurationTab tab : tabs) {
					tab.performApply(wc);
				}
				ILaunchConfiguration saved = wc.doSave();
				ILaunchConfigurationWorkingCopy again = saved.getWorkingCopy();
				// Reopened as not new, so the typed -nogui can only come from the saved
				// serverParam.
				tabs = open(again, false);
				for (ILaunchConfigurationTab tab : tabs) {
					tab.performApply(again);
				}
				assertEquals("-port 2331 -s -device CX32H757ZI_M7 -endian little -speed 4000 -timeout 5000 -if swd -nogui",
						again.getAttribute(L + "serverParam", ""));
				// Editing the speed and device fields rewrites those options in the panel text at
				// once, without performApply, and -nogui stays.
				find(tabs[1], Text.class, "4000").setText("1000");
				find(tabs[1], Text.class, "CX32H757ZI").setText("CX32F103C8");
				assertEquals("-port 2331 -s -device CX32F103C8 -endian little -speed 1000 -timeout 5000 -if swd -nogui",
						find(GdbServerFactory.getServer("J-Link").getControl(), Text.class, null).getText());
				saved.delete();
			});
		}
	}
}
