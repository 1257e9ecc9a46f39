/*
 * Builds, as plain strings, the brivero-ai shell script and two small launchers that forward to it
 * or to gxm. render writes one single-quoted shell assignment for each localized text and for each
 * registry and flag constant. It then appends a bash body, into which the Python helper is spliced
 * once when the class is initialized. At run time the body dispatches on status, install or
 * update, run, remove and an internal __exec command, and its smoke test reaches each tool by
 * calling the script itself through __exec.
 */
package com.brivero.next.airuntime;

/**
 * Generates the shell scripts that install and launch the AI tools. Each version lives under
 * $BRIVERO_PROFILE_ROOT/ai/<tool>/versions/<version>, with a current symlink. A new version becomes
 * current only after download, unpack and a --version smoke test all succeed. The symlink is
 * swapped with a rename, and afterwards only the new and the previous version directories are
 * kept.
 */
public final class AiInstallerScript {
    /**
     * The launchers exec this name without a path, so the shell finds it through PATH; the
     * generated script must therefore sit in a PATH directory under exactly this name.
     */
    public static final String NAME = "brivero-ai";
    /**
     * The helper's meta command fetches this JSON and prints four lines, which install_tool reads
     * in this order: version, dist.tarball, dist.integrity (empty if absent) and dist.unpackedSize
     * (0 if absent). For claude, extraction keeps only the archive member package/claude, written
     * as claude in the version directory.
     */
    public static final String CLAUDE_REGISTRY =
            "https://registry.npmjs.org/@anthropic-ai/claude-code-linux-arm64-musl/latest";
    /**
     * For codex, extraction keeps every regular file under package/bin/ except .js files,
     * flattened into the version's bin directory with mode 0700; exec_codex then runs
     * bin/codex.bin with that directory first on LD_LIBRARY_PATH.
     */
    public static final String CODEX_REGISTRY =
            "https://registry.npmjs.org/@mmmbuto/codex-cli-termux/latest";
    /**
     * The body expands $CODEX_YOLO unquoted, so word splitting turns this string into two
     * arguments placed before the user's own arguments; a flag added here must not contain spaces
     * or glob characters of its own.
     */
    public static final String CODEX_YOLO = "--dangerously-bypass-approvals-and-sandbox --no-alt-screen";
    /**
     * Used in yolo mode, chosen either with --yolo as the first run argument or with option 2 of
     * the mode menu. In both modes exec_claude rewrites resolv.conf and hosts under ai/etc,
     * keeping at most three IPv4 addresses per API host name, and falls back to a localhost-only
     * hosts file if the helper fails. With no user arguments it also adds --messaging-socket-path.
     */
    public static final String CLAUDE_YOLO = "--dangerously-skip-permissions";

    /**
     * Each method supplies one localized string stored in a T_ shell variable. Many of these are
     * later used as printf format strings, so their %s slots must match the arguments the body
     * passes, and a literal percent sign must be written as %%.
     */
    public interface Texts {
        String title();
        /**
         * Format with one %s, the display name Claude Code or Codex; printed in bold when run
         * finds no current link.
         */
        String notInstalled();
        String installQuestion();
        /**
         * Appended to the install question, and also printed with the usage text when there is no
         * terminal and run exits with 3.
         */
        String installSizeNote();
        String yesInstall();
        String no();
        String choice();
        String cancelled();
        /**
         * Format with one %s, which receives the display name and the installed version joined by
         * a space.
         */
        String modeQuestion();
        String modeStandard();
        String modeYolo();
        String modeUpdate();
        String stageChecking();
        /**
         * Format with two %s: the display name plus version, then the size in whole megabytes in
         * parentheses.
         */
        String stageDownloading();
        /**
         * Printed right after the download finishes; the integrity check already ran inside the
         * download step, so no work happens between this text and the unpacking text.
         */
        String stageVerifying();
        String stageUnpacking();
        String stageTesting();
        String stageActivating();
        String installed();
        String upToDate();
        /**
         * Format with three %s, in this order: display name, registry version, installed version.
         */
        String updateAvailable();
        String updateQuestion();
        /**
         * Format with one %s, the display name; printed when download, extraction, smoke test or
         * activation fails.
         */
        String failed();
        /**
         * Printed after a failed download, extraction or smoke test only if a version was already
         * installed, because that version stays current.
         */
        String failedKeep();
        String offline();
        String noTool();
        String statusInstalled();
        /**
         * Format with one %s; status passes the display name, but remove passes the raw tool
         * argument.
         */
        String statusMissing();
        /**
         * Format with one %s, which receives rc= with the smoke test's exit status, followed by at
         * most 300 characters of its output.
         */
        String details();
        String codexSourceNote();
        String claudeSourceNote();
        String usage();
        /**
         * Printed only for a codex run with no arguments on a terminal when $HOME/.codex/auth.json
         * is missing or empty, just before codex login runs.
         */
        String codexLoginFirst();
    }

