/*
 * Runs a file-based command bridge: clients create request directories under a root control
 * directory or under per-session subdirectories, and a single worker thread polls them every 40
 * ms, runs the command and writes the result files back. Each request passes through poll for
 * validation, then follows one of three paths: history-save exports run as leased jobs tracked in
 * activeExports, networked account commands run on a separate pool tracked in activeTasks, and
 * everything else runs inline through execute and reply. Setting writes from the UI side are
 * queued on the same worker, so they never interleave with polling. The optional feature objects
 * are passed to the constructors or installed through setters; any left null disables its commands
 * and its help entries.
 */
package com.brivero.next.coreterminal;

import com.brivero.next.applock.AppLockControl;
import com.brivero.next.usbwriter.PcToolsJobOwner;
import com.brivero.next.usbwriter.UsbJobOwner;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.function.Predicate;

/** Root and per-session command bridge. */
public final class TerminalControl implements AutoCloseable {
	/**
	 * User-facing strings for results and help; implementations must supply the five abstract
	 * texts, while the defaults fall back to command keys, usage lines, ids or the raw error code.
	 */
	public interface Messages {
		String title();
		String description();
		String invalidArguments();
		String saveFailed();
		String state(ClearMode mode);
		default String exportTitle() { return "gxm term history-save"; }
		default String exportDescription() { return "gxm term history-save all|range N M [--output < file>] [--overwrite] [--json]"; }
		default String exportError(String code) { return code; }
		default String exportSaved(TerminalExport.Job job) { return job.location; }
		default String styleTitle() { return "terminal.style"; }
		default String styleDescription() { return "gxm term style list|status|set NAME [--json]"; }
		default String styleName(TerminalAppearance.Style style) { return style.id; }
		default String fontSizeTitle() { return "terminal.font_size"; }
		default String fontSizeDescription() { return "gxm term font-size NUMBER|+|-|reset|status [--json]"; }
		default String fontTitle() { return "terminal.font"; }
		default String fontDescription() { return "gxm term font list|status|set NAME [--json]"; }
		default String fontName(TerminalAppearance.Font font) { return font.id; }
		default String cursorTitle() { return "terminal.cursor"; }
		default String cursorDescription() { return "gxm term cursor list|status|set NAME [--json]"; }
		default String cursorName(TerminalAppearance.Cursor cursor) { return cursor.id; }
		default String opacityTitle() { return "terminal.opacity"; }
		default String opacityDescription() { return "gxm term opacity NUMBER|status|reset [--json]"; }
		default String storageTitle() { return "storage"; }
		default String storageDescription() { return "gxm storage status|request [--json]"; }
		/**
		 * The default text lists all three storage flags in one line, in the same order as the
		 * JSON fields that the storage command returns.
		 */
		default String storageState(boolean granted, boolean supported, boolean pending) {
			return "granted=" + granted + " supported=" + supported + " request_pending=" + pending;
		}
		default String linksTitle() { return "terminal.links"; }
		default String linksDescription() { return "gxm term links on|off|status [--json]"; }
		default String usbTitle() { return "usb"; }
		default String usbDescription() { return "gxm usb status [--device ID] [--manifest URL] [--json]"; }
		default String usbWriteDescription() { return "gxm usb write start [--device ID] [--manifest URL] [--resume] [--json]\ngxm usb write cancel [--json]"; }
		default String usbAutoTitle() { return "usb.auto_prompt"; }
		default String usbAutoDescription() { return "gxm usb auto-prompt on|off|status [--json]"; }
		default String usbAutoState(boolean enabled) { return enabled ? "on" : "off"; }
		default String usbRunTitle() { return "brivero-usb-install"; }
		default String usbRunDescription() { return "brivero-usb-install [--auto] [--device ID] [--manifest URL]"; }
		default String usbError(String code) { return code; }
		default String usbNotRunning() { return "NOT_RUNNING"; }
		default String landscapeTitle() { return "terminal.landscape"; }
		default String landscapeDescription() { return "gxm term landscape auto|on|off|status [--json]"; }
		default String landscapeState(TerminalLandscape.Mode mode) { return mode.id; }
		default String advancedTitle() { return "application.advanced"; }
		default String advancedDescription() { return "gxm advanced unlock|lock|status [--json]"; }
		default String advancedState(boolean unlocked) { return unlocked ? "unlocked" : "locked"; }
		default String advancedLocked() { return "ADVANCED_MODE_LOCKED"; }
		default String landscapeOverrideDescription() { return "gxm term landscape auto|on|off|status [--json]"; }
		default String hdmiTitle() { return "hdmi.auto_takeover"; }
		default String hdmiDescription() { return "gxm hdmi auto-takeover on|off|status [--json]"; }
		default String hdmiState(boolean enabled) { return enabled ? "on" : "off"; }
		default String accountTitle() { return "account"; }
		default String accountDescription() { return "gxm account status|open|login <email> <password>|login google|register <email> <nick> <password>\ngxm account password-reset <email>|refresh|nick set <nick>|resend-verification|logout|api set <url> [--json]"; }
		default String accountAlreadyLoggedIn() { return "ALREADY_LOGGED_IN"; }
		default String accountBrowserUnavailable() { return "BROWSER_UNAVAILABLE"; }
		default String accountGoogleOpening() { return "google"; }
		default String notifyTitle() { return "notify"; }
		default String notifyDescription() { return "gxm notify decision_needed|done|error|attention [--title TITLE] [TEXT…] [--json]\ngxm notify status|sounds [--json]"; }
		default String notifyKind(String kind) { return kind; }
		default String notifyDisabled() { return "NOTIFICATIONS_DISABLED"; }
		default String sessionsTitle() { return "sessions"; }
		default String sessionError(String code) { return code; }
		default String repeatTitle() { return "repeat"; }
		default String docsTitle() { return "docs"; }
		default String docsUnavailable() { return "DOCS_UNAVAILABLE"; }
		default String usbToolsTitle() { return "usb tools"; }
		default String usbToolsError(String code) { return code; }
		default String lockTitle() { return "app-lock"; }
		default String lockAuthentication() { return "AUTHENTICATION_REQUIRED"; }
	}

