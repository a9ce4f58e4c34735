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
import java.util.List;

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

import host.Host;

/**
 * The launch configuration dialog of the plug-in's launch type, in the platform: the tab group's
 * tabs, each in a ScrolledComposite of a shell as the dialog makes them, for a dual-core project
 * (CX32H757ZI, cores 0-CM7 and 1-CM4; the project name picks CM4 as its core).
 */
public class LaunchDialogTest {

	private static final String L = "com.cyralix.debug.launch.";

	@Test
	public void appliesEveryTab() {
		Host.run(Apply.class);
	}

	@Test
	public void rejectsInvalidInput() {
		Host.run(Invalid.class);
	}

	public static class Apply implements Runnable {
		@Override
		public void run() {
			ui(() -> {
				ILaunchConfigurationWorkingCopy wc = newConfiguration("Dual_CM4");
				ILaunchConfigurationTab[] tabs = open(wc, true);
				assertEquals("3", wc.getAttribute(L + "apValue", ""));
				String shipped = wc.getAttribute(L + "svdpath", "");
				assertTrue(shipped.endsWith("svd/CX32H757.svd"));
				assertEquals("GPIOA", new SVDUtil().getPeripheralsTree(shipped).getChildUnits()[0].getName());
				// Main: the second core is switched off
				click(find(tabs[0], Button.class, "1-CM4"));
				// Debugger: J-Link instead of GD-Link, speed 1000
				Combo debugger = find(tabs[1], Combo.class, "GD-Link");
				debugger.select(debugger.indexOf("J-Link"));
				debugger.notifyListeners(SWT.Selection, new Event());
				assertTrue(GdbServerFactory.getServer("J-Link").getControl().getVisible());
				find(tabs[1], Text.class, "4000").setText("1000");
				// Scan reads the core ID through the J-Link Commander stand-in
				assertEquals("0x2BA01477", ((DebugTab) tabs[1]).getCoreID());
				// Startup: first reset of core 0 and stop symbol of core 1
				CTabFolder cores = find(tabs[2], CTabFolder.class, null);
				find(cores.getItem(0).getControl(), Text.class, "init").setText("halt");
				find(cores.getItem(1).getControl(), Text.class, "main").setText("start1");
				// SVD: a file of the user's
				String svd = ResourcesPlugin.getWorkspace().getRoot().getLocation() + "/h757.svd";
				Files.writeString(Paths.get(svd), "<device/>");
				find(tabs[3], Text.class, wc.getAttribute(L + "svdpath", "")).setText(svd);

				for (ILaunchConfigurationTab tab : tabs) {
					tab.performApply(wc);
				}
				assertEquals("Debug/app_cm4.elf", wc.getAttribute(ICDTLaunchConfigurationConstants.ATTR_PROGRAM_NAME, ""));
				assertEquals("Debug/app_cm7.elf", wc.getAttribute(ICDTLaunchConfigurationConstants.ATTR_PROGRAM_NAME + "_1", ""));
				assertEquals("true", wc.getAttribute(L + "debugIsActivated", ""));
				assertEquals("false", wc.getAttribute(L + "debugIsActivated_1", ""));
				assertEquals("1-CM4", wc.getAttribute(L + "coreIndex_1", ""));
				assertEquals(2, wc.getAttribute(L + "corecount", 0));
				assertEquals("J-Link", wc.getAttribute(L + "jtagDevice", ""));
				assertEquals("-port 2331 -s -device CX32H757ZI_M7 -endian little -speed 1000 -timeout 5000 -if swd",
						wc.getAttribute(L + "serverParam", ""));
				assertEquals(2332, wc.getAttribute(L + "portNumber", 0));
				assertEquals(AdapterUtils.getJlinkServerCLPath(), wc.getAttribute("com.cyralix.debug.jlink.location", ""));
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
				ILaunchConfigurationWorkingCopy again = saved.getWorkingCopy();
				for (ILaunchConfigurationTab tab : open(again, false)) {
					tab.performApply(again);
				}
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
				ILaunchConfigurationTab[] tabs = open(wc, true);
				for (ILaunchConfigurationTab tab : tabs) {
					assertTrue(tab.isValid(wc), tab.getName() + ": " + tab.getErrorMessage());
				}
				// an image file that does not exist
				wc.setAttribute(L + "useProjBinaryForImage", false);
				wc.setAttribute(L + "imageFileName", "/no/such/app.hex");
				tabs[2].initializeFrom(wc);
				assertFalse(tabs[2].isValid(wc));
				assertEquals(com.cyralix.debug.messages.Messages.SwitchLanguageHandler_ExecutableFileName_does_not_exist,
						tabs[2].getErrorMessage());
				// two cores with the same program, then no core activated
				Text second = find(tabs[0], Text.class, "Debug/app_cm7.elf");
				second.setText("Debug/app_cm4.elf");
				assertFalse(tabs[0].isValid(wc));
				assertEquals("two or more programs specified are the same", tabs[0].getErrorMessage());
				second.setText("Debug/app_cm7.elf");
				click(find(tabs[0], Button.class, "0-CM7"));
				click(find(tabs[0], Button.class, "1-CM4"));
				assertFalse(tabs[0].isValid(wc));
				assertEquals("Requires at least one program activated", tabs[0].getErrorMessage());
			});
		}
	}