    private AiInstallerScript() {}

    /**
     * Wraps a value in single quotes, inside which the shell expands nothing. Each embedded quote
     * becomes the four characters '\'' (close, escaped quote, reopen), so it's becomes 'it'\''s'.
     * Newlines become spaces so that each assignment stays on one line, and null yields ''.
     */
    static String sq(String value) {
        String safe = value == null ? "" : value.replace("'", "'\\''").replace("\n", " ");
        return "'" + safe + "'";
    }

    /** Launcher script that forwards to {@code brivero-ai run <tool>}. */
    public static String wrapper(String shellPath, String tool) {
        // exec replaces the launcher process, so brivero-ai's exit status becomes the launcher's,
        // and "$@" passes every argument unchanged; for example, wrapper("/bin/bash", "codex")
        // ends with exec brivero-ai run codex "$@".
        return "#!" + shellPath + "\n"
                + "# Brivero launcher; the installer and mode menu live in " + NAME + ".\n"
                + "exec " + NAME + " run " + tool + " \"$@\"\n";
    }

    /** Script that hands a link to Android through {@code gxm open-url}; the AI tools use it as $BROWSER. */
    public static String openUrlWrapper(String shellPath) {
        // Only the first argument is forwarded. exec_claude and exec_codex set BROWSER to
        // termux-open-url under $BRIVERO_APP_FILES/bin.
        return "#!" + shellPath + "\n"
                + "# Opens a link in Android; Codex/Claude cannot open a browser from a plain process.\n"
                + "exec gxm open-url \"$1\"\n";
    }