	/**
	 * Outcome of one command: the process exit code (0 on success, 2 for bad arguments, 1 for
	 * internal or save failures, 3 for locked or unavailable features), a one-line JSON document
	 * ending in a newline, and the human-readable text.
	 */
	static final class Result {
		final int exit;
		final String json;
		final String text;
		Result(int exit, String json, String text) {
			this.exit = exit;
			this.json = json;
			this.text = text;
		}
	}

	/**
	 * A settings action that may fail with IOException; write runs it on the worker and hands the
	 * failure, or null, to the callback.
	 */
	private interface Write { void run() throws IOException; }
	static final String OPEN_URL_USAGE = "gxm open-url <http(s)-url> [--json]";

	/**
	 * Tracks one running history export: start feeds took_ms, heartbeat holds the last client
	 * value seen so that only a changed value renews the lease, and lastServerBeat times the alive
	 * file.
	 */
	private static final class ActiveExport {
		final TerminalExport.Job job;
		final long start = System.nanoTime();
		long lastServerBeat;
		String heartbeat = "";
		ActiveExport(TerminalExport.Job job) { this.job = job; }
	}

	/**
	 * Tracks one account command running on the network pool, with the time the last alive file
	 * was written.
	 */
	private static final class ActiveTask {
		final Future<Result> future;
		long lastServerBeat;
		ActiveTask(Future<Result> future) { this.future = future; }
	}

	/**
	 * Action and title behind "gxm network open" and the network help entry.
	 */
	private static final class PcEntry {
		final Runnable open;
		final String title;
		PcEntry(Runnable open, String title) {
			this.open = open;
			this.title = title;
		}
	}

	/**
	 * Pairs a session's control directory with the session, so requests found there run with that
	 * session as their fixed owner.
	 */
	private static final class Endpoint {
		final File directory;
		final TerminalSession session;
		Endpoint(File directory, TerminalSession session) {
			this.directory = directory;
			this.session = session;
		}
	}

	/**
	 * Any of these may be null, in which case the matching commands answer BAD_ARGUMENTS and drop
	 * out of the help listing.
	 */
	private final TerminalStorage storage;
	private final UsbJobOwner usb;
	private final AccountCommands accountCommands;
	private final UsbCommands usbCommands;
	private final File directory;
	private final TerminalSettings settings;
	private final Messages messages;
	private final TerminalExport exports;
	private final TerminalAppearance appearance;
	private final TerminalLinks links;
	private final TerminalAppearanceCommands appearanceCommands;
	/**
	 * Keyed by request directory; like activeExports it is a plain HashMap, touched only from
	 * tasks on the worker thread (poll, detachSession and close).
	 */
	private final Map<File, ActiveTask> activeTasks = new HashMap<>();
	/**
	 * Account network calls run here, so a slow server never stalls the 40 ms polling loop; daemon
	 * threads do not keep the JVM alive.
	 */
	private final ExecutorService network = Executors.newCachedThreadPool(r -> {
		Thread t = new Thread(r, "Brivero-account");
		t.setDaemon(true);
		return t;
	});

	/**
	 * Ignored when no USB owner was given, since usbCommands is then null.
	 */
	void setUsbTools(PcToolsJobOwner tools) { if (usbCommands != null) usbCommands.setTools(tools); }

	private final Map<File, ActiveExport> activeExports = new HashMap<>();
	/**
	 * Concurrent because attachSession runs on caller threads while the worker iterates the map in
	 * every poll.
	 */
	private final Map<String, Endpoint> endpoints = new ConcurrentHashMap<>();
	/**
	 * The one thread that polls requests, writes settings, detaches sessions and cleans up on
	 * close; since it is single, those steps never overlap.
	 */
	private final ScheduledExecutorService worker = Executors.newSingleThreadScheduledExecutor(r -> {
		Thread t = new Thread(r, "Brivero-settings");
		t.setDaemon(true);
		return t;
	});
	/**
	 * These are installed from other threads after construction; execute copies each into a local
	 * once, so a single request sees one consistent value.
	 */
	private volatile PcEntry pcEntry;
	private volatile NotifyCommands notifyCommands;
	private volatile Predicate<String> browser;
	private volatile SessionCommands sessionCommands;
	private volatile PhoneCommands phoneCommands;
	private volatile AppLockCommands lockCommands;
	private volatile DisplayCommands displayCommands;
	private volatile TerminalLandscape landscape;
	private volatile HdmiSettings hdmi;
	private volatile TerminalRepeat repeat;

	void setAppLock(AppLockControl control) { lockCommands = new AppLockCommands(control, messages); }

	/**
	 * Keeps the repeat object for setRepeat as well as wrapping it with the docs root into the
	 * phone commands.
	 */
	void setPhone(TerminalRepeat repeat, File docsRoot) {
		this.repeat = repeat;
		phoneCommands = new PhoneCommands(repeat, docsRoot, messages);
	}

	/**
	 * The repeat speed is written on the worker; done receives null on success or the IOException,
	 * and it runs on the worker thread.
	 */
	void setRepeat(TerminalRepeat.Speed speed, Consumer<IOException> done) {
		worker.execute(() -> {
			try {
				repeat.set(speed);
				done.accept(null);
			} catch (IOException failure) {
				done.accept(failure);
			}
		});
	}

	void setRegistry(TerminalRegistry registry) {
		sessionCommands = new SessionCommands(registry, messages);
	}

	/**
	 * Display commands exist only when both the landscape and HDMI objects are given; either field
	 * may still be non-null on its own for the setters below.
	 */
	public void setDisplay(TerminalLandscape landscape, HdmiSettings hdmi) {
		this.landscape = landscape;
		this.hdmi = hdmi;
		displayCommands = landscape == null || hdmi == null ? null
				: new DisplayCommands(landscape, hdmi, messages);
	}

	public void setNotifier(NotifyCommands.Notifier notifier) {
		notifyCommands = notifier == null ? null : new NotifyCommands(notifier, messages);
	}

