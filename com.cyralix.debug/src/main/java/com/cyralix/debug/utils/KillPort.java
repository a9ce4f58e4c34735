/*
 * Ends host processes, either those bound to a port or those with a given executable name, picking
 * Windows or Linux tools at run time. On Windows, netstat output filtered by findstr is narrowed
 * by PortisValid to lines whose local port equals the port field, and taskkill ends the PID at
 * each line's end; on Linux lsof lists the PIDs directly. Every failure is logged and swallowed,
 * so callers never see an exception.
 */
package com.cyralix.debug.utils;

import com.cyralix.logging.ide.LogManager;
import com.cyralix.venustool.TargetOSInfo;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class KillPort {
	public int port;
	
	// kill the processes using the port
	public void start(int port) {
		this.port = port;
		try {
			if(TargetOSInfo.isWindows()) {
				killPortOnWindows(port);
			} else if(TargetOSInfo.isLinux()) {
				killPortOnUnix(port);
			}
		} catch (Exception e) {
			LogManager.getInstance().logThrowable("GDLogTest", e);
		}
	}

	/**
	 * Kills by image name, taskkill /t also ending child processes and killall -9 sending SIGKILL,
	 * then waits for the tool to finish.
	 */
	public void start(String ExeName) {
		try {
			if(TargetOSInfo.isWindows()) {
				String cmd;
				ProcessBuilder builder;
				Process process;

				cmd = new String("taskkill");
				builder = new ProcessBuilder(cmd, "/f", "/t", "/im", ExeName);
				process = builder.start();
				process.waitFor();
			} else if(TargetOSInfo.isLinux()) { 
				String cmd = "killall"; 
				ProcessBuilder builder = new ProcessBuilder(cmd, "-9", ExeName); 
				Process process = builder.start(); 
				process.waitFor(); 
			}
		} catch (Exception e) {
			LogManager.getInstance().logThrowable("GDLogTest", e);
		}
	}

	private boolean PortisValid(String str) {
		String content;
		int port;
		Pattern pt = Pattern.compile("^ *[a-zA-Z]+ +\\S+");
		Matcher mt = pt.matcher(str);
		if (!mt.find())
			return false;

		content = mt.group();
		content = content.substring(content.lastIndexOf(":") + 1);
		try {
			port = Integer.parseInt(content);
		} catch(NumberFormatException e) {
			System.out.println("error port: " + content);
			return false;
		}
		if(this.port == port){
			return true;
		}else {
			return false;
		}
	}

	private void taskkill(List<String> content) {
		// get list of pids
		for (String linecontent : content) {
			String pidStr;
			// The PID is the last space-separated token, 1234 in that line; each kill is started
			// without waiting for it.
			pidStr = linecontent.substring(linecontent.lastIndexOf(" ") + 1).trim();
			int pidNo;
			try {
				pidNo = Integer.parseInt(pidStr);
				// kill process, use Runtime run cmd
				try {
					Runtime.getRuntime().exec(String.format("taskkill /F /pid %d", pidNo));
				} catch (IOException e) {
					LogManager.getInstance().logThrowable("GDLogTest", e);
				}
			} catch(NumberFormatException e) {
				System.out.println("error pid: " + pidStr);
			}
		}
	}

	// find pids with netstat -ano | findstr <port> and kill them in windows
	private void killPortOnWindows(int port) {
		try {
			// cmd /c is needed because the pipe to findstr is shell syntax.
			Process process = Runtime.getRuntime().exec(String.format("cmd /c netstat -ano | findstr %d", port));
			List<String> data = new ArrayList<String>();
			BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream(), "UTF-8"));
			String line;
			while((line = reader.readLine()) != null) {
				if(PortisValid(line)){
					data.add(line);
				}
			}
			reader.close();
			if (data.size() == 0) {
				System.out.printf("not find %d pid.%n", port);
			} else {
				taskkill(data);
			}
		} catch (Exception e) {
			LogManager.getInstance().logThrowable("GDLogTest", e);
		}
	}

	private void killPortOnWindows1(int port){
		try {
			String findCommand = "netstat -ano | findstr " + port;
			Process findProcess = Runtime.getRuntime().exec(new String[]{"cmd.exe", "/c", findCommand});
			BufferedReader findReader = new BufferedReader(new InputStreamReader(findProcess.getInputStream()));
			String line;
			while ((line = findReader.readLine()) != null) {
				if (line.contains("LISTENING")) {
					String[] tokens = line.trim().split("\\s+");
					String pid = tokens[tokens.length - 1];
					String killCommand = "taskkill /F /pid " + pid;
					Runtime.getRuntime().exec(new String[]{"cmd.exe", "/c", killCommand});
				}
			}
			findReader.close();
		} catch (Exception e) {
			LogManager.getInstance().logThrowable("GDLogTest", e);
		}
	}

	//kill pid in linux
	private void killPortOnUnix(int port){
		try {
			// lsof -t prints only PIDs, one per line, so each line goes straight to kill -9.
			String[] findCommand = {"/bin/sh", "-c", "lsof -t -i:" + port};
			Process findProcess = Runtime.getRuntime().exec(findCommand);
			BufferedReader findReader = new BufferedReader(new InputStreamReader(findProcess.getInputStream()));
			String pid;
			while ((pid = findReader.readLine()) != null) {
				String killCommand = "kill -9 " + pid;
				Runtime.getRuntime().exec(new String[]{"/bin/sh", "-c", killCommand});
			}
			findReader.close();
		} catch (Exception e) {
			LogManager.getInstance().logThrowable("GDLogTest", e);
		}
	}
}