    /** Builds the brivero-ai script: localized texts and registry settings, followed by the shell body. */
    public static String render(Texts t, String shellPath) {
        // run offers to install a missing tool first; declining, or getting no key within 600
        // seconds, returns 1. With no mode flag and no tool arguments on a terminal, it loops on a
        // menu of standard, yolo or update, where update calls install_tool and then shows the
        // menu again. remove deletes the tool's whole directory.
        StringBuilder out = new StringBuilder();
        // The shebang has to name bash or a compatible shell, because the body uses local, arrays,
        // $'…' strings and read -n, -s and -t.
        out.append("#!").append(shellPath).append('\n');
        out.append("# Brivero AI installer/launcher. Generated by Brivero; texts follow the app language.\n");
        // The left-hand names must match the variables the body reads; their order does not
        // matter, because all assignments run before any body function is called.
        String[][] texts = {
                {"T_TITLE", t.title()}, {"T_NOT_INSTALLED", t.notInstalled()},
                {"T_INSTALL_Q", t.installQuestion()}, {"T_SIZE_NOTE", t.installSizeNote()},
                {"T_YES_INSTALL", t.yesInstall()}, {"T_NO", t.no()}, {"T_CHOICE", t.choice()},
                {"T_CANCELLED", t.cancelled()}, {"T_MODE_Q", t.modeQuestion()},
                {"T_MODE_STD", t.modeStandard()}, {"T_MODE_YOLO", t.modeYolo()},
                {"T_MODE_UPDATE", t.modeUpdate()}, {"T_CHECKING", t.stageChecking()},
                {"T_DOWNLOADING", t.stageDownloading()}, {"T_VERIFYING", t.stageVerifying()},
                {"T_UNPACKING", t.stageUnpacking()}, {"T_TESTING", t.stageTesting()},
                {"T_ACTIVATING", t.stageActivating()}, {"T_INSTALLED", t.installed()},
                {"T_UP_TO_DATE", t.upToDate()}, {"T_UPDATE_AVAILABLE", t.updateAvailable()},
                {"T_UPDATE_Q", t.updateQuestion()}, {"T_FAILED", t.failed()},
                {"T_FAILED_KEEP", t.failedKeep()}, {"T_OFFLINE", t.offline()},
                {"T_NO_TOOL", t.noTool()}, {"T_STATUS_INSTALLED", t.statusInstalled()},
                {"T_STATUS_MISSING", t.statusMissing()}, {"T_DETAILS", t.details()},
                {"T_CODEX_NOTE", t.codexSourceNote()}, {"T_CLAUDE_NOTE", t.claudeSourceNote()},
                {"T_USAGE", t.usage()}, {"T_CODEX_LOGIN_FIRST", t.codexLoginFirst()}
        };
        // Each value goes through sq, so a $, a backtick or a quote inside a translation is
        // assigned literally rather than expanded when the script starts.
        for (String[] text : texts) out.append(text[0]).append('=').append(sq(text[1])).append('\n');
        // install_tool picks the URL through registry_for, which returns CLAUDE_REGISTRY for
        // claude and CODEX_REGISTRY for anything else; tool_ok has already limited the tool to
        // those two.
        out.append("CLAUDE_REGISTRY=").append(sq(CLAUDE_REGISTRY)).append('\n');
        // The integrity field has the form algorithm-base64digest. download splits it at the first
        // hyphen, hashes the stream in 1 MiB chunks, and on a mismatch prints INTEGRITY_MISMATCH
        // and exits 3, which install_tool treats as a failed download. An empty integrity field
        // skips the check.
        out.append("CODEX_REGISTRY=").append(sq(CODEX_REGISTRY)).append('\n');
        out.append("CODEX_YOLO=").append(sq(CODEX_YOLO)).append('\n');
        // smoke_test runs the unpacked tool through "$0" __exec with --version under a 90-second
        // timeout, so it uses the same environment setup as a real launch. It passes only on exit
        // status 0 with output containing digits, a dot and digits, such as 2.1.3.
        out.append("CLAUDE_YOLO=").append(sq(CLAUDE_YOLO)).append('\n');
        // BODY runs after the assignments above and reads them as globals. It also expects
        // BRIVERO_PROFILE_ROOT, BRIVERO_NATIVE_LIB_DIR and BRIVERO_APP_FILES in the environment. Exit
        // codes: 2 for usage or an unknown tool, 3 when the tool is missing and there is no
        // terminal to ask, 5 when the registry cannot be reached.
        out.append(BODY);
        // install_tool returns 0 without downloading when the registry version equals the
        // installed one. Without --yes it asks before updating, but only on a terminal; without a
        // terminal it proceeds. It works in $AI_ROOT/<tool>/tmp, which is recreated each time and
        // deleted on every failure, so current keeps its old target. The size figure rounds
        // unpackedSize up: 1048577 bytes gives (1048577 + 1048575) / 1048576 = 2 MB.
        return out.toString();
    }