	/**
	 * The predicate gets an http or https URL and returns true if it opened it; a false result or
	 * no predicate yields BROWSER_UNAVAILABLE.
	 */
	public void setBrowser(Predicate<String> browser) { this.browser = browser; }

	/**
	 * The shorter constructors chain to the full one, passing null for every trailing feature they
	 * leave out.
	 */
	public TerminalControl(File directory, TerminalSettings settings, Messages messages) throws IOException {
		this(directory, settings, messages, null);
	}

	public TerminalControl(File directory, TerminalSettings settings, Messages messages,
			TerminalExport exports) throws IOException {
		this(directory, settings, messages, exports, null);
	}

	public TerminalControl(File directory, TerminalSettings settings, Messages messages,
			TerminalExport exports, TerminalAppearance appearance) throws IOException {
		this(directory, settings, messages, exports, appearance, null);
	}

	public TerminalControl(File directory, TerminalSettings settings, Messages messages,
			TerminalExport exports, TerminalAppearance appearance, TerminalLinks links) throws IOException {
		this(directory, settings, messages, exports, appearance, links, null);
	}

	TerminalControl(File directory, TerminalSettings settings, Messages messages,
			TerminalExport exports, TerminalAppearance appearance, TerminalLinks links,
			TerminalStorage storage) throws IOException {
		this(directory, settings, messages, exports, appearance, links, storage, null);
	}
	TerminalControl(File directory, TerminalSettings settings, Messages messages,
			TerminalExport exports, TerminalAppearance appearance, TerminalLinks links,
			TerminalStorage storage, UsbJobOwner usb) throws IOException {
		this(directory, settings, messages, exports, appearance, links, storage, usb, null);
	}

	/**
	 * Builds the command wrappers, creates the control directory, then starts the worker; the
	 * directory must not exist yet, because mkdirs returns false for an existing directory and
	 * that aborts construction.
	 */
	TerminalControl(File directory, TerminalSettings settings, Messages messages,
			TerminalExport exports, TerminalAppearance appearance, TerminalLinks links,
			TerminalStorage storage, UsbJobOwner usb, AccountCommands accountCommands) throws IOException {
		this.storage = storage;
		this.usb = usb;
		this.accountCommands = accountCommands;
		usbCommands = usb == null ? null : new UsbCommands(usb, messages);
		this.directory = directory;
		this.settings = settings;
		this.messages = messages;
		this.exports = exports;
		this.appearance = appearance;
		this.links = links;
		appearanceCommands = appearance == null ? null
				: new TerminalAppearanceCommands(appearance, messages);
		if (!directory.mkdirs()) throw new IOException("cannot create control directory");
		// Queued before the periodic poll on the same single thread, so leftover run directories
		// are removed before the first request is read.
		worker.execute(this::removeStaleRuns);
		// Fixed delay means each 40 ms pause starts only after the previous poll finishes, so a
		// slow pass never stacks up runs.
		worker.scheduleWithFixedDelay(this::poll, 0, 40, TimeUnit.MILLISECONDS);
	}

	/** Root control directory. */
	public File directory() { return directory; }

	void setPc(Runnable open, String title) {
		pcEntry = new PcEntry(open, title);
	}

	/**
	 * Only 36-character IDs of lowercase hex and dashes are accepted, which keeps the name a plain
	 * child "s-<id>" with no path separators or dots.
	 */
	File sessionDirectory(String sessionId) {
		if (!sessionId.matches("[a-f0-9-]{36}")) throw new IllegalArgumentException("session ID");
		return new File(directory, "s-"+sessionId);
	}

	/**
	 * The directory must be new; attaching the same session twice fails at mkdirs before the
	 * endpoint map changes.
	 */
	void attachSession(TerminalSession session) throws IOException {
		File dir = sessionDirectory(session.id());
		if (!dir.mkdirs()) throw new IOException("cannot create session control directory");
		endpoints.put(session.id(), new Endpoint(dir, session));
	}

	/**
	 * Runs on the worker so activeExports is not modified while poll iterates it; exports whose
	 * request lies in the session directory are cancelled, then the directory tree is removed.
	 */
	void detachSession(String id) {
		worker.execute(() -> {
			Endpoint endpoint = endpoints.remove(id);
			if (endpoint == null) return;
			activeExports.entrySet().removeIf(entry -> {
				if (!entry.getKey().getParentFile().equals(endpoint.directory)) return false;
				entry.getValue().job.cancel();
				return true;
			});
			removeRun(endpoint.directory);
		});
	}

	/**
	 * Like every setter below, the change is queued through write and done is called on the worker
	 * thread.
	 */
	public void set(ClearMode mode, Consumer<IOException> done) {
		write(() -> settings.set(mode), done);
	}

	/**
	 * The null check or range check runs on the caller's thread before anything is queued, so
	 * whatever it throws reaches the caller directly; a missing appearance is reported later
	 * through done as an IOException.
	 */
	public void setStyle(TerminalAppearance.Style style, Consumer<IOException> done) {
		Objects.requireNonNull(style);
		write(() -> { if (appearance == null) throw new IOException("appearance unavailable"); appearance.setStyle(style); }, done);
	}

	public void setFontSize(int size, Consumer<IOException> done) {
		TerminalAppearance.checkFontSize(size);
		write(() -> { if (appearance == null) throw new IOException("appearance unavailable"); appearance.setFontSize(size); }, done);
	}

	public void setFont(TerminalAppearance.Font font, Consumer<IOException> done) {
		Objects.requireNonNull(font);
		write(() -> { if (appearance == null) throw new IOException("appearance unavailable"); appearance.setFont(font); }, done);
	}

	public void setCursor(TerminalAppearance.Cursor cursor, Consumer<IOException> done) {
		Objects.requireNonNull(cursor);
		write(() -> { if (appearance == null) throw new IOException("appearance unavailable"); appearance.setCursor(cursor); }, done);
	}

