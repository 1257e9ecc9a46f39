/*
 * Keeps the ordered terminal sessions, the selected one and a revision counter that changes with
 * them, all under the registry's lock. Sessions come from the Factory keyed by a random UUID.
 * Removing, restarting or closing an entry passes its id to the release callback and then disposes
 * its session. Detached entries stay registered but are left out of visible.
 */
package com.brivero.next.coreterminal;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.UUID;
import java.util.function.Consumer;

final class TerminalRegistry implements AutoCloseable {
  interface Factory { TerminalSession create(String id, int rows, int columns) throws IOException; }
  static final class Entry {
    final String id; final TerminalSession session; volatile String customName = ""; volatile boolean attached = true; TerminalViewState viewState;
    Entry(String id, TerminalSession session) { this.id = id; this.session = session; }
  }

  private final Factory factory; private final Consumer<String> release; private final LinkedHashMap<String, Entry> entries = new LinkedHashMap<>(); private String selected; private long revision;
  TerminalRegistry(Factory factory, Consumer<String> release) { this.factory = factory; this.release = release; }
  synchronized Entry active() { return entries.get(selected); }
  synchronized List<Entry> entries() { return new ArrayList<>(entries.values()); }
  synchronized List<Entry> visible() { List<Entry> result = new ArrayList<>(); for (Entry entry : entries.values()) if (entry.attached) result.add(entry); return result; }
  /**
   * One-based position in insertion order, or 0 when the id is unknown because indexOf returns -1.
   */
  synchronized int number(String id) { return new ArrayList<>(entries.keySet()).indexOf(id) + 1; }
  synchronized boolean rename(String id, String name) {
    validateName(name);
    Entry entry = entries.get(id); if (entry == null) return false;
    if (!entry.customName.equals(name)) { entry.customName = name; revision++; }
    return true;
  }
  /**
   * Rejects null, more than 64 code points, and any control, format, surrogate, line separator or
   * paragraph separator character.
   */
  static void validateName(String name) { if (name == null || name.codePointCount(0, name.length()) > 64) throw new IllegalArgumentException("name"); for (int i = 0; i < name.length();) { int cp = name.codePointAt(i); i += Character.charCount(cp); int type = Character.getType(cp); if (Character.isISOControl(cp) || type == Character.FORMAT || type == Character.SURROGATE || type == Character.LINE_SEPARATOR || type == Character.PARAGRAPH_SEPARATOR) throw new IllegalArgumentException("name"); } }
  synchronized boolean detach(String id) {
    Entry entry = entries.get(id); if (entry == null) return false;
    if (entry.attached) {
      // Selection falls to the first attached entry in insertion order, or null when none is
      // attached.
      entry.attached = false; if (id.equals(selected)) { selected = null; for (Entry next : entries.values()) if (next.attached) { selected = next.id; break; } }
      revision++;
    }
    return true;
  }
  synchronized Entry get(String id) { return entries.get(id); }
  synchronized long revision() { return revision; }
  synchronized boolean contains(TerminalSession session) { return session != null && entries.containsKey(session.id()) && entries.get(session.id()).session == session; }
  synchronized Entry ensure(int rows, int columns) throws IOException {
    // With no selection, a session is created only when the registry is empty, so if every entry
    // is detached this returns null. A selected session that is still running is resized.
    Entry current = active(); if (current == null) return entries.isEmpty() ? add(rows, columns) : null;
    if (!finished(current.session)) current.session.resize(rows, columns); return current;
  }
  synchronized Entry add(int rows, int columns) throws IOException {
    String id = UUID.randomUUID().toString(); Entry entry = new Entry(id, factory.create(id, rows, columns));
    entries.put(id, entry); selected = id; revision++; return entry;
  }
  synchronized boolean select(String id) {
    if (!entries.containsKey(id)) return false;
    // Selecting also reattaches a detached entry, and the revision changes only when the selection
    // or the attachment actually changes.
    if (!id.equals(selected) || !entries.get(id).attached) { entries.get(id).attached = true; selected = id; revision++; }
    return true;
  }
  synchronized Entry restart(String id, int rows, int columns) throws IOException {
    // Only a finished session can be restarted; otherwise the active entry is returned and nothing
    // changes.
    Entry old = entries.get(id); if (old == null || !finished(old.session)) return active();
    String nextId = UUID.randomUUID().toString(); Entry next = new Entry(nextId, factory.create(nextId, rows, columns)); next.customName = old.customName; next.attached = old.attached;
    LinkedHashMap<String, Entry> replacement = new LinkedHashMap<>();
    // Rebuilds the map so the new entry keeps the old one's position in the order under its new
    // id.
    for (Entry entry : entries.values()) replacement.put(entry == old ? nextId : entry.id, entry == old ? next : entry);
    entries.clear(); entries.putAll(replacement); if (id.equals(selected)) selected = nextId; release.accept(id); old.session.dispose();
    revision++; return next;
  }
  synchronized boolean remove(String id) {
    // The last remaining entry is never removed.
    Entry entry = entries.get(id); if (entry == null || entries.size() <= 1) return false;
    List<String> order = new ArrayList<>(entries.keySet()); int index = order.indexOf(id); entries.remove(id);
    if (id.equals(selected)) {
      selected = null;
      // Searches forward from the removed position, wrapping around: removing index 2 of 4 tries
      // indices 3, 0 and 1.
      for (int offset = 1; offset < order.size(); offset++) { Entry next = entries.get(order.get((index + offset) % order.size())); if (next != null && next.attached) { selected = next.id; break; } }
    }
    release.accept(id); entry.session.dispose(); revision++; return true;
  }
  synchronized boolean hasRunning() { for (Entry entry : entries.values()) if (!finished(entry.session)) return true; return false; }
  synchronized void endAll() { for (Entry entry : entries.values()) entry.session.close(); }
  /**
   * A session with no frame yet counts as running.
   */
  static boolean finished(TerminalSession session) { TerminalSession.Frame frame = session.latestFrame(); return frame != null && frame.phase != TerminalSession.Phase.RUNNING && frame.phase != TerminalSession.Phase.STARTING; }
  @Override public synchronized void close() { for (Entry entry : entries.values()) { release.accept(entry.id); entry.session.dispose(); } entries.clear(); selected = null; revision++; }
}