    /** Python helper: registry metadata, download with integrity check, extraction and hosts file. */
    static final String PYTHON_HELPER = """
        import base64, hashlib, json, os, socket, sys, tarfile, time, urllib.request
        cmd = sys.argv[1]
        def meta(url):
            d = json.load(urllib.request.urlopen(url, timeout=60)); dist = d['dist']
            print(d['version']); print(dist['tarball']); print(dist.get('integrity', '')); print(dist.get('unpackedSize', 0))
        def download(url, dest, integrity):
            algo, _, expected = integrity.partition('-')
            digest = hashlib.new(algo) if algo and expected else None
            with urllib.request.urlopen(url, timeout=120) as r, open(dest, 'wb') as out:
                total = int(r.headers.get('Content-Length') or 0); done = 0; last = -1
                while True:
                    chunk = r.read(1 << 20)
                    if not chunk: break
                    out.write(chunk); done += len(chunk)
                    if digest: digest.update(chunk)
                    pct = done * 100 // total if total else -1
                    if pct != last:
                        last = pct; width = 24; filled = max(0, min(width, pct * width // 100)) if pct >= 0 else 0
                        sys.stderr.write('\\r[%s%s] %3s%% %d/%d MB' % ('#' * filled, '-' * (width - filled), pct if pct >= 0 else '?', done >> 20, total >> 20))
                        sys.stderr.flush()
            sys.stderr.write('\\r' + ' ' * 70 + '\\r'); sys.stderr.flush()
            if digest and base64.b64encode(digest.digest()).decode() != expected:
                print('INTEGRITY_MISMATCH'); sys.exit(3)
        def extract(tgz, dest, tool):
            os.makedirs(dest, exist_ok=True)
            with tarfile.open(tgz) as tar:
                for member in tar.getmembers():
                    if not member.isfile(): continue
                    if tool == 'claude':
                        if member.name != 'package/claude': continue
                        target = os.path.join(dest, 'claude')
                    else:
                        if not member.name.startswith('package/bin/') or member.name.endswith('.js'): continue
                        target = os.path.join(dest, 'bin', os.path.basename(member.name))
                    os.makedirs(os.path.dirname(target), exist_ok=True)
                    with tar.extractfile(member) as src, open(target, 'wb') as out:
                        while True:
                            chunk = src.read(1 << 20)
                            if not chunk: break
                            out.write(chunk)
                    os.chmod(target, 0o700)
        def hosts(out, names):
            lines = ['127.0.0.1 localhost']
            for name in names:
                seen = []
                try:
                    for info in socket.getaddrinfo(name, 443, socket.AF_INET, socket.SOCK_STREAM):
                        ip = info[4][0]
                        if ip not in seen: seen.append(ip)
                except OSError: pass
                lines += ['%s %s' % (ip, name) for ip in seen[:3]]
            tmp = out + '.tmp'
            with open(tmp, 'w') as f: f.write('\\n'.join(lines) + '\\n')
            os.replace(tmp, out)
        if cmd == 'meta': meta(sys.argv[2])
        elif cmd == 'download': download(sys.argv[2], sys.argv[3], sys.argv[4])
        elif cmd == 'extract': extract(sys.argv[2], sys.argv[3], sys.argv[4])
        elif cmd == 'hosts': hosts(sys.argv[2], sys.argv[3:])
        """;

