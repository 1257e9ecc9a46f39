/*
 * Holds the key-repeat speed, read from storage once at construction and written back only when it
 * changes. A missing saved value means MEDIUM, and an unparseable one makes construction fail with
 * IOException.
 */
package com.brivero.next.coreterminal;

import java.io.IOException;

final class TerminalRepeat {
  static final String USAGE = "gxm term repeat [set] off|slow|medium|fast|status [--json]";
  enum Speed {
    OFF("off", 0), SLOW("slow", 160), MEDIUM("medium", 80), FAST("fast", 40);
    final String id; final int interval;
    Speed(String id, int interval) { this.id = id; this.interval = interval; }
    /**
     * Accepts "normal" and "default" as aliases for MEDIUM and matches ids case-sensitively.
     */
    static Speed parse(String value) { if (value.equals("normal") || value.equals("default")) return MEDIUM; for (Speed speed : values()) if (speed.id.equals(value)) return speed; throw new IllegalArgumentException("repeat speed"); }
  }
  private final TerminalSettings.Storage storage;
  private volatile Speed speed;
  TerminalRepeat(TerminalSettings.Storage storage) throws IOException { this.storage = storage; String saved = storage.read(); try { speed = saved == null ? Speed.MEDIUM : Speed.parse(saved); } catch (IllegalArgumentException invalid) { throw new IOException("invalid repeat setting", invalid); } }
  Speed get() { return speed; }
  /**
   * Storage is written before the field changes, so a failed write leaves the previous speed in
   * effect.
   */
  synchronized Speed set(Speed value) throws IOException { if (value != speed) { storage.write(value.id); speed = value; } return speed; }
}
