package in.co.torlevia.distributed;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.ConcurrentSkipListMap;

import net.sf.torlevia.config.Configuration;
import net.sf.torlevia.util.Utils;

/**
 * Samples this machine's CPU usage (CPUMonitor) every few seconds (setting
 * cpu_monitoring.interval_seconds) while CPU monitoring is on, keeping the last hour; the runs
 * read the samples taken during them (node analysis).
 */
public class PerformanceMonitor {
	private static final long KEPT_MILLIS = 3600000;
	private static PerformanceMonitor instance;
	private final CPUMonitor cpuMonitor = new CPUMonitor(true);
	private final ConcurrentSkipListMap<Long, Integer> samples = new ConcurrentSkipListMap<Long, Integer>();

	private PerformanceMonitor() {
		Thread thread = new Thread(() -> {
			while (Configuration.isCPUMonitoringEnabled()) {
				int usage = cpuMonitor.retrieveCPUUsage();
				long now = System.currentTimeMillis();
				if (usage != -1) {
					samples.put(now, usage);
				}
				samples.headMap(now - KEPT_MILLIS).clear();
				Utils.sleep(Configuration.getCPUMonitoringInterval() * 1000L);
			}
			stopped();
		}, "PerformanceMonitor");
		thread.setDaemon(true);
		thread.start();
	}

	/**
	 * The monitor, started on first use.
	 */
	public static synchronized PerformanceMonitor getInstance() {
		if (instance == null) {
			instance = new PerformanceMonitor();
		}
		return instance;
	}

	private static synchronized void stopped() {
		instance = null;
	}

	/**
	 * The CPUMonitor of the running monitor (with its recent readings), or null.
	 */
	public static synchronized CPUMonitor getCpuMonitor() {
		return instance == null ? null : instance.cpuMonitor;
	}

	/**
	 * The samples since startTime: "usage__TIME__yyyy-MM-dd HH:mm:ss.SSS" joined by "__NEXT__".
	 */
	public String getCPUMonitorData(long startTime) {
		StringBuilder sb = new StringBuilder();
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
		for (Map.Entry<Long, Integer> sample : samples.tailMap(startTime).entrySet()) {
			sb.append(sample.getValue()).append("__TIME__").append(format.format(new Date(sample.getKey()))).append("__NEXT__");
		}
		return sb.toString();
	}
}