	/**
	 * The expected state is passed through unchanged to the appearance object along with the new
	 * size.
	 */
	public void setFontSizeIfCurrent(TerminalAppearance.State expected, int size, Consumer<IOException> done) {
		TerminalAppearance.checkFontSize(size);
		write(() -> { if (appearance == null) throw new IOException("appearance unavailable"); appearance.setFontSizeIfCurrent(expected, size); }, done);
	}

	public void setOpacity(int opacity, Consumer<IOException> done) {
		TerminalAppearance.checkOpacity(opacity);
		write(() -> { if (appearance == null) throw new IOException("appearance unavailable"); appearance.setOpacity(opacity); }, done);
	}

	public void setLinks(boolean enabled, Consumer<IOException> done) {
		write(() -> { if (links == null) throw new IOException("links unavailable"); links.set(enabled); }, done);
	}

	public void setLandscape(TerminalLandscape.Mode mode, Consumer<IOException> done) {
		write(() -> { if (landscape == null) throw new IOException("landscape unavailable"); landscape.set(mode); }, done);
	}

	/**
	 * Advanced mode lives in the landscape object's modes, so it fails with "modes unavailable"
	 * when no display setup was installed.
	 */
	public void setAdvanced(boolean unlocked, Consumer<IOException> done) {
		write(() -> { if (landscape == null) throw new IOException("modes unavailable"); landscape.modes().setUnlocked(unlocked); }, done);
	}

	public void setHdmiAutoTakeover(boolean enabled, Consumer<IOException> done) {
		write(() -> { if (hdmi == null) throw new IOException("hdmi unavailable"); hdmi.set(enabled); }, done);
	}

	public void setUsbAutoPrompt(boolean enabled, Consumer<IOException> done) {
		write(() -> {
			if (usb == null) throw new IOException("usb unavailable");
			usb.setAutoPrompt(enabled);
		}, done);
	}

	/**
	 * Only IOException is caught and passed on; the callback receives null when the action
	 * completed normally.
	 */
	private void write(Write action, Consumer<IOException> done) {
		worker.execute(() -> {
			IOException failure = null;
			try { action.run(); } catch (IOException e) { failure = e; }
			done.accept(failure);
		});
	}

	/**
	 * Async exports and tasks are checked first; the directory scans then skip their request
	 * directories because those are already keys in the maps.
	 */
	private void poll() {
		pollExports();
		pollTasks();
		poll(directory, null);
		for (Endpoint endpoint : endpoints.values()) poll(endpoint.directory, endpoint.session);
	}

	/**
	 * Scans one control directory; immutableOwner is the session for session directories and null
	 * for the root.
	 */
	private void poll(File base, TerminalSession immutableOwner) {
		File[] entries = base.listFiles();
		if (entries == null) return;
		// Caps new work at 32 requests per directory per pass: the 33rd request makes --seen reach
		// -1 and ends the scan, leaving the rest for the next poll. Finished or incomplete entries
		// are skipped before the count and do not use it up.
		int seen = 32;
		for (File request : entries) {
			// Only real "r-" directories qualify; NOFOLLOW_LINKS rejects symbolic links, and
			// requests already running as export or task are left alone.
			if (!request.getName().matches("r-[A-Za-z0-9]+") || !isDirectory(request) ||
					activeExports.containsKey(request) || activeTasks.containsKey(request)) continue;
			if (new File(request, "done").isFile()) {
				/* Remove an interrupted cleanup only after the client has had ample time
				   to read and remove its own completed response. */
				if (System.currentTimeMillis() - request.lastModified() > 60_000) removeRequest(request);
				continue;
			}
			File input = new File(request, "request");
			// A directory without a regular request file is waited on for 60 seconds, measured
			// from its last modification, and then removed.
			if (!isFile(input)) {
				if (System.currentTimeMillis() - request.lastModified() > 60_000)
					removeRequest(request);
				continue;
			}
			if (--seen < 0) return;
			try {
				// At most 8192 bytes are read; the -1 limit keeps the trailing empty string, so a
				// correctly terminated request always ends with an empty element.
				String[] wire = read(input, 8192).split("\n", -1);
				String[] header = wire[0].split(" ", -1);
				// The header is "VERSION DEADLINE"; only versions 1 and 2 are accepted, and only
				// version 2 may start a history export.
				if (header.length != 2 || (!header[0].equals("1") && !header[0].equals("2")))
					throw new IllegalArgumentException();
				// The deadline is an absolute value in milliseconds of the nanoTime clock: with
				// nanoTime at 100000 ms, a header of "2 103000" leaves 3000 ms and is accepted,
				// while 115000 (15000 ms) or 99000 (already past) removes the request with no
				// reply.
				long deadline = Long.parseLong(header[1]) - TimeUnit.NANOSECONDS.toMillis(System.nanoTime());
				if (deadline <= 0 || deadline > 10_000) { removeRequest(request); continue; }
				// "1 103000\nterm\nclear-mode\nstatus\n" splits into five elements, giving three
				// arguments; the bounds 2 and 14 allow zero to twelve arguments plus the header
				// and trailing empty element.
				if (wire.length < 2 || wire.length > 14 || !wire[wire.length - 1].isEmpty())
					throw new IllegalArgumentException();
				String[] args = new String[wire.length - 2];
				for (int i = 0; i < args.length; i++) {
					args[i] = wire[i + 1];
					// The value after --output is a file path and may be up to 4095 characters;
					// every other argument is limited to 256, and carriage returns and NUL
					// characters are refused.
					int max = i > 0 && args[i - 1].equals("--output") ? 4095 : 256;
					if (args[i].length() > max || args[i].indexOf('\r') >= 0 ||
							args[i].indexOf('\0') >= 0)
						throw new IllegalArgumentException();
				}
				List<String> parsed = arguments(args);
				// "term history-save" with a third argument other than --help becomes a background
				// export; the help form falls through to execute.
				if (parsed.size() >= 3 && parsed.get(0).equals("term") &&
						parsed.get(1).equals("history-save") && !parsed.get(2).equals("--help")) {
					if (exports == null || !header[0].equals("2"))
						throw new HistoryExport.Failure("APP_NOT_RUNNING", 5);
					HistoryExport.Request historyRequest = HistoryExport.Request.parse(
							parsed.subList(2, parsed.size()));
					// Session requests export only their own session's history; root requests let
					// the export choose the source.
					TerminalExport.Job job = immutableOwner == null ? exports.start(historyRequest, null)
							: exports.start(immutableOwner, historyRequest, null);
					// The first lease lasts 5 seconds, and pollExports extends it only while the
					// client keeps changing its heartbeat file.
					job.renewLease(System.nanoTime() + TimeUnit.SECONDS.toNanos(5));
					activeExports.put(request, new ActiveExport(job));
					continue;
				}
				// Networked account commands run on the pool; accountStart is taken now so took_ms
				// also counts time spent waiting in the queue.
				if (accountCommands != null && AccountCommands.isNetwork(parsed)) {
					long accountStart = System.nanoTime();
					activeTasks.put(request, new ActiveTask(
							network.submit(() -> accountCommands.execute(parsed, accountStart))));
					continue;
				}
				// Everything else runs inline on the worker and is answered before the next
				// request is read.
				reply(request, execute(args, immutableOwner));
			} catch (HistoryExport.Failure failure) {
				try { reply(request, exportError(failure)); }
				catch (IOException e) { removeRequest(request); }
			} catch (IllegalArgumentException invalidRequest) {
				try { reply(request, error("gxm", 2, "BAD_ARGUMENTS", messages.invalidArguments(),
						"gxm help", false)); }
				catch (IOException replyFailure) { removeRequest(request); }
			} catch (IOException bridgeFailure) { removeRequest(request); }
		}
	}