	private interface Body {
		void run() throws Exception;
	}

	/**
	 * Runs the body on the UI thread with a shell of its own, rethrowing what it throws.
	 */
	private static void ui(Body body) {
		Throwable[] failure = new Throwable[1];
		PlatformUI.getWorkbench().getDisplay().syncExec(() -> {
			try {
				body.run();
			} catch (Throwable e) {
				failure[0] = e;
			} finally {
				for (Shell shell : PlatformUI.getWorkbench().getDisplay().getShells()) {
					if (shell.getData() == LaunchDialogTest.class) {
						shell.dispose();
					}
				}
			}
		});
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
		IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject(name);
		project.create(null);
		project.open(null);
		IEclipsePreferences preferences = new ProjectScope(project).getNode("com.cyralix.utils");
		preferences.put(AdapterUtils.KEY_PART_NO, "CX32H757ZI");
		preferences.put(AdapterUtils.KEY_TOOLCHAIN_TYPE, "ARM");
		preferences.put(AdapterUtils.KEY_TOOLCHAIN_PATH, "/opt/tc/bin");
		preferences.put(AdapterUtils.KEY_TOOLCHAIN_PREFIX, "arm-none-eabi-");
		preferences.flush();
		IFolder debug = project.getFolder("Debug");
		debug.create(true, true, null);
		for (String core : new String[] { "cm4", "cm7" }) {
			debug.getFile("app_" + core + ".elf").create(Files.newInputStream(Paths.get("/bin/true")), true, null);
		}
		ILaunchConfigurationWorkingCopy wc = DebugPlugin.getDefault().getLaunchManager()
				.getLaunchConfigurationType("com.cyralix.debug.launchConfigurationType").newInstance(null, name);
		wc.setAttribute(ICDTLaunchConfigurationConstants.ATTR_PROJECT_NAME, name);
		return wc;
	}

	/**
	 * Creates the tab group's tabs on a new shell, each in a ScrolledComposite, and loads the
	 * configuration into them (after the defaults for a new one).
	 */
	private static ILaunchConfigurationTab[] open(ILaunchConfigurationWorkingCopy wc, boolean isNew) throws CoreException {
		ILaunchConfigurationDialog dialog = (ILaunchConfigurationDialog) Proxy.newProxyInstance(
				LaunchDialogTest.class.getClassLoader(), new Class<?>[] { ILaunchConfigurationDialog.class },
				(proxy, method, args) -> method.getName().equals("generateName")
						? DebugPlugin.getDefault().getLaunchManager().generateLaunchConfigurationName((String) args[0])
						: method.getName().equals("getMode") ? "debug" : null);
		// the tab group plugin.xml declares for the type, as the dialog finds it
		ILaunchConfigurationTabGroup group = LaunchConfigurationPresentationManager.getDefault().getTabGroup(wc, "debug");
		group.createTabs(dialog, "debug");
		Shell shell = new Shell(PlatformUI.getWorkbench().getDisplay());
		shell.setData(LaunchDialogTest.class);
		for (ILaunchConfigurationTab tab : group.getTabs()) {
			ScrolledComposite scrolled = new ScrolledComposite(shell, SWT.H_SCROLL | SWT.V_SCROLL);
			tab.setLaunchConfigurationDialog(dialog);
			tab.createControl(scrolled);
			scrolled.setContent(tab.getControl());
		}
		if (isNew) {
			group.setDefaults(wc);
		}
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
		for (int i = 0; i < controls.size(); i++) {
			Control control = controls.get(i);
			if (type.isInstance(control) && (text == null || text.equals(text(control)))) {
				return type.cast(control);
			}
			if (control instanceof Composite) {
				controls.addAll(List.of(((Composite) control).getChildren()));
			}
		}
		throw new AssertionError("no " + type.getSimpleName() + " " + text);
	}

	private static String text(Control control) {
		return control instanceof Text ? ((Text) control).getText()
				: control instanceof Button ? ((Button) control).getText()
						: control instanceof Combo ? ((Combo) control).getText() : null;
	}

	private static void click(Button button) {
		button.notifyListeners(SWT.Selection, new Event());
	}
}
