/*
 * Measures host CPU load with an operating-system command and decides whether more scripts may
 * start. getCurrentCPUUsage picks the Windows, Linux or Mac reader. On Windows it uses wmic, or
 * PowerShell when wmic cannot run, and caches that choice in static fields. A monitoring instance
 * keeps a five-slot window of readings, filled by retrieveCPUUsage. isCPUAvailableForLaunching
 * compares that window's average, or a live reading, with the configured threshold.
 * canScriptsLaunch runs that check on one shared instance, but only when a reading has succeeded
 * at least once.
 */
package in.co.torlevia.distributed;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.logging.Logger;

import net.sf.torlevia.config.Configuration;
import net.sf.torlevia.util.Utils;

public class CPUMonitor {
	
	private static final Logger logger = Logger.getLogger("in.co.torlevia.distributed.CPUMonitor");
	private static final String loadPercentage = "LoadPercentage=";
	/**
	 * Default until loadProperties overwrites it. The check uses a strict greater-than, so a
	 * reading equal to the threshold still allows a launch.
	 */
	private static int cpuThreshold = 90;
	private static boolean isAutoThreadEnabled = false;
	private static CPUMonitor monitor = null;
	/**
	 * Null means the wmic probe has not run yet. checkWmicAvailable stores the result only on
	 * Windows, so later calls skip the probe.
	 */
	private static Boolean isWmicAvailable = null;
	private static String powershellCommand = "powershell";
		
	private boolean isCPUUsageDetermined = false;
	private boolean isCPUUsageAvailable = false;
	/**
	 * Oldest reading at the head and newest at the tail, with -1 marking an empty slot. It is null
	 * unless the monitoring constructor created it.
	 */
	private LinkedList<Integer> lastPercentageData = null;
	private int maxCountOfLastPercentageData = 5;
	private Object lock = new Object();
	/**
	 * Failures in a row of getCurrentCPUUsage. From 10 on, isCPUAvailableForLaunching ignores the
	 * window and takes a live reading.
	 */
	private int consecutiveCPUFailureCount = 0;
	private boolean isLinux = Utils.isLinux();
	private boolean isMac = Utils.isMac();
	private boolean isWin = Utils.isWindows();
	public CPUMonitor() {
		this(false);
	}
	
	public CPUMonitor(boolean isMonitor) {
		if(isMonitor) {
			lastPercentageData = new LinkedList<Integer>(Arrays.asList(-1, -1, -1, -1, -1));
		}
	}
	
	/**
	 * Runs the wmic probe once and caches the result. Only when it fails does it try pwsh,
	 * switching powershellCommand to it if pwsh starts, or else keeping powershell.
	 */
	private static boolean checkWmicAvailable() {
	    if (isWmicAvailable != null) return isWmicAvailable;
		if (!Utils.isWindows()) return false;
		String wmicCommand = "wmic computersystem get name";
	    try {
	        Utils.executeCommand(wmicCommand);
	        isWmicAvailable = true;
	    } catch (Exception e) {
	        isWmicAvailable = false;
	        // since pwsh can run natively on windows, check for the availability
	        String pwshVersionCommand = "pwsh -version";
	        try {
	            Utils.executeCommand(pwshVersionCommand);
	            powershellCommand = "pwsh"; // invoke the pwsh if it is available
	        } catch (Exception e2) {
	            powershellCommand = "powershell"; // if pwsh is not available, fallback to powershell
	        }
	    }
	    return isWmicAvailable;
	}

	
	public static void loadProperties() {
		cpuThreshold = Configuration.getThresholdCpuUsageForInstanceLaunch();
		isAutoThreadEnabled = Configuration.isAutoThreadEnabled();
	}
	
