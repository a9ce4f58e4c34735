/*
 * Stores live-expression entries as plain text in var.txt under the plugin's state location, one
 * expression per line. loadExpVarList turns each line into a LiveVariable with a null second
 * argument. saveExpVarList rewrites the file from the list's getExpression values. I/O errors are
 * logged and never thrown to the caller.
 */
package com.cyralix.debug.liveexpressions;

import com.cyralix.debug.Activator;
import com.cyralix.logging.ide.LogManager;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.IPath;

public class ExpVarLoadAndSave {	
	public static List<LiveVariable> loadExpVarList() {
		List<LiveVariable> varList = new ArrayList<LiveVariable>();
		IPath iPath = Activator.getDefault().getStateLocation();
		File file = iPath.append("var.txt").toFile(); //$NON-NLS-1$
		try {
			// A missing file is created empty, so the first load returns an empty list and later
			// loads find the file.
			if (file.exists()) {
				FileReader fileReader = new FileReader(file);
				BufferedReader reader = new BufferedReader(fileReader);
				String line = null;
				while ((line = reader.readLine()) != null) {
					varList.add(new LiveVariable(line, null));
				}
				reader.close();
			} else {
				file.createNewFile();
			}
		} catch (IOException e) {
			// On a read error the lines read before the failure are still returned.
			LogManager.getInstance().logThrowable("GDLogTest",e); //$NON-NLS-1$
		}
		return varList;
	}

	public static void saveExpVarList(List<LiveVariable> varList) {
		IPath iPath = Activator.getDefault().getStateLocation();
		File file = iPath.append("var.txt").toFile(); //$NON-NLS-1$
		try {
			if (!file.exists()) {
				file.createNewFile();
			}
			// FileWriter opened without append truncates the file, so each save replaces the whole
			// earlier content.
			FileWriter fileWriter = new FileWriter(file);
			BufferedWriter writer = new BufferedWriter(fileWriter);
			for (int i = 0; i < varList.size() - 1; i++) {
				writer.write(varList.get(i).getExpression());
				writer.newLine();
			}
			writer.close();
		} catch (IOException e) {
			LogManager.getInstance().logThrowable("GDLogTest",e); //$NON-NLS-1$
		}
	}
}