	private void pollExports() {
		var entries = activeExports.entrySet().iterator();
		while (entries.hasNext()) {
			var entry = entries.next();
			File request = entry.getKey();
			ActiveExport active = entry.getValue();
			try {
				/* Detect cleanup of an abandoned request before touching the lease. */
				if (!isFile(new File(request, "request"))) {
					active.job.cancel();
					entries.remove();
					continue;
				}
				// A missing client file or one over 32 bytes makes read fail, which takes the
				// IOException path below and cancels the job.
				String client = read(new File(request, "client"), 32);
				long now = System.nanoTime();
				// A heartbeat is a decimal number with a newline; only a value different from the
				// previous one renews the lease for 5 more seconds, so a stale file lets the lease
				// expire.
				if (!client.equals(active.heartbeat) && client.matches("[0-9]+\n")) {
					active.heartbeat = client;
					active.job.renewLease(now + TimeUnit.SECONDS.toNanos(5));
				}
				if (active.job.done) {
					reply(request, exportResult(active.job, active.start));
					entries.remove();
				} else if (now - active.lastServerBeat > TimeUnit.MILLISECONDS.toNanos(750)) {
					write(request, "alive", TimeUnit.NANOSECONDS.toMillis(now)+"\n");
					active.lastServerBeat = now;
				}
			} catch (IOException unavailable) {
				active.job.cancel();
				removeRequest(request);
				entries.remove();
			}
		}
	}

	private void pollTasks() {
		var entries = activeTasks.entrySet().iterator();
		while (entries.hasNext()) {
			var entry = entries.next();
			File request = entry.getKey();
			ActiveTask active = entry.getValue();
			try {
				// A deleted request file means the client gave up; the future is cancelled with
				// interruption and no reply is written.
				if (!isFile(new File(request, "request"))) {
					active.future.cancel(true);
					entries.remove();
					continue;
				}
				long now = System.nanoTime();
				if (active.future.isDone()) {
					Result result;
					// Any failure from the future, whether a thrown exception or a cancellation,
					// is reported as INTERNAL with exit 1; String.valueOf turns a null message
					// into "null" rather than failing.
					try { result = active.future.get(); }
					catch (Exception failure) {
						result = error("account", 1, "INTERNAL", String.valueOf(failure.getMessage()),
								"gxm account status", false);
					}
					reply(request, result);
					entries.remove();
				} else if (now - active.lastServerBeat > TimeUnit.MILLISECONDS.toNanos(750)) {
					write(request, "alive", TimeUnit.NANOSECONDS.toMillis(now)+"\n");
					active.lastServerBeat = now;
				}
			} catch (IOException unavailable) {
				active.future.cancel(true);
				removeRequest(request);
				entries.remove();
			}
		}
	}

	/**
	 * The hint points to "gxm storage request" only for PERMISSION_REQUIRED when storage is
	 * available; failures with exit 4 or 5, or with code SOURCE_CHANGED, are marked retryable.
	 */
	private Result exportError(HistoryExport.Failure failure) {
		return error("term.history-save", failure.exit, failure.code, messages.exportError(failure.code),
				failure.code.equals("PERMISSION_REQUIRED") && storage != null ?
						"gxm storage request" : "gxm term history-save all|range N M [--output < file>] [--overwrite] [--json]",
				failure.exit == 4 || failure.exit == 5 || failure.code.equals("SOURCE_CHANGED"));
	}
	/**
	 * A job that ended with a failure reports it as an error; otherwise its stats become the data
	 * object and took_ms counts from when the export was started.
	 */
	private Result exportResult(TerminalExport.Job job, long start) {
		if (job.failure != null) return exportError(job.failure);
		HistoryExport.Stats stats = job.stats;
		String data = "{\"location\":" + quote(job.location) + ",\"session_id\":" +
				quote(stats.sessionId) + ",\"from_line\":" + stats.from + ",\"to_line\":" + stats.to +
				",\"lines\":" + stats.lines + ",\"bytes\":" + stats.bytes + "}";
		return success("term.history-save", data, messages.exportSaved(job)+"\n", start);
	}