	/**
	 * Any exception from a reader is logged and counted, and the method then returns null.
	 */
	public synchronized Integer getCurrentCPUUsage() {
		Integer result = null;
		try {
			if(isWin) {
				result = getWinCPUUsage();
			} else if(isLinux) {
				result = getLinuxCPUUsage();
			} else if(isMac) {
				result = getMacCPUUsage();
			} else {
				// An operating system that is none of the three falls back to the Windows reader.
				result = getWinCPUUsage();
			}
			// Reset on every call that does not throw, even when the Mac reader returns null.
			consecutiveCPUFailureCount = 0;
		} catch(Exception e) {
			logger.fine("Unable to retrieve CPU Usage. " + e.getLocalizedMessage());
			consecutiveCPUFailureCount++;
		}
		return result;		
	}
	private String getCPUUsageResultFromAvailableTerminal() throws Exception {
	    String result = "";
	    if (checkWmicAvailable()) {
	    	String wmicCmd = "wmic cpu get loadpercentage /value";
	        result = executeCommand(wmicCmd);
	    } else {
	        String psCommand = powershellCommand + " -command \"Get-CimInstance Win32_Processor | Select-Object -ExpandProperty LoadPercentage\"";
	        result = executeCommand(psCommand);
	    }
	    return result;
	}
	
	/**
	 * Averages the per-processor values from the command output. For example "LoadPercentage=40
	 * LoadPercentage=60" gives (40+60)/2 = 50. If nothing can be parsed it retries and then
	 * throws.
	 */
	private Integer getWinCPUUsage() throws Exception {
		String result = getCPUUsageResultFromAvailableTerminal();
		Integer cpuUsage = null;
		int counter = 0;
		result = result.trim();
		String loadResult;
		String[] loadPercentages = result.split("\\s+");
		int loadPercentSum = 0;
		for (int i = 0; i < loadPercentages.length; i++) {
			String cpuLoad = loadPercentages[i];
			cpuLoad = cpuLoad.trim();
			if (!cpuLoad.isEmpty()) {
				if (checkWmicAvailable()) {
					// 15 is the length of "LoadPercentage=", so "LoadPercentage=42" yields "42". A
					// bare "LoadPercentage=" token is skipped.
					if (cpuLoad.contains(loadPercentage) && cpuLoad.length() > 15) {
						// LoadPercentage=
						loadResult = cpuLoad.substring(15);
						loadPercentSum += Integer.parseInt(loadResult);
						counter++;
					}
				} else {
					// PowerShell
					loadResult = cpuLoad.trim();
					// PowerShell prints one bare number per processor, so each token is parsed
					// directly.
					loadPercentSum += Integer.parseInt(loadResult);
					counter++;
				}
			}
		}
		if (counter == 0) {
		    String errorMessage = "";
		    // retry a few times before giving up on the first determination
		    if (!isCPUUsageDetermined) {
		        errorMessage = "You may try running the command 'lodctr /R' to rebuild the Performance counters.";
		        // The flag is set before the retries, so the recursive calls skip this branch and
		        // the recursion goes only one level deep. Once the flag is set, a later empty
		        // result throws at once.
		        isCPUUsageDetermined = true;
		        for (int i = 0; i < 5; i++) {
		            try {
		                Integer cpuUsageTemp = getWinCPUUsage();
		                if (cpuUsageTemp != null) {
		                    return cpuUsageTemp;
		                }
		            } catch (Exception e) {
		                logger.fine("Checking CPU usage for 5 times has thrown exception.");
		            }
		        }
		    }
		    throw new Exception(errorMessage);
		}
		// Integer division truncates, so 41 and 42 average to 41.
		cpuUsage = loadPercentSum / counter;
		return cpuUsage;
	}	
	
	private Integer getLinuxCPUUsage() throws Exception {
		// The second vmstat sample covers the one-second interval, and field 15 of that line is
		// the idle percentage. Usage is 100 minus idle, so idle 93 gives 7.
		String[] cmd = new String[] {"bash", "-c", "echo $[100-$(vmstat 1 2|tail -1|awk '{print $15}')]"};
		String result = null;
		Integer cpuUsage = null;
		result = Utils.executeCommand(cmd);
		cpuUsage = Integer.parseInt(result.trim());
		return cpuUsage;
	}
	/**
	 * Expects exactly four lines: two header lines and two samples. The position of "id" in the
	 * second header line locates two idle characters in the last sample line. If the line count
	 * differs or "id" is absent, the result is null.
	 */
	private Integer getMacCPUUsage() throws Exception {
		String cmd = "iostat -c 2";
		String result = executeCommand(cmd);
		String[] resultSet = result.split("\n");
		if(resultSet != null && resultSet.length == 4) {
			int ix = resultSet[1].indexOf("id");
			if(ix == -1) return null;
			String idle = resultSet[3].substring(ix, ix+2);
			int idleUsage = Integer.parseInt(idle.trim());
			return (100-idleUsage);
			
		}
		return null;
	}	
	
