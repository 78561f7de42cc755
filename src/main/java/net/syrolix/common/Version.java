/*
 * Parses dotted version strings into major, minor and dot numbers and compares them in that order.
 * getInstance is the null-safe way in, while before(String) parses directly.
 */
package net.syrolix.common;

import java.io.Serializable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Version implements Serializable {
  public int major;
  public int minor = 0;
  public int dot = 0;
  private final Logger logger_m = LoggerFactory.getLogger(getClass().getName());
  private Version( String version ) {
    String[] data = version.split("\\.");
    major = Integer.parseInt( data[0] );
    if( data.length > 1 )
      minor = Integer.parseInt( data[1] );
    if( data.length > 2 )
      dot = Integer.parseInt( data[2] );
  }

  public static Version getInstance( String version ) {
    if( version == null || version.isEmpty() ) return null;
    return new Version( version );
  }

  /**
   * Overloads rather than overrides Object.equals, so it applies only where the argument's static
   * type is Version.
   */
  public boolean equals( Version version ) {
    if( version != null ) {
      return (major == version.major && minor == version.minor && dot == version.dot);
    }
    return false;
  }

  public boolean before( String version ) {
    // Bypasses getInstance, so a null or empty string throws here instead of giving null.
    return before(new Version(version));
  }
  public boolean before( Version version ) {
    // Compares major, then minor, then dot: 7.19.2 is before 8.0.0 and 8.1.0 is before 8.1.3, but
    // 8.2 is not before 8.1.9.
    return major < version.major ||
            (major == version.major && minor < version.minor) ||
            (major == version.major && minor == version.minor && dot < version.dot);
  }

  @Override
  public String toString() {
    return String.format("%d.%d.%d",major,minor,dot);
  }
}