	/**
	 * Drops the first "--json" flag only, so ["term","--json","clear-mode","--json"] becomes
	 * ["term","clear-mode","--json"] and the later flag stays an argument.
	 */
	private static List<String> arguments(String[] raw) {
		List<String> args = new ArrayList<>();
		boolean removed = false;
		for (int i = 0; i < raw.length; i++) {
			String argument = raw[i];
			// Index 3 of "session rename" is the new name, so a session named "--json" is kept as
			// data instead of being taken as the flag.
			boolean payload = i == 3 && raw[0].equals("session") && raw[1].equals("rename");
			if (argument.equals("--json") && !removed && !payload) removed = true;
			else args.add(argument);
		}
		return args;
	}

	/**
	 * Requests without a session owner, as when read from the root directory.
	 */
	Result execute(String[] raw) { return execute(raw, null); }

	/**
	 * Tries handlers in a fixed order: lock, phone and session commands first, then network, the
	 * help forms, notify, display, open-url, account, usb, storage, links, appearance and finally
	 * clear-mode; a handler that returns null means the arguments are not its own.
	 */
	Result execute(String[] raw, TerminalSession immutableOwner) {
		long start = System.nanoTime();
		List<String> args = arguments(raw);
		SessionCommands sessions = sessionCommands;
		PhoneCommands phone = phoneCommands;
		AppLockCommands lock = lockCommands;
		if (lock != null) { Result handled = lock.execute(args, start); if (handled != null) return handled; }
		if (phone != null) { Result handled = phone.execute(args, start); if (handled != null) return handled; }
		if (sessions != null) {
			Result handled = sessions.execute(args, immutableOwner, start); if (handled != null) return handled;
		}
		PcEntry pc = pcEntry;
		// Opening the network view also needs advanced mode; with no display commands it is
		// treated as locked and answers exit 3.
		if (pc != null && args.equals(Arrays.asList("network", "open"))) {
			if (displayCommands == null || !displayCommands.advancedUnlocked())
				return error("network.open", 3, "ADVANCED_MODE_LOCKED", messages.advancedLocked(),
						"gxm advanced unlock", false);
			pc.open.run();
			return success("network.open", "{\"requested\":true}", pc.title+"\n", start);
		}
		NotifyCommands notify = notifyCommands;
		// Each feature's helpData is a fragment made to follow other entries; substring(1) drops
		// its first character so the fragment can stand first in an array of its own.
		if (notify != null && notify.isHelp(args)) return success("help", "{\"commands\":[" +
				notify.helpData().substring(1)+"]}", notify.helpText(), start);
		if (accountCommands != null && accountCommands.isHelp(args)) return success("help",
				"{\"commands\":["+accountCommands.helpData().substring(1)+"]}", accountCommands.helpText(), start);
		DisplayCommands display = displayCommands;
		if (display != null && display.isAdvancedHelp(args)) return success("help",
				"{\"commands\":["+display.advancedHelpData().substring(1)+"]}",
				display.advancedHelpText(), start);
		if (display != null && display.isHelp(args)) return success("help",
				"{\"commands\":["+display.helpData(true).substring(1)+"]}",
				display.helpText(true), start);
		if (usbCommands != null && usbCommands.isHelp(args)) return success("help",
				"{\"commands\":["+usbCommands.helpData().substring(1)+"]}", usbCommands.helpText(), start);
		// The full listing answers no arguments, "help" and "--help", plus the help forms of
		// clear-mode, history-save and the optional storage, links and appearance commands whose
		// objects exist.
		boolean help = args.isEmpty() || args.equals(Arrays.asList("help")) ||
				args.equals(Arrays.asList("--help")) ||
				args.equals(Arrays.asList("help", "term", "clear-mode")) ||
				args.equals(Arrays.asList("term", "clear-mode", "--help")) ||
				args.equals(Arrays.asList("help", "term", "history-save")) ||
				args.equals(Arrays.asList("term", "history-save", "--help")) ||
				(storage != null && (args.equals(Arrays.asList("help", "storage")) ||
				args.equals(Arrays.asList("storage", "--help")))) ||
				(links != null && (args.equals(Arrays.asList("help", "term", "links")) ||
				args.equals(Arrays.asList("term", "links", "--help")))) ||
				(appearanceCommands != null && (
				args.equals(Arrays.asList("help", "term", "style")) ||
				args.equals(Arrays.asList("term", "style", "--help")) ||
				args.equals(Arrays.asList("help", "term", "font")) ||
				args.equals(Arrays.asList("term", "font", "--help")) ||
				args.equals(Arrays.asList("help", "term", "cursor")) ||
				args.equals(Arrays.asList("term", "cursor", "--help")) ||
				args.equals(Arrays.asList("help", "term", "font-size")) ||
				args.equals(Arrays.asList("term", "font-size", "--help")) ||
				args.equals(Arrays.asList("help", "term", "opacity")) ||
				args.equals(Arrays.asList("term", "opacity", "--help"))));
		if (help) {
			// Builds the commands array from fixed entries followed by fragments from every
			// installed feature, in the same order as the text listing below.
			String data = "{\"commands\":[" +
					"{\"name\":\"term clear-mode\",\"key\":" +
					quote("terminal.clear_mode") + ",\"summary\":" + quote(messages.title()) +
					",\"description\":" + quote(messages.description()) + ",\"usage\":" +
					quote("gxm term clear-mode keep|strict|status [--json]") +
					",\"values\":[\"keep\",\"strict\"],\"default\":\"strict\"," +
					"\"aliases\":{\"on\":\"keep\",\"off\":\"strict\",\"normal\":\"strict\"}}," +
					"{\"name\":\"term history-save\",\"summary\":" + quote(messages.exportTitle()) +
					",\"description\":" + quote(messages.exportDescription()) + ",\"usage\":" +
					quote("gxm term history-save all|range N M [--output < file>] [--overwrite] [--json]")+"}" +
					(storage == null ? "" : ",{\"name\":\"storage\",\"summary\":" + quote(messages.storageTitle()) +
					",\"description\":" + quote(messages.storageDescription()) +
					",\"usage\":" + quote("gxm storage status|request [--json]")+"}") +
					(appearanceCommands == null ? "" : appearanceCommands.helpData()) +
					(sessions == null ? "" : sessions.helpData()) +
					(phone == null ? "" : phone.helpData()) +
					(lock == null ? "" : lock.helpData()) +
					(links == null ? "" : ",{\"name\":\"term links\",\"key\":" + quote("terminal.links") +
					",\"summary\":" + quote(messages.linksTitle()) + ",\"description\":" + quote(messages.linksDescription()) +
					",\"usage\":" + quote("gxm term links on|off|status [--json]") +
					",\"default\":true,\"values\":[\"on\",\"off\"]}") +
					(usbCommands == null ? "" : usbCommands.helpData()) +
					(accountCommands == null ? "" : accountCommands.helpData()) +
					(notify == null ? "" : notify.helpData()) +
					(display == null ? "" : display.helpData()) +
					(pc == null ? "" : ",{\"name\":\"network\",\"summary\":"+
							quote(pc.title)+",\"usage\":\"gxm network help\"}") +
							"]}";
			String text = messages.title() + "\n" + messages.description() +
					"\ngxm term clear-mode keep|strict|status [--json]\n" +
					"\n" + messages.exportTitle() + "\n" + messages.exportDescription() +
					"\ngxm term history-save all|range N M [--output < file>] [--overwrite] [--json]\n" +
					(storage == null ? "" : "\n" + messages.storageTitle() + "\n" +
							messages.storageDescription() + "\ngxm storage status|request [--json]\n") +
							(appearanceCommands == null ? "" : appearanceCommands.helpText()) +
							(sessions == null ? "" : sessions.helpText()) +
							(phone == null ? "" : phone.helpText()) +
							(lock == null ? "" : lock.helpText()) +
							(links == null ? "" : "\n" + messages.linksTitle() + "\n" + messages.linksDescription() +
							"\ngxm term links on|off|status [--json]\n") +
							(usbCommands == null ? "" : usbCommands.helpText()) +
							(accountCommands == null ? "" : accountCommands.helpText()) +
							(notify == null ? "" : notify.helpText()) +
							(display == null ? "" : display.helpText()) +
							(pc == null ? "" : "\n" + pc.title + "\ngxm network help\n");
			return success("help", data, text, start);
		}
		// Notify is tried only for arguments starting with "notify"; display commands are handed
		// every argument list and choose their own.
		if (notify != null && !args.isEmpty() && args.get(0).equals("notify")) {
			Result handled = notify.execute(args, start);
			if (handled != null) return handled;
		}
		if (display != null) {
			Result handled = display.execute(args, start);
			if (handled != null) return handled;
		}
		if (!args.isEmpty() && args.get(0).equals("open-url")) {
			if (args.size() != 2) return badArguments("open-url");
			String url = args.get(1);
			if (!url.startsWith("https://") && !url.startsWith("http://")) return badArguments("open-url");
			Predicate<String> open = browser;
			if (open != null && open.test(url)) return success("open-url", "{\"url\":" + quote(url) +
					",\"opened\":true}", "opened=" + url + "\n", start);
			return error("open-url", 3, "BROWSER_UNAVAILABLE", messages.accountBrowserUnavailable(),
					OPEN_URL_USAGE, false);
		}
		// Account and usb commands own their keyword: when the handler returns null the answer is
		// BAD_ARGUMENTS instead of trying later handlers.
		if (accountCommands != null && !args.isEmpty() && args.get(0).equals("account")) {
			Result handled = accountCommands.execute(args, start);
			return handled == null ? badArguments("account") : handled;
		}
		if (usbCommands != null && !args.isEmpty() && args.get(0).equals("usb")) {
			Result handled = usbCommands.execute(args, immutableOwner, start);
			return handled == null ? badArguments("usb") : handled;
		}
		// For "request" the permission request is sent before the flags are read, so the reply
		// already shows request_pending for it.
		if (storage != null && !args.isEmpty() && args.get(0).equals("storage")) {
			if (args.size() != 2 || (!args.get(1).equals("status") && !args.get(1).equals("request")))
				return badArguments("storage");
			if (args.get(1).equals("request")) storage.request();
			boolean granted = storage.granted();
			boolean supported = storage.supported();
			boolean pending = storage.pending();
			return success("storage", "{\"granted\":" + granted + ",\"supported\":" + supported +
					",\"request_pending\":" + pending + ",\"managed_by\":\"android\"," +
					"\"scope\":\"shared-storage\"}", messages.storageState(granted, supported, pending)+"\n",
					start);
		}
		if (links != null && args.size() >= 2 && args.get(0).equals("term") && args.get(1).equals("links")) {
			if (args.size() != 3) return badArguments("term.links");
			try {
				// "status" only reads the setting; any other value goes through
				// TerminalLinks.parse, and a value it refuses leads to BAD_ARGUMENTS.
				boolean enabled = args.get(2).equals("status") ? links.get()
						: links.set(TerminalLinks.parse(args.get(2)));
				return success("term.links", "{\"key\":" + quote("terminal.links") +
						",\"enabled\":" + enabled + ",\"default\":true,\"scope\":\"application\",\"persistent\":true}",
						"links=" + (enabled ? "on" : "off") + "\n", start);
			} catch (IllegalArgumentException invalid) { return badArguments("term.links"); }
			catch (IOException failure) { return error("term.links", 1, "SETTINGS_WRITE_FAILED",
					messages.saveFailed(), "gxm term links status", false); }
		}
		if (appearanceCommands != null) {
			Result handled = appearanceCommands.execute(args, start);
			if (handled != null) return handled;
		}
		// Arguments not taken by any earlier handler end here; anything other than exactly "term
		// clear-mode VALUE" is a bad-arguments error under the command name "gxm".
		String cmd = args.size() >= 2 && args.get(0).equals("term") &&
				args.get(1).equals("clear-mode") ? "term.clear-mode" : "gxm";
		if (!cmd.equals("term.clear-mode") || args.size() != 3) return badArguments(cmd);
		try {
			// "status" reads the stored mode; any other value is parsed and saved, and the saved
			// mode is what the reply reports.
			ClearMode mode = args.get(2).equals("status") ? settings.get() : settings.set(ClearMode.parse(args.get(2)));
			String data = "{\"key\":" + quote("terminal.clear_mode") + ",\"mode\":" + quote(mode.value) +
					",\"default\":\"strict\",\"scope\":\"application\",\"persistent\":true}";
			return success(cmd, data, "clear_mode="+mode.value+"\n"+messages.state(mode)+"\n", start);
		} catch (IllegalArgumentException invalid) { return badArguments(cmd); }
		catch (IOException failure) { return error(cmd, 1, "SETTINGS_WRITE_FAILED", messages.saveFailed(),
				"gxm term clear-mode status", false); }
	}