	private String executeCommand(String cmd) throws Exception {
		String[] token = Utils.getCommandTokens(cmd);
		return Utils.executeCommand(token);
	}
	/**
	 * Measures once, at the first call that is either forced or made with auto-thread enabled. The
	 * outcome is then fixed, and later calls only return the stored flag.
	 */
	public boolean isCPUUsageAvailable(boolean isForced) {
		if(!isCPUUsageDetermined && (isAutoThreadEnabled || isForced)) {
			try {
				if(getCurrentCPUUsage() != null) {
					isCPUUsageAvailable = true;
				}				
			} catch(Exception e) {
				isCPUUsageAvailable = false;
			}
			if(!isCPUUsageAvailable) {
				logger.info("Unable to retrieve CPU Usage. Hence Scripts will execute as per the configured capacity");
			}
			isCPUUsageDetermined = true;
		}
		return isCPUUsageAvailable;
	}
	
	/**
	 * The static instance is kept once found. It comes from PerformanceMonitor.getCpuMonitor when
	 * that returns one, otherwise it is a new non-monitoring instance with no window.
	 */
	private static CPUMonitor getInstance() {
		if(monitor == null) {
			monitor = PerformanceMonitor.getCpuMonitor();
			if(monitor == null) {
				monitor = new CPUMonitor();
			}
		}
		return monitor;
	}
	
	/**
	 * It checks the current cpu usage and returns false if it is more than CPU Threshold.
	 * While checking it will first check last 5 cpu usages and then if the result is less than CPU Threshold then it will return true,
	 * else it will check the current CPU Usage and if the CPU Usage is less than Threshold CPU Usage then it will return true,
	 * else it will return false.
	 */
	public boolean isCPUAvailableForLaunching() {
		Integer cpuUsage = null;
		
		// The window is used only when it exists and readings have not failed 10 times in a row.
		// Otherwise a live reading decides, and a null reading allows the launch.
		if(lastPercentageData != null && consecutiveCPUFailureCount < 10) {
			if(lastPercentageData.getLast() > cpuThreshold) {
				return false;
			}
			
			int sumOfLast5CPUUsage = 0;
			int totalSamples = maxCountOfLastPercentageData;
			synchronized (lock) {
				for(int i=0; i< maxCountOfLastPercentageData; i++) {
					if(lastPercentageData.get(i) == -1) {
						totalSamples--;
					} else {
						sumOfLast5CPUUsage += lastPercentageData.get(i);
					}
				}
			}
			// Every slot still holds -1, so there is nothing to average and the launch is allowed.
			if(totalSamples < 1) {
				logger.info("Total Samples is less that 0. Hence returning true");
				return true;
			}
			
			// Example with threshold 90 and window [-1,-1,40,60,80]: 3 samples summing to 180 give
			// 60, so the launch is allowed.
			cpuUsage = sumOfLast5CPUUsage/totalSamples;
			logger.info("Average CPU Usage: " + cpuUsage);
		} else {
			cpuUsage = getCurrentCPUUsage();
			logger.info("Current CPU Usage: " + cpuUsage);
			if(cpuUsage == null) return true;
		}

		if(cpuUsage > cpuThreshold) {
			return false;
		} else {
			return true;
		}
	}
		
	/**
	 * Retrieve CPU Usage
	 */
	public int retrieveCPUUsage() {
		Integer cpuUsage = getCurrentCPUUsage();
		if(cpuUsage != null) {
			loadCPUList(cpuUsage);
		} else {
			return -1;
		}
		
		return cpuUsage;
	}
	
	/**
	 * Dropping the head and appending keeps exactly five slots. This needs the window created by
	 * the monitoring constructor.
	 */
	private void loadCPUList(int cpuUsage) {
		synchronized (lock) {
			lastPercentageData.pop();
			lastPercentageData.add(cpuUsage);
		}
	}

	/**
	 * If no CPU reading can be had, launching is never blocked. The static monitor is read
	 * directly because getInstance has just set it.
	 */
	public static boolean canScriptsLaunch(boolean suiteInfoAutoThread) {
		if(getInstance().isCPUUsageAvailable(suiteInfoAutoThread)) {
			if(!monitor.isCPUAvailableForLaunching()) {
				return false;
			}
		}
		return true;
	}
	
}