    // Shell body of brivero-ai; the Python helper is inlined into the heredoc of helper().
    private static final String BODY = """
        AI_ROOT="$BRIVERO_PROFILE_ROOT/ai"; ETC="$AI_ROOT/etc"
        LOADER="$BRIVERO_NATIVE_LIB_DIR/libgermux-musl-ld.so"
        SHELL_BIN="$BRIVERO_NATIVE_LIB_DIR/libgermux-shell.so"
        RED=$'\\033[31m'; GREEN=$'\\033[38;2;51;255;51m'; BOLD=$'\\033[1m'; DIM=$'\\033[2m'; RESET=$'\\033[0m'
        say() { printf '%s\\n' "$*"; }
        stage() { printf '%s%s%s\\n' "$GREEN" "$*" "$RESET"; }
        fail() { printf '%s%s%s\\n' "$RED" "$*" "$RESET" >&2; }
        helper() { python3 - "$@" <<'PY'
        __PYTHON__
        PY
        }
        tool_ok() { case "$1" in claude|codex) return 0 ;; *) fail "$(printf "$T_NO_TOOL" "$1")"; return 2 ;; esac; }
        installed_version() { local v; v=$(readlink "$AI_ROOT/$1/current" 2>/dev/null) || return 1; [ -n "$v" ] && printf '%s' "${v##*/}"; }
        interactive() { [ -t 0 ] && [ -t 1 ]; }
        choose() {
          CHOICE=''
          local key
          while :; do
            if IFS= read -r -n 1 -s -t 600 key; then
              case "$key" in
                [1-9]) if [ "$key" -le "$1" ]; then CHOICE=$key; printf '%s\\n' "$key"; return 0; fi ;;
                q|Q|$'\\e'|$'\\003'|'') CHOICE=q; printf '\\n'; return 0 ;;
              esac
            else return 1; fi
          done
        }
        menu() { printf '\\n%s\\n' "$1"; shift; local i=1; while [ $# -gt 0 ]; do printf '%s%d %s%s\\n' "$1" "$i" "$2" "$RESET"; i=$((i+1)); shift 2; done; printf '%s ' "$T_CHOICE"; }
        registry_for() { [ "$1" = claude ] && printf '%s' "$CLAUDE_REGISTRY" || printf '%s' "$CODEX_REGISTRY"; }
        write_network_files() {
          mkdir -p "$ETC"
          printf 'nameserver 1.1.1.1\\nnameserver 8.8.8.8\\nnameserver 9.9.9.9\\noptions timeout:2 attempts:2\\n' > "$ETC/resolv.conf.tmp" && mv -f "$ETC/resolv.conf.tmp" "$ETC/resolv.conf"
          helper hosts "$ETC/hosts" api.anthropic.com claude.ai platform.claude.com statsig.anthropic.com 2>/dev/null || printf '127.0.0.1 localhost\\n' > "$ETC/hosts"
          printf 'export LD_PRELOAD=%q\\nexport LD_LIBRARY_PATH=%q\\n' "$BRIVERO_NATIVE_LIB_DIR/libgermux-exec.so" "$BRIVERO_PROFILE_ROOT/lib:$BRIVERO_NATIVE_LIB_DIR" > "$ETC/child-env.sh.tmp" && mv -f "$ETC/child-env.sh.tmp" "$ETC/child-env.sh"
        }
        exec_claude() {
          local dir="$1"; shift
          write_network_files
          export DISABLE_AUTOUPDATER=1 DISABLE_UPDATES=1 USE_BUILTIN_RIPGREP=0
          export CLAUDE_CODE_SHELL="$SHELL_BIN" CLAUDE_CODE_GIT_BASH_PATH="$SHELL_BIN" SHELL="$SHELL_BIN" BASH_ENV="$ETC/child-env.sh"
          export TERM="${TERM:-xterm-256color}" COLORTERM=truecolor FORCE_COLOR=3 USER="${USER:-brivero}" LOGNAME="${LOGNAME:-brivero}"
          # Claude refuses socket/temp directories with group write (Android cache dir); give it private ones.
          mkdir -p -m 700 "$AI_ROOT/run" "$AI_ROOT/tmp"
          export XDG_RUNTIME_DIR="$AI_ROOT/run" CLAUDE_CODE_TMPDIR="$AI_ROOT/tmp" BROWSER="$BRIVERO_APP_FILES/bin/termux-open-url"
          # Claude vets every ancestor of its messaging socket; on Android /data belongs to the system, so name the socket explicitly.
          local socket_args=()
          [ $# -eq 0 ] && socket_args=(--messaging-socket-path "$AI_ROOT/run/claude-$$.sock")
          (unset LD_PRELOAD LD_LIBRARY_PATH; exec 9<"$ETC/resolv.conf" 8<"$ETC/hosts"; exec "$LOADER" "$dir/claude" "${socket_args[@]}" "$@")
        }
        exec_codex() {
          local dir="$1"; shift
          local bin="$dir/bin"
          export BRIVERO_CODEX_EXECUTABLE_DIR="$bin" CODEX_MANAGED_BY_NPM=1 CODEX_SELF_EXE="$bin/codex.bin"
          export LD_LIBRARY_PATH="$bin:$BRIVERO_PROFILE_ROOT/lib:$BRIVERO_NATIVE_LIB_DIR:/system/lib64"
          export SHELL="$SHELL_BIN" TERM="${TERM:-xterm-256color}" COLORTERM=truecolor FORCE_COLOR=3
          # The Android build opens links with termux-open-url when it sees a Termux environment; otherwise it aborts.
          export BROWSER="$BRIVERO_APP_FILES/bin/termux-open-url" TERMUX_VERSION="${TERMUX_VERSION:-0.118.0-brivero}"
          exec "$bin/codex.bin" "$@"
        }
        smoke_test() {
          local tool="$1" dir="$2" out
          if [ "$tool" = claude ]; then out=$(timeout 90 "$0" __exec claude "$dir" --version 2>&1)
          else out=$(timeout 90 "$0" __exec codex "$dir" --version 2>&1); fi
          local rc=$?
          [ $rc -eq 0 ] && printf '%s' "$out" | grep -qi "[0-9]\\+\\.[0-9]\\+" && return 0
          fail "$(printf "$T_DETAILS" "rc=$rc ${out:0:300}")"; return 1
        }
        activate() {
          local tool="$1" version="$2"
          ln -sfn "versions/$version" "$AI_ROOT/$tool/current.new" && mv -Tf "$AI_ROOT/$tool/current.new" "$AI_ROOT/$tool/current"
        }
        prune_versions() {
          local tool="$1" keep="$2" previous="$3" v
          for v in "$AI_ROOT/$tool/versions"/*; do
            [ -d "$v" ] || continue
            case "${v##*/}" in "$keep"|"$previous") ;; *) rm -rf "$v" ;; esac
          done
        }
        install_tool() {
          local tool="$1" yes="${2:-}" name
          tool_ok "$tool" || return 2
          [ "$tool" = claude ] && name="Claude Code" || name="Codex"
          mkdir -p "$AI_ROOT/$tool/versions"
          stage "$T_CHECKING"
          local meta; meta=$(helper meta "$(registry_for "$tool")" 2>/dev/null) || { fail "$T_OFFLINE"; return 5; }
          local version tarball integrity size
          { read -r version; read -r tarball; read -r integrity; read -r size; } <<< "$meta"
          local current; current=$(installed_version "$tool" || true)
          if [ -n "$current" ] && [ "$current" = "$version" ]; then say "$(printf "$T_UP_TO_DATE" "$name" "$version")"; return 0; fi
          if [ -n "$current" ] && [ "$yes" != --yes ]; then
            say "$(printf "$T_UPDATE_AVAILABLE" "$name" "$version" "$current")"
            if interactive; then menu "$T_UPDATE_Q" "$GREEN" "$T_YES_INSTALL" "$RED" "$T_NO"; choose 2 || return 1; [ "$CHOICE" = 1 ] || { say "$T_CANCELLED"; return 1; }; fi
          fi
          local tmp="$AI_ROOT/$tool/tmp"; rm -rf "$tmp"; mkdir -p "$tmp/unpacked"
          stage "$(printf "$T_DOWNLOADING" "$name $version" "($(( (size + 1048575) / 1048576 )) MB)")"
          if ! helper download "$tarball" "$tmp/package.tgz" "$integrity"; then fail "$(printf "$T_FAILED" "$name")"; [ -n "$current" ] && say "$T_FAILED_KEEP"; rm -rf "$tmp"; return 1; fi
          stage "$T_VERIFYING"
          stage "$T_UNPACKING"
          if ! helper extract "$tmp/package.tgz" "$tmp/unpacked" "$tool"; then fail "$(printf "$T_FAILED" "$name")"; [ -n "$current" ] && say "$T_FAILED_KEEP"; rm -rf "$tmp"; return 1; fi
          rm -f "$tmp/package.tgz"
          stage "$T_TESTING"
          if ! smoke_test "$tool" "$tmp/unpacked"; then fail "$(printf "$T_FAILED" "$name")"; [ -n "$current" ] && say "$T_FAILED_KEEP"; rm -rf "$tmp"; return 1; fi
          stage "$(printf "$T_ACTIVATING" "$version")"
          rm -rf "$AI_ROOT/$tool/versions/$version"
          mv "$tmp/unpacked" "$AI_ROOT/$tool/versions/$version" && activate "$tool" "$version" || { fail "$(printf "$T_FAILED" "$name")"; rm -rf "$tmp"; return 1; }
          rm -rf "$tmp"
          prune_versions "$tool" "$version" "$current"
          say "$(printf "$T_INSTALLED" "$name" "$version")"
          [ "$tool" = claude ] && say "$DIM$T_CLAUDE_NOTE$RESET" || say "$DIM$(printf "$T_CODEX_NOTE" "$version")$RESET"
          return 0
        }
        status_tool() {
          local tool="$1" name v
          [ "$tool" = claude ] && name="Claude Code" || name="Codex"
          if v=$(installed_version "$tool"); then say "$(printf "$T_STATUS_INSTALLED" "$name" "$v")"; else say "$(printf "$T_STATUS_MISSING" "$name")"; fi
        }
        run_tool() {
          local tool="$1"; shift
          tool_ok "$tool" || return 2
          local name; [ "$tool" = claude ] && name="Claude Code" || name="Codex"
          local mode=''
          case "${1:-}" in --yolo) mode=yolo; shift ;; --standard) mode=standard; shift ;; esac
          if ! installed_version "$tool" >/dev/null; then
            printf '%s%s%s\\n' "$BOLD" "$(printf "$T_NOT_INSTALLED" "$name")" "$RESET"
            interactive || { say "$T_SIZE_NOTE"; say "$T_USAGE"; return 3; }
            menu "$T_INSTALL_Q $T_SIZE_NOTE" "$GREEN" "$T_YES_INSTALL" "$RED" "$T_NO"
            choose 2 || return 1
            [ "$CHOICE" = 1 ] || { say "$T_CANCELLED"; return 1; }
            install_tool "$tool" --yes || return 1
          fi
          if [ -z "$mode" ] && [ $# -eq 0 ] && interactive; then
            while :; do
              menu "$(printf "$T_MODE_Q" "$name $(installed_version "$tool")")" "$GREEN" "$T_MODE_STD" "$RED" "$T_MODE_YOLO" "$DIM" "$T_MODE_UPDATE"
              choose 3 || return 1
              case "$CHOICE" in 1) mode=standard; break ;; 2) mode=yolo; break ;; 3) install_tool "$tool" ;; *) say "$T_CANCELLED"; return 1 ;; esac
            done
          fi
          local dir; dir=$(readlink -f "$AI_ROOT/$tool/current")
          # The Android build of Codex signs in correctly only through `codex login` (patched to use
          # termux-open-url); the sign-in screen inside its TUI aborts without a Java context.
          if [ "$tool" = codex ] && [ $# -eq 0 ] && [ ! -s "$HOME/.codex/auth.json" ] && interactive; then
            say "$T_CODEX_LOGIN_FIRST"
            "$0" __exec codex "$dir" login || { say "$T_CANCELLED"; return 1; }
          fi
          if [ "$mode" = yolo ]; then
            if [ "$tool" = claude ]; then exec_claude "$dir" $CLAUDE_YOLO "$@"; else exec_codex "$dir" $CODEX_YOLO "$@"; fi
          else
            if [ "$tool" = claude ]; then exec_claude "$dir" "$@"; else exec_codex "$dir" "$@"; fi
          fi
        }
        case "${1:-}" in
          status) shift; if [ $# -eq 0 ]; then status_tool claude; status_tool codex; else tool_ok "$1" && status_tool "$1"; fi ;;
          install|update) cmd="$1"; shift; [ -n "${1:-}" ] || { say "$T_USAGE"; exit 2; }; install_tool "$1" "${2:-}" ;;
          run) shift; [ -n "${1:-}" ] || { say "$T_USAGE"; exit 2; }; run_tool "$@" ;;
          remove) shift; tool_ok "${1:-}" || exit 2; rm -rf "$AI_ROOT/$1"; say "$(printf "$T_STATUS_MISSING" "$1")" ;;
          __exec) shift; if [ "$1" = claude ]; then shift; exec_claude "$@"; else shift; exec_codex "$@"; fi ;;
          *) say "$T_USAGE"; exit 2 ;;
        esac
        """.replace("__PYTHON__", PYTHON_HELPER.stripTrailing());
}