	private Result badArguments(String cmd) {
		return error(cmd, 2, "BAD_ARGUMENTS", messages.invalidArguments(), "gxm help", false);
	}

	/**
	 * took_ms is the elapsed nanoTime converted to whole milliseconds, so 2.7 ms reports as 2; the
	 * warnings array is always empty here.
	 */
	static Result success(String cmd, String data, String text, long start) {
		return new Result(0, "{\"ok\":true,\"cmd\":" + quote(cmd) + ",\"data\":" + data +
				",\"warnings\":[],\"took_ms\":" + TimeUnit.NANOSECONDS.toMillis(System.nanoTime()-start) + "}\n", text);
	}

	/**
	 * The text form has three lines: error=CODE, the message and the hint.
	 */
	static Result error(String cmd, int exit, String code, String message, String hint,
			boolean retryable) {
		return new Result(exit, "{\"ok\":false,\"cmd\":" + quote(cmd) + ",\"error\":{\"code\":" +
				quote(code) + ",\"message\":" + quote(message) + ",\"hint\":" + quote(hint) +
				",\"retryable\":" + retryable + "}}\n",
				"error=" + code + "\n" + message + "\n" + hint + "\n");
	}

	static String quote(String value) {
		StringBuilder out = new StringBuilder("\"");
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			if (c == '"' || c == '\\') out.append('\\').append(c);
			else if (c < 0x20) out.append(String.format(Locale.ROOT, "\\u%04x", (int)c));
			else out.append(c);
		}
		return out.append('"').toString();
	}

	/**
	 * The client may read both result files once done exists, so done must be written last or a
	 * reader could see it before the results.
	 */
	private static void reply(File request, Result result) throws IOException {
		write(request, "result.json", result.json);
		write(request, "result.txt", result.text);
		/* done is written last. */
		write(request, "done", result.exit+"\n");
	}

	/**
	 * Writes a temporary sibling and renames it atomically over the target, so a reader sees
	 * either the old file or the complete new one, never a partial write.
	 */
	private static void write(File directory, String name, String value) throws IOException {
		File tmp = new File(directory, name + ".tmp");
		Files.write(tmp.toPath(), value.getBytes(StandardCharsets.UTF_8));
		Files.move(tmp.toPath(), new File(directory, name).toPath(),
				StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
	}

	/**
	 * Reads in 512-byte chunks and fails as soon as the total would pass max, so an oversized file
	 * is rejected without being read in full.
	 */
	private static String read(File file, int max) throws IOException {
		try (InputStream input = Files.newInputStream(file.toPath());
				ByteArrayOutputStream output = new ByteArrayOutputStream()) {
			byte[] buffer = new byte[512];
			int n;
			while ((n = input.read(buffer)) != -1) {
				if (output.size()+n>max) throw new IOException("control request too large");
				output.write(buffer, 0, n);
			}
			return new String(output.toByteArray(), StandardCharsets.UTF_8);
		}
	}

	/**
	 * NOFOLLOW_LINKS means a symbolic link never counts as a directory or file, so links inside
	 * the control directories are ignored and never opened.
	 */
	private static boolean isDirectory(File file) {
		return Files.isDirectory(file.toPath(), LinkOption.NOFOLLOW_LINKS);
	}

	private static boolean isFile(File file) {
		return Files.isRegularFile(file.toPath(), LinkOption.NOFOLLOW_LINKS);
	}

	/**
	 * Deletes each known request and result file, including temporaries, then the directory; any
	 * other file left inside makes the final delete fail and the directory stays.
	 */
	private static void removeRequest(File request) {
		for (String name : new String[] {"request.tmp", "request", "result.json.tmp",
				"result.json", "result.txt.tmp", "result.txt", "done.tmp", "done",
				"client.tmp", "client", "alive.tmp", "alive"}) new File(request, name).delete();
		request.delete();
	}

	/**
	 * Removes sibling "run-" directories with a 36-character ID left by earlier instances, never
	 * the current control directory.
	 */
	private void removeStaleRuns() {
		File parent = directory.getParentFile();
		File[] entries = parent.listFiles();
		if (entries == null) return;
		for (File entry : entries) if (!entry.equals(directory) &&
				entry.getName().matches("run-[a-f0-9-]{36}") && isDirectory(entry))
			removeRun(entry);
	}

	/**
	 * Recurses into session directories and clears request directories; plain files are skipped,
	 * so the final delete succeeds only when nothing else remains.
	 */
	private static void removeRun(File dir) {
		File[] entries = dir.listFiles();
		if (entries != null) for (File entry : entries) {
			if (!isDirectory(entry)) continue;
			if (entry.getName().matches("r-[A-Za-z0-9]+")) removeRequest(entry);
			else if (entry.getName().matches("s-[a-f0-9-]{36}")) removeRun(entry);
		}
		dir.delete();
	}

	/**
	 * The cleanup is queued before shutdown, which still runs queued tasks while the periodic poll
	 * stops; it cancels all work and removes the whole control tree. Network tasks are interrupted
	 * right away.
	 */
	@Override
	public void close() {
		worker.execute(() -> {
			for (ActiveExport active : activeExports.values()) active.job.cancel();
			activeExports.clear();
			for (ActiveTask active : activeTasks.values()) active.future.cancel(true);
			activeTasks.clear();
			endpoints.clear();
			removeRun(directory);
		});
		worker.shutdown();
		network.shutdownNow();
	}
}
