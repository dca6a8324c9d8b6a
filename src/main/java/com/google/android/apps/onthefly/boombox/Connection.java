/*
 * Holds a connection's duration and a set of warning names, built either through the setters and
 * addWarning or through the nested Builder. Warnings are stored as strings, so hasWarning(Warning)
 * compares by the constant's name.
 */
package com.google.android.apps.onthefly.boombox;

import com.google.common.collect.Sets;

import java.util.Collections;
import java.util.Set;

/**
 * Information about a connection between two flights.
 */
public class Connection {

  private int duration;
  private Set<String> warnings;

  public Connection() {
    super();
    // Starts with the shared immutable empty set, which addWarning replaces with a mutable set
    // before adding.
    warnings = Collections.emptySet();
  }

  public int getDuration() {
    return duration;
  }

  public void setDuration(int duration) {
    this.duration = duration;
  }

  public void addWarning(String warning) {
    // The swap is decided by emptiness rather than by identity, so an empty set gets replaced by a
    // fresh HashSet before the add.
    if (warnings.isEmpty()) {
      warnings = Sets.newHashSetWithExpectedSize(1);
    }
    warnings.add(warning);
  }

  public boolean hasWarnings() {
    return !warnings.isEmpty();
  }

  public boolean hasWarning(String warning) {
    return warnings.contains(warning);
  }

  public boolean hasWarning(Warning warning) {
    return warnings.contains(warning.name());
  }

  public Set<String> getWarnings() {
    return warnings;
  }

  public static class Builder {
    private int duration;
    private Set<String> warnings;

    public Builder() {
      warnings = Sets.newHashSet();
    }

    public Builder duration(int duration) {
      this.duration = duration;
      return this;
    }

    public Builder warning(Warning warning) {
      warnings.add(warning.name());
      return this;
    }

    public Connection build() {
      Connection connection = new Connection();
      connection.duration = duration;
      // The Connection takes the builder's set object itself rather than a copy.
      connection.warnings = warnings;
      return connection;
    }
  }

  public enum Warning {
    longLayover,
    overnight,
    tightConnection,
    riskyConnection;

    /**
     * Names that are not exact Warning constant names are dropped instead of failing, and
     * duplicates collapse into one entry in the set.
     */
    public static Set<Warning> valuesFromList(Iterable<String> values) {
      Set<Warning> result = Sets.newHashSet();
      for (String value : values) {
        try {
          Warning w = valueOf(value);
          result.add(w);
        } catch (IllegalArgumentException e) {
          // Unknown warning.
        }
      }
      return result;
    }
  }
}
