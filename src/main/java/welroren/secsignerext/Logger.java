/*
 * Writes log lines to standard error through static calls that share one instance and its
 * threshold. Each call ends in write, which drops the line when its level exceeds the threshold
 * and otherwise prints time, level name, thread name, message and any stack trace.
 */
package welroren.secsignerext;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.function.Supplier;

/**
 * The program's log: static calls by level, written with time and thread name to standard error.
 * A message is written when its level is at most the configured level.
 */
public final class Logger {

	/**
	 * Smaller numbers are more severe; the tens digit selects the level's name in NAMES.
	 */
	public static final int ALERT = 10;
	public static final int ERROR = 20;
	public static final int WARN = 30;
	public static final int NOTICE = 40;
	public static final int INFO = 50;
	public static final int DEBUG = 60;
	public static final int TRACE = 70;

	private static final Logger INSTANCE = new Logger();
	private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS");
	private static final String[] NAMES = {"ALERT", "ERROR", "WARN", "NOTICE", "INFO", "DEBUG", "TRACE"};

	/**
	 * The one threshold every static call reads through INSTANCE; volatile, so a setLevel on one
	 * thread reaches logging on the others.
	 */
	private volatile int level = INFO;

	private Logger() {
	}

	public static Logger getInstance() {
		return INSTANCE;
	}

	public int getLevel() {
		return level;
	}

	public void setLevel(int level) {
		this.level = level;
	}

	/**
	 * A level passes when it is at most the threshold: at the default INFO (50), WARN (30) is
	 * written and DEBUG (60) is dropped.
	 */
	private static boolean isEnabled(int level) {
		return level <= INSTANCE.level;
	}

	public static void trace(String msg) {
		write(TRACE, msg, null);
	}

	/**
	 * The supplier runs only when TRACE passes, so a costly message is not built otherwise; the
	 * other Supplier overloads work the same way.
	 */
	public static void trace(Supplier<String> msg) {
		if (isEnabled(TRACE)) {
			write(TRACE, msg.get(), null);
		}
	}

	public static void trace(Throwable t) {
		write(TRACE, null, t);
	}

	public static void debug(String msg) {
		write(DEBUG, msg, null);
	}

	public static void debug(Supplier<String> msg) {
		if (isEnabled(DEBUG)) {
			write(DEBUG, msg.get(), null);
		}
	}

	public static void info(Supplier<String> msg) {
		if (isEnabled(INFO)) {
			write(INFO, msg.get(), null);
		}
	}

	public static void info(String msg) {
		write(INFO, msg, null);
	}

	public static void notice(String msg) {
		write(NOTICE, msg, null);
	}

	public static void warn(String msg) {
		write(WARN, msg, null);
	}

	public static void warn(Supplier<String> msg) {
		if (isEnabled(WARN)) {
			write(WARN, msg.get(), null);
		}
	}

	public static void warn(Throwable t) {
		write(WARN, null, t);
	}

	public static void warn(Throwable t, String msg) {
		write(WARN, msg, t);
	}

	public static void error(String msg) {
		write(ERROR, msg, null);
	}

	public static void error(Throwable t) {
		write(ERROR, null, t);
	}

	public static void error(Throwable t, String msg) {
		write(ERROR, msg, t);
	}

	public static void error(String msg, Throwable t) {
		write(ERROR, msg, t);
	}

	public static void alert(String msg) {
		write(ALERT, msg, null);
	}

	public static void alert(Throwable t) {
		write(ALERT, null, t);
	}

	public static void alert(Throwable t, String msg) {
		write(ALERT, msg, t);
	}

	private static void write(int lvl, String msg, Throwable t) {
		if (!isEnabled(lvl)) {
			return;
		}
		// The name index is lvl / 10 - 1, e.g. WARN (30) gives index 2, "WARN".
		StringBuilder sb = new StringBuilder(LocalDateTime.now().format(TIME)).append(' ')
				.append(NAMES[lvl / 10 - 1]).append(" [").append(Thread.currentThread().getName()).append("] ");
		if (msg != null) {
			sb.append(msg);
		}
		if (t != null) {
			StringWriter sw = new StringWriter();
			t.printStackTrace(new PrintWriter(sw));
			// The stack trace starts on a new line only after a message; trim drops the trailing
			// line break printStackTrace leaves.
			sb.append(msg != null ? System.lineSeparator() : "").append(sw.toString().trim());
		}
		System.err.println(sb);
	}
}
